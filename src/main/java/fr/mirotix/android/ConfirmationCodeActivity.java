/*
 * Lets a newly registered user type a confirmation code and submit it, or go to
 * ResendConfirmationCodeActivity to get a new one. validate reads the stored credentials, wraps
 * the typed text in a ConfirmationCode and calls confirmClientRegistration. On success it pops up
 * a message, starts MainActivity with clear-top and new-task flags, and finishes this screen. On
 * failure it dismisses the spinner and delegates to WebServiceErrorHandler.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.requestbody.ConfirmationCode;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConfirmationCodeActivity extends Activity {

	private TextView resendButton;

	private TextView validateButton;
	
	private EditText confirmCodeText;

	private ProgressDialog loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_confirmation_code);

		confirmCodeText = (EditText) findViewById(R.id.confirm_code_text);
		resendButton = (TextView) findViewById(R.id.resend_button);
		validateButton = (TextView) findViewById(R.id.validate_button);

		resendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resend(v);
			}
		});
		
		validateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				validate(v);
			}

		});
	}

	/**
	 * Public and takes a View, so it fits an onClick handler signature; here it is reached through
	 * the listener set in onCreate.
	 */
	public void validate(View view) {
		// A new spinner is built on every validation, and the field holds only the latest one.
		loader = AnimUtils.setUpLoadingSpinner(this);
		loader.show();
		
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
		final String authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		final String authToken = mSharedPreferences.getString("X-Auth-Token", "");

		ConfirmationCode confirmationCode = new ConfirmationCode();
		// The text is sent exactly as typed, with no trimming or empty check, so an empty code
		// still goes to the server.
		confirmationCode.confirmationToken = confirmCodeText.getText().toString();
		
		MirotixWebServices.getInstance().confirmClientRegistration(authToken, authLogin, confirmationCode, new Callback<Client>() {

			@Override
			public void success(Client client, Response response) {
				loader.dismiss();
				WebServiceErrorHandler.popupMessage("", "Compte confirmé !", ConfirmationCodeActivity.this, getLayoutInflater());
				Intent mainIntent = new Intent(ConfirmationCodeActivity.this, MainActivity.class);
				// CLEAR_TOP removes any activities above an existing MainActivity in the task.
				// Together with finish(), this screen does not stay in the back stack.
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainIntent);
				finish();
			}
			
			@Override
			public void failure(RetrofitError err) {
				loader.dismiss();
				WebServiceErrorHandler.handleFailure(err, ConfirmationCodeActivity.this, getLayoutInflater());
			}
		});		
	}

	/**
	 * Only opens the resend screen; this screen stays underneath, so the user can return and enter
	 * the new code.
	 */
	public void resend(View view) {
		Intent resendIntent = new Intent(this, ResendConfirmationCodeActivity.class);
		startActivity(resendIntent);
	}

}

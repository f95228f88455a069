/*
 * Asks for a phone number and, on the button, sends it as the only field of a Client through
 * updateClient, then opens ConfirmationCodeActivity on success. A spinner covers the request, and
 * failures go to WebServiceErrorHandler.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResendConfirmationCodeActivity extends Activity {

    /**
     * Created anew on each resend call.
     */
    private ProgressDialog loader;
	private EditText phone;
	private TextView resendButton;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resend_confirmation_code);
        
		
		phone = (EditText) findViewById(R.id.phone);
		resendButton = (TextView) findViewById(R.id.resend_button);

		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resend(v);
			}
		});
    }

	public void resend(View view) {
		this.loader = AnimUtils.setUpLoadingSpinner(this);
		this.loader.show();

		// Only the phone is set; every other Client field keeps its default.
		Client client = new Client();
		client.phone = phone.getText().toString();

		MirotixWebServices
				.getInstance()
				.updateClient(
						client, 
						new Callback<Client>() {
							@Override
							public void success(Client user, Response response) {
								loader.dismiss();

								Intent confirmationCodeIntent = new Intent(
										ResendConfirmationCodeActivity.this,
										ConfirmationCodeActivity.class);
								// This activity is not finished, so back returns to the phone
								// form.
								startActivity(confirmationCodeIntent);
							}

							@Override
							public void failure(RetrofitError error) {
								loader.dismiss();
								WebServiceErrorHandler.handleFailure(
										error, 
										ResendConfirmationCodeActivity.this,
										getLayoutInflater());
							}
						});
	}
}

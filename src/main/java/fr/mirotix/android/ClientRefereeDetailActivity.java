/*
 * Asks the user to confirm resending an invitation to the referee given in the "referee" intent
 * extra. On "yes" it shows a spinner and calls resendRefereeInvitation with the stored login,
 * token and the referee's key. When the call returns it dismisses the spinner, then either pops up
 * a success message or hands the error to WebServiceErrorHandler. "No" simply finishes the
 * activity.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import fr.mirotix.android.domain.Referee;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClientRefereeDetailActivity extends Activity {

	private String authToken;

	private String authLogin;
	
	private SharedPreferences mSharedPreferences;
	
	private Referee referee;
	
	private TextView yesButton;
	
	private TextView noButton;
	
	private TextView refereeSubtitle;
	
	private ProgressDialog loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_referee_detail);
		
		mSharedPreferences = getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
		// Missing credentials default to empty strings, which are sent to the server as they are.
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");
		
		// The extra must be present, because the subtitle below reads the referee's first and last
		// name straight away.
		referee = (Referee)getIntent().getSerializableExtra("referee");
		
		yesButton = (TextView) findViewById(R.id.yes_button);
		noButton = (TextView) findViewById(R.id.no_button);
		refereeSubtitle = (TextView) findViewById(R.id.referee_subtitle);
		
		refereeSubtitle.setText(Html.fromHtml("Etes-vous sûr de vouloir renvoyer l'invitation à <b>" + referee.firstName + " " + referee.lastName + "</b> ?"));
		
		yesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap builds a new spinner, and the field keeps only the latest one; that is
				// the one onDestroy dismisses.
				loader = AnimUtils.setUpLoadingSpinner(ClientRefereeDetailActivity.this);
				loader.show();
				
				MirotixWebServices.getInstance().resendRefereeInvitation(authLogin, authToken, referee.key, new Callback<ErrorResponse>() {
					@Override
					public void success(ErrorResponse errorResponse, Response response) {
						loader.dismiss();
						WebServiceErrorHandler.popupMessage("", "Invitation renvoyée !", ClientRefereeDetailActivity.this, getLayoutInflater());
					}
					
					@Override
					public void failure(RetrofitError err) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(err, ClientRefereeDetailActivity.this, getLayoutInflater());
					};
				});
			}
		});
		
		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClientRefereeDetailActivity.this.finish();				
			}
			
		});
	}
	
	@Override
	protected void onDestroy() {
		// The loader stays null until the first "yes" tap, so it is checked before dismissing.
		// Dismissing here stops a dialog that is still showing from outliving the activity.
		if (loader != null) {
			loader.dismiss();
		}
		super.onDestroy();
	}
}

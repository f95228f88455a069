/*
 * Lets a signed-in user invite a driver. The first name, last name and email typed into three
 * fields are sent to the referral web service, and the screen then shows either an "invitation
 * sent" popup or the standard error popup.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.mirotix.android.domain.User;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverRefereeActivity extends LeftDrawerTitleActionBarActivity {

    private EditText lastNameText;

    private EditText firstNameText;

    private EditText emailText;

    private TextView sendButton;

    private ProgressDialog loader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_referee);

        actionBarTitle.setText("PARRAINER UN DRIVER");


        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", Activity.MODE_PRIVATE);
        // Read once at creation and captured by the click listener; both are empty strings when no
        // session is stored.
        final String authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        final String authToken = mSharedPreferences.getString("X-Auth-Token", "");

        lastNameText = (EditText) findViewById(R.id.last_name_text);
        firstNameText = (EditText) findViewById(R.id.first_name_text);
        emailText = (EditText) findViewById(R.id.identifiant_text);

        sendButton = (TextView) findViewById(R.id.send_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a new spinner and replaces the field, so onDestroy dismisses
                // only the most recent one.
                loader = AnimUtils.setUpLoadingSpinner(DriverRefereeActivity.this);
                loader.show();

                // The field text is sent as typed, with no local check, so empty fields reach the
                // server as empty strings.
                User user = new User();
                user.firstName = firstNameText.getText().toString();
                user.lastName = lastNameText.getText().toString();
                user.email = emailText.getText().toString();

                // The service answers with an ErrorResponse body even on success, and the code
                // does not read it.
                MirotixWebServices.getInstance().sendDriverRefereeInvitation(authLogin, authToken, user, new Callback<ErrorResponse>() {
                    @Override
                    public void success(ErrorResponse errorResponse, Response response) {
                        loader.dismiss();

                        // The form keeps its values after success, so the same invitation can be
                        // sent again.
                        WebServiceErrorHandler.popupMessage("", "Invitation envoyée", DriverRefereeActivity.this, DriverRefereeActivity.this.getLayoutInflater());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, DriverRefereeActivity.this, DriverRefereeActivity.this.getLayoutInflater());
                    }
                });

            }
        });
    }

    @Override
    protected void onDestroy() {
        // loader stays null until the first click, hence the check.
        if ( loader != null ) {
            loader.dismiss();
        }
        super.onDestroy();
    }


}

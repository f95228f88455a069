/*
 * Shows a yes/no confirmation for deleting the signed-in account. Tapping yes shows a spinner and
 * sends the stored login, token and profile to the delete-user web service. On success it wipes
 * the saved preferences, opens the profile-choice screen and closes itself. Tapping no just closes
 * the screen. The three auth values are read once in onCreate, so a change to the preferences made
 * while this screen is open does not reach the request.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeleteAccountActivity extends Activity {

    /**
     * Read once in onCreate and sent unchanged with the delete request.
     */
    private String authLogin;
    private String authToken;
    private String authProfile;
    /**
     * Kept as a field so the success callback clears the same preferences file the auth values
     * were read from.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        // The auth values come from the "mirotix_preferences" file that the other screens read. A
        // missing key yields an empty string, and that is sent as is.
        mSharedPreferences = getSharedPreferences("mirotix_preferences", Activity.MODE_PRIVATE);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");
        authProfile = mSharedPreferences.getString("X-Auth-Profile", "");

        TextView yesButton = (TextView) findViewById(R.id.yes_button);
        TextView noButton = (TextView) findViewById(R.id.no_button);

        yesButton.setOnClickListener(new View.OnClickListener() {

            // Created on each tap and dismissed by the web-service callback on both outcomes.
            public ProgressDialog loader;

            @Override
            public void onClick(View v) {
                loader = AnimUtils.setUpLoadingSpinner(DeleteAccountActivity.this);
                loader.show();

                MirotixWebServices.getInstance().deleteUser(authLogin, authToken, authProfile,
                        new Callback<ErrorResponse>() {
                    @Override
                    public void success(ErrorResponse errorResponse, Response response) {
                        loader.dismiss();
                        SharedPreferences.Editor e = mSharedPreferences.edit();
                        // clear() removes every key in the file, not just the three auth keys, so
                        // the next screen starts with no saved session.
                        e.clear();
                        // apply() writes in the background, so the restart below does not wait for
                        // the disk write.
                        e.apply();

                        Intent restartIntent = new Intent(DeleteAccountActivity.this, ChooseProfileActivity.class);
                        startActivity(restartIntent);
                        // Closing this screen keeps the back button from returning to a
                        // confirmation for an account that no longer exists.
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The account still exists: the session stays and the screen stays open on
                        // the error (an expired session is signed out by handleFailure).
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, DeleteAccountActivity.this, getLayoutInflater());
                    }
                });
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request is made on this path.
                DeleteAccountActivity.this.finish();
            }
        });


    }
}

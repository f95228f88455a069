/*
 * Asks a user who forgot the password for the account identifier and sends it, with the profile,
 * to the forgotten-password service. On success it opens the screen where the received code is
 * entered, passing along the profile and the identifier. The profile comes from the launching
 * intent's extras, which are read without a check and so must be present.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.domain.requestbody.JSONParams;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Affichage de l'écran invitant l'utilisateur à saisir l'identifiant du compte pour le mot de passe oublié
 */
public class ForgottenPasswordActivity extends Activity {

    private EditText identifiantText;

    private ProgressDialog loader;

    /**
     * Passed unchanged both to the service call and to the next screen.
     */
    private String profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);

        this.identifiantText = (EditText) findViewById(R.id.identifiant_text);
        this.profile = getIntent().getExtras().getString("profile");


        TextView validateButton = (TextView) findViewById(R.id.validate_button);
        validateButton.setOnClickListener( new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              ForgottenPasswordActivity.this.validate(v);
          }
        });
    }


    /**
     * Public and taking a View, the shape of an onClick handler; here the button listener calls
     * it.
     */
    public void validate(View view) {
        // Each call builds a fresh spinner and stores it in the field the callbacks dismiss.
        this.loader = AnimUtils.setUpLoadingSpinner(this);
        loader.show();

        JSONParams params = new JSONParams();
        params.login = this.identifiantText.getText().toString();

        MirotixWebServices.getInstance().forgottenPassword(this.profile, params, new Callback<ErrorResponse>() {
            @Override
            public void success(ErrorResponse errorResponse, Response response) {
                loader.dismiss();

                Intent forgottenPasswordSentIntent = new Intent(ForgottenPasswordActivity.this, ForgottenPasswordSentActivity.class);
                forgottenPasswordSentIntent.putExtra("profile", ForgottenPasswordActivity.this.profile);
                // The identifier is reread from the field when the answer arrives. The next screen
                // reads it under the key "register" and uses it as the login.
                forgottenPasswordSentIntent.putExtra("register", ForgottenPasswordActivity.this.identifiantText.getText().toString());
                // This screen is not finished, so pressing back returns to it.
                startActivity(forgottenPasswordSentIntent);
            }

            @Override
            public void failure(RetrofitError error) {
                loader.dismiss();
                WebServiceErrorHandler.handleFailure(error, ForgottenPasswordActivity.this, getLayoutInflater());
            }
        });
    }
}

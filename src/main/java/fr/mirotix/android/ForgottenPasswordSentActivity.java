/*
 * Completes a password reset. The user types the received code, a new password and its
 * confirmation, and these are sent together with the login and profile passed on by
 * ForgottenPasswordActivity. On success a confirmation popup appears and the login screen opens
 * for the same profile; on failure the standard error popup is shown.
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
 * Affichage de l'écran invitant l'utilisateur à saisir le code reçu et son nouveau mot de passe après avoir sélectionné "Mot de passe oublié"
 */
public class ForgottenPasswordSentActivity extends Activity {

    private EditText codeText;

    private EditText passwordText;

    private EditText confirmPasswordText;

    private ProgressDialog loader;

    /**
     * Set in ok() from the intent and read later in the success callback.
     */
    private String profile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password_sent);

        this.codeText = (EditText) findViewById(R.id.code_text);
        this.passwordText = (EditText) findViewById(R.id.password_text);
        this.confirmPasswordText = (EditText) findViewById(R.id.confirm_password_text);


        TextView okButton = (TextView) findViewById(R.id.ok_button);
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgottenPasswordSentActivity.this.ok(v);
            }
        });
    }


    public void ok(View view) {
        // A new spinner is built on each press and stored in the field the callbacks dismiss.
        this.loader = AnimUtils.setUpLoadingSpinner(this);
        loader.show();

        // "register" holds the identifier typed on the previous screen. The intent must carry
        // extras, since getExtras() is used without a check.
        String login = getIntent().getExtras().getString("register");
        this.profile = getIntent().getExtras().getString("profile");


        JSONParams params = new JSONParams();
        params.login = login;
        // The password and its confirmation are sent as typed; no match check is made before
        // sending.
        params.password = this.passwordText.getText().toString();
        params.passwordConfirmation = this.confirmPasswordText.getText().toString();
        // The code the user received goes in as resetPasswordToken.
        params.resetPasswordToken = this.codeText.getText().toString();


        MirotixWebServices.getInstance().changePassword(this.profile, params, new Callback<ErrorResponse>() {
            @Override
            public void success(ErrorResponse errorResponse, Response response) {
                loader.dismiss();

                // The popup is attached to this activity, and the login screen is then started on
                // top of it without finishing this one.
                WebServiceErrorHandler.popupMessage("", "Mot de passe modifié !", ForgottenPasswordSentActivity.this, ForgottenPasswordSentActivity.this.getLayoutInflater());

                Intent loginIntent = new Intent(ForgottenPasswordSentActivity.this, LoginActivity.class);
                loginIntent.putExtra("profile", ForgottenPasswordSentActivity.this.profile);
                startActivity(loginIntent);
            }

            @Override
            public void failure(RetrofitError error) {
                loader.dismiss();
                WebServiceErrorHandler.handleFailure(error, ForgottenPasswordSentActivity.this, ForgottenPasswordSentActivity.this.getLayoutInflater());
            }
        });

    }
}

/*
 * Signs a client or driver in and routes them onward. The "profile" extra picks which session web
 * service is called. Login sends the typed credentials plus device data read from
 * "mirotix_preferences". On success it writes the login, token and profile back to the same file
 * before starting the next activity. On failure it dismisses the spinner and hands the error to
 * WebServiceErrorHandler. Other methods only start the register, forgotten-password or main
 * screens.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.Device;
import fr.mirotix.android.domain.Driver;
import fr.mirotix.android.domain.requestbody.JSONParams;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends FragmentActivity {
	
	private EditText loginText;
	private EditText passwordText;
	
	private TextView loginButton;
	private TextView registerButton;
	private TextView registerLater;
	
	/**
	 * Read once in onCreate; only "client" and "driver" select a web service or a register screen.
	 */
	private String authProfile;
	
	/**
	 * Created anew on each login call; the callbacks dismiss whichever spinner the latest call
	 * showed.
	 */
	private ProgressDialog loader;
	
	/**
	 * Same "mirotix_preferences" file that MainActivity reads for X-Auth-Login, X-Auth-Token and
	 * X-Auth-Profile and writes registration_id and appVersion to.
	 */
	private SharedPreferences mSharedPreferences;
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The starting intent must carry extras, otherwise getExtras() returns null and this line
        // throws.
        authProfile = getIntent().getExtras().getString("profile");
        
        loginText = (EditText) findViewById(R.id.login_text);
        passwordText = (EditText) findViewById(R.id.password_text);
        
        loginButton = (TextView) findViewById(R.id.login_button);
        registerButton = (TextView) findViewById(R.id.register_button);
        registerLater = (TextView) findViewById(R.id.register_later);
        
        mSharedPreferences = getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
        // Drivers cannot skip login, since subscribeLater always records the "client" profile.
        if("driver".equals(authProfile))
        	registerLater.setVisibility(View.GONE);
        
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Listeners are set in onStart, so each return to the foreground sets them again,
    	// replacing the previous ones.
    	loginButton.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				login(v);
			}
		});
    	
    	passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action on the password field, not only "done", starts a login;
				// returning true consumes the event.
				login(v);
				return true;
			}
		});
    	
    	registerButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			register(v);
    		}
    	});
    }
    
    public void login(View view) {
    	loader = AnimUtils.setUpLoadingSpinner(this);
    	loader.show();
    	JSONParams params = new JSONParams(loginText.getText().toString(), passwordText.getText().toString());
    	Device device = new Device();
    	// Before MainActivity stores a GCM registration the key is absent, so the version sent is
    	// "-2147483648" (Integer.MIN_VALUE).
    	device.version = String.valueOf(mSharedPreferences.getInt("appVersion", Integer.MIN_VALUE));
    	device.registrationType = "android";
    	// Empty string when no GCM registration has been stored yet.
    	device.registrationId = mSharedPreferences.getString("registration_id", "");
        
    	params.device = device;
    	if("client".equals(authProfile))
    		MirotixWebServices.getInstance().createClientSession(params, new Callback<Client>() {

				@Override
				public void success(Client user, Response response) {
					loader.dismiss();
					// Credentials are committed synchronously before any navigation, so
					// MainActivity finds them when it fetches the current order.
					SharedPreferences.Editor e = mSharedPreferences.edit();
					e.putString("X-Auth-Login", loginText.getText().toString());
					e.putString("X-Auth-Token", user.authenticationToken);
					e.putString("X-Auth-Profile", "client");
					e.commit();
					// A null confirmedAt means the account is unconfirmed; this activity is not
					// finished, so Back returns to it.
					if(user.confirmedAt == null) {
						Intent confirmationCodeIntent = new Intent(LoginActivity.this, ConfirmationCodeActivity.class);
						startActivity(confirmationCodeIntent);
					} else {
						Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
						// CLEAR_TOP removes activities above an existing MainActivity; show_news
						// is forwarded by MainActivity to the client or driver home screen.
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mainIntent.putExtra("show_news", true);
						startActivity(mainIntent);
						finish();
					}
				}

				@Override
				public void failure(RetrofitError error) {
					loader.dismiss();
					WebServiceErrorHandler.handleFailure(error, LoginActivity.this, getLayoutInflater());
				}
			});
    	else if("driver".equals(authProfile))
    		MirotixWebServices.getInstance().createDriverSession(params, new Callback<Driver>() {

    			@Override
				public void success(Driver user, Response response) {
					loader.dismiss();
					SharedPreferences.Editor e = mSharedPreferences.edit();
					e.putString("X-Auth-Login", loginText.getText().toString());
					e.putString("X-Auth-Token", user.authenticationToken);
					e.putString("X-Auth-Profile", "driver");
					e.commit();
					// Same flow as the client branch, but an unconfirmed driver waits for
					// confirmation instead of entering a code.
					if(user.confirmedAt == null) {
						Intent waitConfirmationIntent = new Intent(LoginActivity.this, DriverWaitRegistrationConfirmationActivity.class);
						startActivity(waitConfirmationIntent);
					} else {
						Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mainIntent.putExtra("show_news", true);
						startActivity(mainIntent);
						finish();
					}
				}

				@Override
				public void failure(RetrofitError error) {
					loader.dismiss();
					WebServiceErrorHandler.handleFailure(error, LoginActivity.this, getLayoutInflater());
				}
			});
    }
    
    public void register(View view) {
    	Intent detailIntent = null;
        // Reads the extra again rather than authProfile; both hold the same value.
        if("client".equals(getIntent().getExtras().getString("profile")))
        	detailIntent = new Intent(this, RegisterClientActivity.class);
        else if("driver".equals(getIntent().getExtras().getString("profile")))
        	detailIntent = new Intent(this, RegisterDriverActivity.class);
        startActivity(detailIntent);
    }

    public void forgottenPassword(View view) {
    	Intent forgottenPasswordIntent = new Intent(this, ForgottenPasswordActivity.class);
    	// Passes the profile on so the reset request targets the matching account type.
    	forgottenPasswordIntent.putExtra("profile", getIntent().getExtras().getString("profile"));
    	startActivity(forgottenPasswordIntent);
    }

    /**
     * Records only the "client" profile, with no login or token; MainActivity then sees
     * "loginLater" and opens ClientMainActivity without fetching an order. This activity stays on
     * the back stack.
     */
    public void subscribeLater(View view) {
    	SharedPreferences.Editor e = mSharedPreferences.edit();
    	e.putString("X-Auth-Profile", "client");
    	e.commit();
    	Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
    	mainIntent.putExtra("loginLater", true);
    	startActivity(mainIntent);
    }

}

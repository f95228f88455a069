package fr.mirotix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.mirotix.android.domain.Device;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Entry router. It registers for GCM when needed, then uses the stored credentials to fetch the
 * current order and opens the screen for the profile and order status.
 */
public class MainActivity extends Activity {
	
	//GCM
	private GoogleCloudMessaging gcm;
    private Context context;
    private String regid;
	
	private SharedPreferences mSharedPreferences;
	
	private String authLogin;
	private String authToken;
	private String profile;
	
	private boolean showNews;
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		
		showNews = getIntent().getBooleanExtra("show_news", false);
		
		mSharedPreferences = getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
		
		// Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        context = getApplicationContext();
        // Without Play Services nothing below runs: no GCM registration and no routing.
        // checkPlayServices has either shown its resolution dialog or finished this activity.
        if(checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            // Empty means never registered, or registered under a different app version.
            if (regid.isEmpty()) {
                registerInBackground();
            }
		
			authLogin = mSharedPreferences.getString("X-Auth-Login", "");
			authToken = mSharedPreferences.getString("X-Auth-Token", "");
			profile = mSharedPreferences.getString("X-Auth-Profile", "");
			
			boolean loginLater = false;
			
			// getExtras() is null when the intent has no extras, as when NoMirotixAvailableActivity
			// starts this activity.
			if(getIntent().getExtras() != null)
				loginLater = getIntent().getExtras().getBoolean("loginLater");
			
			// Set by LoginActivity.subscribeLater, which stores no token, so no order is fetched.
			// This activity is not finished on this path.
			if(loginLater) {
				Intent clientIntent = new Intent(MainActivity.this, ClientMainActivity.class);
	            clientIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(clientIntent);
			} else {
				MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, profile, new Callback<Order>() {

					@Override
					public void success(Order order, Response response) {
						// Active statuses are listed in orderIsActive. Each one opens the screen
						// for that step, and this activity finishes.
						if(order != null && orderIsActive(order.status)) {
							if("client".equals(profile)) {
								Intent clientIntent;
					        	// An "owed" order first needs a payment mode. Other active
					        	// statuses go to the order workflow.
					        	if("owed".equals(order.status))
					        		clientIntent = new Intent(MainActivity.this, ChoosePaymentModeActivity.class);
					        	else 
					        		clientIntent = new Intent(MainActivity.this, ClientOrderWorkflowActivity.class);				        	
					        	clientIntent.putExtra("order", order);
					            startActivity(clientIntent);
								finish();
							} else {
								Intent driverIntent;
					        	if("sent".equals(order.status))
					        		driverIntent = new Intent(MainActivity.this, DriverOrderSentActivity.class);
					        	else if("started".equals(order.status))
					        		driverIntent = new Intent(MainActivity.this, DriverOrderStartedActivity.class);
					        	else if("waiting".equals(order.status))
					        		driverIntent = new Intent(MainActivity.this, DriverOrderWaitingActivity.class);
					        	else if("running".equals(order.status))
					        		driverIntent = new Intent(MainActivity.this, DriverOrderRunningActivity.class);
					        	else if("arrived".equals(order.status))
					        		driverIntent = new Intent(MainActivity.this, DriverOrderArrivedActivity.class);
					        	else if("owed".equals(order.status))
					        		driverIntent = new Intent(MainActivity.this, DriverPleaseWaitPaymentActivity.class);
					        	else {
					        		driverIntent = new Intent(MainActivity.this, DriverMainActivity.class);
					        		driverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        		// Every route to DriverMainActivity first empties the
					        		// "mirotix_settings_preferences" file.
					        		SharedPreferences mapSettingsPreferences = getSharedPreferences("mirotix_settings_preferences", Context.MODE_PRIVATE);
					        		SharedPreferences.Editor e = mapSettingsPreferences.edit();
					        		e.clear();
					        		e.commit();
					        	}				        	
					        	driverIntent.putExtra("order", order);
					            startActivity(driverIntent);
								finish();
							}
						} else {
							if("client".equals(profile)) {
								// An inactive order with status "created" reopens the sent screen.
								// Either way this activity then finishes.
								if(order != null && ("sent".equals(order.status) || "created".equals(order.status))) {
									Intent intent = new Intent(MainActivity.this, ClientOrderSentActivity.class);
									intent.putExtra("order", order);
									startActivity(intent);								
								}
								else {
									Intent clientIntent = new Intent(MainActivity.this, ClientMainActivity.class);
									clientIntent.putExtra("show_news", showNews);
						            clientIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						            startActivity(clientIntent);								
								}
					            finish();
							}
							else {
								Intent driverIntent = new Intent(MainActivity.this, DriverMainActivity.class);
								driverIntent.putExtra("show_news", showNews);
								driverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								SharedPreferences mapSettingsPreferences = getSharedPreferences("mirotix_settings_preferences", Context.MODE_PRIVATE);
								SharedPreferences.Editor e = mapSettingsPreferences.edit();
								e.clear();
								e.commit();
								startActivity(driverIntent);
								finish();
							}
						}
					}

					@Override
					public void failure(RetrofitError error) {
						// On a network error the activity stays open with no navigation. HTTP,
						// conversion and unexpected errors send the user back to choose a profile.
						if(!error.isNetworkError()) {
							Intent chooseProfileIntent = new Intent(MainActivity.this, ChooseProfileActivity.class);
							startActivity(chooseProfileIntent);
							finish();
						}
					}
				});
			}
        }
	}
	
	/**
	 * Statuses that mean an order is in progress. "created" is not among them.
	 */
	private boolean orderIsActive(String status) {
		return "sent".equals(status) || "started".equals(status) 
				|| "waiting".equals(status) || "running".equals(status)
				|| "arrived".equals(status) || "owed".equals(status);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so the dialog returns after visiting the store or
        // settings. The result is ignored here.
        checkPlayServices();
    }
	
	/**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        String registrationId = mSharedPreferences.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = mSharedPreferences.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An app's own package name always resolves, so this is not expected to happen.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // register() blocks, so it must stay off the main thread. It writes the regid
                    // field from the background thread.
                    regid = gcm.register(Constants.SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Send the regID to the backend, then persist it - no need to register again.
                    sendRegistrationIdToBackend();
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }
    
    /**
     * Sends the registration ID and the app version to the backend.
     */
    private void sendRegistrationIdToBackend() {
    	Device device = new Device();
    	// The version sent here matches the one storeRegistrationId saves, which LoginActivity
    	// later sends with each session request.
    	device.version = String.valueOf(getAppVersion(context));
    	device.registrationType = "android";
    	device.registrationId = regid;
    	
    	MirotixWebServices.getInstance().notifyDevice(device, new Callback<Device>() {

			@Override
			public void success(Device device, Response response) {
				Log.i(Constants.LOG_TAG, "device send to server");
				
			}

			@Override
			public void failure(RetrofitError error) {
				WebServiceErrorHandler.handleFailure(error, MainActivity.this, getLayoutInflater());
			}
		});
    }
    
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }
    
    private void checkEnableGPS() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        	Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        	startActivity(intent);
        }
    }
}

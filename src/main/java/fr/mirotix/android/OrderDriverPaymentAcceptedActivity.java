/*
 * Shows a driver screen after a client pays. It can open a popup whose image, text and sound
 * depend on the notification key, and it offers two buttons that mark the driver available or
 * unavailable through the web service. On success, both buttons clear the settings preferences and
 * go back to DriverMainActivity with no animation. On failure, both show the error and go to
 * MainActivity. The login and token are read once in onCreate and reused by every call, and the
 * popup shows at most once per launch because onStart clears its flag both in the field and in the
 * intent extra.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderDriverPaymentAcceptedActivity extends Activity {
	/**
	 * Read from mirotix_preferences in onCreate, defaulting to empty strings when absent, and
	 * passed unchanged to both web service calls.
	 */
	private String authLogin;
	private String authToken;
	private ProgressDialog loader;
	private String notificationMessage;
	/**
	 * Comes from the show_popup extra, defaulting to false, and is reset to false once the popup
	 * has been shown.
	 */
	private boolean showPopup;
	
	private ImageView popupImage;
	private TextView popupText;
	/**
	 * Player created by onBroadcastModification only for a recognised key; otherwise it stays
	 * null, which onDestroy checks before releasing.
	 */
	private MediaPlayer mp;
	private Dialog dialog;
	
	private RelativeLayout availableButton;
	private RelativeLayout unavailableButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both layouts must define main_layout, available_button and unavailable_button, since the
		// lookups below are used without a null check.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.activity_payment_accepted_landscape);
		} else {
			setContentView(R.layout.activity_payment_accepted);
		}
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");
		loader = AnimUtils.setUpLoadingSpinner(this);
		
		// Null when the extra is missing; onBroadcastModification puts the constant first in
		// equals, so a null key matches no branch.
		notificationMessage = getIntent().getStringExtra("notification_message");
		showPopup = getIntent().getBooleanExtra("show_popup", false);
		
		View mainLayout = this.findViewById(R.id.main_layout);
		mainLayout.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
		
		availableButton = (RelativeLayout) findViewById(R.id.available_button);
		availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
		unavailableButton = (RelativeLayout) findViewById(R.id.unavailable_button);
		unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground, so this flag keeps the popup from
		// reopening each time.
		if(showPopup) {
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_dialog_popup);
			
			popupImage = (ImageView) dialog.findViewById(R.id.popup_image);
			popupText = (TextView) dialog.findViewById(R.id.popup_text);
			
			// Must run after popupImage and popupText are looked up, because
			// onBroadcastModification writes into them.
			onBroadcastModification(notificationMessage);
			
			TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
			dialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	
			dialog.show();
			showPopup = false;
			// Writing false into the intent matters after a rotation: the recreated activity
			// rereads show_popup from getIntent() in onCreate and would otherwise show the popup
			// again.
			getIntent().putExtra("show_popup", false);
		}
		
		
		// Listeners are set again on each start, replacing the previous ones, so a click never
		// triggers two calls.
		availableButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner is not dismissed on the success path; finish() leads to onDestroy,
				// which dismisses it.
				loader.show();
		        MirotixWebServices.getInstance().makeAvailable(authLogin, authToken, new Callback<ErrorResponse>() {
					@Override
					public void success(ErrorResponse errorResponse, Response response) {
							Intent mainIntent = new Intent(OrderDriverPaymentAcceptedActivity.this, DriverMainActivity.class);
							// CLEAR_TOP reuses an existing DriverMainActivity and removes the
							// screens above it, while NO_ANIMATION and the later
							// overridePendingTransition(0, 0) make the switch without a
							// transition.
							mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
							
							// Reinitialisation des préférences settings
							SharedPreferences mapSettingsPreferences = getSharedPreferences("mirotix_settings_preferences", MODE_PRIVATE);
							// Empties every key of mirotix_settings_preferences; commit() writes
							// synchronously, so the data is gone before the next activity starts.
							SharedPreferences.Editor e = mapSettingsPreferences.edit();
							e.clear();
							e.commit();
							      
					        startActivity(mainIntent);
					        overridePendingTransition(0, 0);
					        finish();
					}
					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						// The error popup is raised first, then the driver is sent to MainActivity
						// instead of staying on this screen.
						WebServiceErrorHandler.handleFailure(error, OrderDriverPaymentAcceptedActivity.this, getLayoutInflater());
						Intent mainIntent = new Intent(OrderDriverPaymentAcceptedActivity.this, MainActivity.class);
				        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(mainIntent);
				        finish();
					}
			    });
			}
		});
		
		unavailableButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Same flow as the available button, except that no spinner is shown before the
		        // call.
		        MirotixWebServices.getInstance().makeUnavailable(authLogin, authToken, new Callback<ErrorResponse>() {
					@Override
					public void success(ErrorResponse errorResponse, Response response) {
					  	Intent mainIntent = new Intent(OrderDriverPaymentAcceptedActivity.this, DriverMainActivity.class);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
						
						// Reinitialisation des préférences settings
						SharedPreferences mapSettingsPreferences = getSharedPreferences("mirotix_settings_preferences", MODE_PRIVATE);
						SharedPreferences.Editor e = mapSettingsPreferences.edit();
						e.clear();
						e.commit();
					      
						startActivity(mainIntent);
						overridePendingTransition(0, 0);
						finish();
					}
					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error, OrderDriverPaymentAcceptedActivity.this, getLayoutInflater());
						Intent mainIntent = new Intent(OrderDriverPaymentAcceptedActivity.this, MainActivity.class);
					    // setFlags replaces any earlier flags; NEW_TASK with CLEAR_TASK empties
					    // the whole task so MainActivity starts as its only activity, whereas the
					    // other failure path only clears the activities above MainActivity.
					    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					    startActivity(mainIntent);
					    finish();
					}
			    });
			}
		});
	}
	
	/**
	 * Maps each of three notification keys to its own text and sound, all with the same image; any
	 * other key leaves the popup's default layout content and creates no player.
	 */
	private void onBroadcastModification(String notif) {
		if("pn_order_terminated_credit_card".equals(notif)) {
			popupImage.setImageDrawable(getResources().getDrawable(R.drawable.alert_frais_approche_offert));
			popupText.setText("Votre client vient d'effectuer le paiement en carte bleu.");
			
			// Kept in the mp field so onDestroy can release it when the activity goes away.
			mp = MediaPlayer.create(this, R.raw.pn_order_paid_credit_card);
			mp.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
			});
        } else if("pn_order_terminated_paypal".equals(notif)) {
        	popupImage.setImageDrawable(getResources().getDrawable(R.drawable.alert_frais_approche_offert));
			popupText.setText("Votre client vient d'effectuer le paiement via PayPal.");
			
			mp = MediaPlayer.create(this, R.raw.pn_order_paid_paypal);
			mp.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
			});
        } else if("pn_order_terminated_credits".equals(notif)) {
        	popupImage.setImageDrawable(getResources().getDrawable(R.drawable.alert_frais_approche_offert));
			popupText.setText("Votre client vient d'effectuer le paiement en utilisant les crédits Mirotix.");
			
			mp = MediaPlayer.create(this, R.raw.pn_order_paid_credits);
			mp.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
			});
        }
	}
	
	@Override
	protected void onDestroy() {
		// Releases the player and dismisses the popup and the spinner before the window goes away.
		if(mp != null) {
			mp.release();
		}
		if(dialog != null) { dialog.dismiss(); }
		if(loader != null) { loader.dismiss(); }
		super.onDestroy();
	}
}

/*
 * Lets a client choose how to pay the order passed in the "order" extra, while watching for that
 * order to end in two ways: a local broadcast carrying a push status, and a repeating status poll
 * on customHandler. Whichever sees "terminated" first opens the after-payment screen and closes
 * this one. The points, card and PayPal buttons first refetch the current order with the stored
 * auth values, while cash reuses the extra. PayPal results return to onActivityResult under
 * request code 0 and the other payment screens under code 10, and onDestroy stops what onCreate
 * started.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.Payment;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChoosePaymentModeActivity extends Activity {
	/**
	 * Prices in this order are in hundredths of a euro, as the 0.01 factors below show. setOrder
	 * replaces it after a PayPal refetch, so later payment and polling use the refreshed key and
	 * price.
	 */
	public Order order;
	private LinearLayout pointsMirotixButton;
	private LinearLayout creditCardButton;
	private LinearLayout paypalButton;
	private LinearLayout cashButton;
	private TextView orderPrice;
	/**
	 * Read from the launch_popup extra. When true, onStart shows the payment dialog once and then
	 * clears the flag.
	 */
	private boolean launchPopup;
	private MediaPlayer mp;
	private PowerManager powerManager;
	private BroadcastReceiver mMessageReceiver;
	/**
	 * Read once in onCreate from private preferences. A missing key yields an empty string, which
	 * is passed as is to every authenticated call.
	 */
	private String authLogin, authToken, authProfile;
	/**
	 * Only created when a PayPal confirmation is sent to the server, so it stays null otherwise;
	 * onDestroy checks for that.
	 */
	private ProgressDialog loader;
	
    /**
     * Created with the activity on the main thread, so checkOrderStatus and its reschedules run on
     * that thread.
     */
    private Handler customHandler = new Handler();
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_payment_mode);
		// Lets this screen show over the lock screen and dismiss the keyguard, so the payment
		// choice is visible on a locked device.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Kept for launchPopUp, which builds its screen wake lock from it.
		powerManager=(PowerManager)getSystemService(POWER_SERVICE);
		
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");
		authProfile = mSharedPreferences.getString("X-Auth-Profile", "");
		
		pointsMirotixButton = (LinearLayout) findViewById(R.id.points_mirotix_button);
		creditCardButton = (LinearLayout) findViewById(R.id.credit_card_button);
		paypalButton = (LinearLayout) findViewById(R.id.paypal_button);
		cashButton = (LinearLayout) findViewById(R.id.cash_button);
		orderPrice = (TextView) findViewById(R.id.order_price);
		order = (Order) getIntent().getSerializableExtra("order");
		launchPopup = getIntent().getBooleanExtra("launch_popup", false);
	
		// The PayPal service is started here with the app's configuration before any
		// PaymentActivity launch, and is stopped in onDestroy.
		Intent intent = new Intent(this, PayPalService.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, Constants.paypalConfig);
		startService(intent);
		
	      mMessageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Strips the prefix from the push key, so "pn_order_terminated" becomes
					// "terminated". Every other status is ignored.
					String order_status = intent.getStringExtra("loc-key").replace("pn_order_", "");
				      if ("terminated".equals(order_status)) {
				    	  // Refetches by auth rather than by order key, so the next screen gets
				    	  // the server's current order.
				    	  MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, authProfile, new Callback<Order>() {

							@Override
							public void success(Order order, Response response) {
						    	Intent orderClientAfterPaymentIntent = new Intent(getApplicationContext(), OrderClientAfterPaymentActivity.class);
						    	orderClientAfterPaymentIntent.putExtra("order", order);
						    	orderClientAfterPaymentIntent.putExtra("launch_popup", true);
						    	startActivity(orderClientAfterPaymentIntent);
						    	finish();
							}
							
							@Override
							public void failure(RetrofitError error) {
								// Reports the error, then returns to the client home screen with
								// the screens above it cleared.
								WebServiceErrorHandler.handleFailure(error, ChoosePaymentModeActivity.this, getLayoutInflater());
								Intent clientMainIntent = new Intent(getApplicationContext(), ClientMainActivity.class);
								clientMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(clientMainIntent);
								finish();
							}
						});
				      }
				}
	      };

	      // LocalBroadcastManager is a single instance, so registering through the application
	      // context and unregistering through this activity in onDestroy reach the same manager.
	      LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
	              new IntentFilter("client_order_workflow_notification_broadcast"));
	      // The first poll runs one period after creation. checkOrderStatus is a field initialised
	      // at construction, so it already exists here.
	      customHandler.postDelayed(checkOrderStatus, Constants.FIFTEEN_SEC_REFRESH_PERIOD);

	}
	// Check status every 15 seconds. In case we missed the notification.
    private Runnable checkOrderStatus = new Runnable() {
        public void run() {
            // Fetches by order.key, which is the extra or, after a PayPal refetch, the refreshed
            // order.
            MirotixWebServices.getInstance().fetchOrder(order.key, new Callback<Order>() {

				@Override
				public void success(Order orderUpdated,
						Response response) {
					// Only "terminated" leaves this screen; any other status waits for the next
					// poll or broadcast.
					if (orderUpdated.status.equals("terminated")) {
				    	Intent orderClientAfterPaymentIntent = new Intent(getApplicationContext(), OrderClientAfterPaymentActivity.class);
				    	orderClientAfterPaymentIntent.putExtra("order", orderUpdated);
				    	orderClientAfterPaymentIntent.putExtra("launch_popup", true);
				    	startActivity(orderClientAfterPaymentIntent);
				    	
				    	finish();
					}
				}

				// A failed poll is dropped; the reschedule below still runs, so the next period
				// tries again.
				@Override
				public void failure(RetrofitError error) {
					
				}
			});
            // Rescheduled as soon as the request is sent, not when it answers, so polls keep a
            // fixed period. removeCallbacks in onDestroy ends the loop.
            customHandler.postDelayed(this, Constants.FIFTEEN_SEC_REFRESH_PERIOD);
        }
    };
	
	@Override
	protected void onStart() {
		super.onStart();

		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
		// Converts hundredths to euros: a price of 1250 becomes 12.5 and is shown as "12,50 €" in
		// French currency format.
		orderPrice.setText(Html.fromHtml("Montant total à régler : " + "<b>" + format.format(order.price * 0.01) + "</b>"));
		
		// Clearing both the field and the intent extra keeps the dialog from reappearing when
		// onStart runs again after returning from another screen.
		if (launchPopup) {
			launchPopUp();
			launchPopup = false;
			getIntent().putExtra("launch_popup", false);
		}
		
		// Listeners are set on every start; setOnClickListener replaces the earlier handler, so
		// handlers do not stack.
		pointsMirotixButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, authProfile, new Callback<Order>() {

					@Override
					public void success(Order order, Response response) {
						Intent payWithMirotixPointsIntent = new Intent(ChoosePaymentModeActivity.this, OrderPayWithMirotixPointsActivity.class);
						payWithMirotixPointsIntent.putExtra("order", order);
				    	// Request code 10 covers all non-PayPal payment screens; a RESULT_OK from
				    	// any of them finishes this screen in onActivityResult.
				    	startActivityForResult(payWithMirotixPointsIntent, 10);
					}
					
					@Override
					public void failure(RetrofitError error) {
						webserviceErrorCallback(error);

					}
				});
			}
		});
		
		creditCardButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, authProfile, new Callback<Order>() {

					@Override
					public void success(Order order, Response response) {
						Intent creditCardIntent = new Intent(ChoosePaymentModeActivity.this, OrderPayWithCreditCardActivity.class);
						creditCardIntent.putExtra("order", order);
						startActivityForResult(creditCardIntent, 10);

					}
					
					@Override
					public void failure(RetrofitError error) {
						webserviceErrorCallback(error);					
					}
				});


			}
		});

		paypalButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, authProfile, new Callback<Order>() {

					@Override
					public void success(Order order, Response response) {
						// Stored so onActivityResult builds the Payment from the same order PayPal
						// was asked to charge.
						setOrder(order);
						
						// A price of 1250 becomes a 12.5 EUR sale.
						BigDecimal amount = new BigDecimal(order.price * 0.01);
						PayPalPayment payment = new PayPalPayment(amount, "EUR", "Course Mirotix",
								PayPalPayment.PAYMENT_INTENT_SALE);
						Intent paypalIntent = new Intent(ChoosePaymentModeActivity.this, PaymentActivity.class);
						paypalIntent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
						
						startActivityForResult(paypalIntent, 0);
					}
					
					@Override
					public void failure(RetrofitError error) {
						webserviceErrorCallback(error);					
					}
				});


			}
		});
		
		cashButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cash skips the refetch and passes the order this screen already holds.
				Intent clientPleaseWaitPayment = new Intent(ChoosePaymentModeActivity.this, ClientPleaseWaitPaymentActivity.class);
				clientPleaseWaitPayment.putExtra("order", order);
				
		    	startActivityForResult(clientPleaseWaitPayment, 10);
			}
		});
	}
	
	private void setOrder(Order order) {
		this.order = order;
	}
	
	/**
	 * Shared failure path for the refetching buttons: report the error, return to MainActivity
	 * with the screens above it cleared, and close this one.
	 */
	private void webserviceErrorCallback(RetrofitError error) {
		WebServiceErrorHandler.handleFailure(error, ChoosePaymentModeActivity.this, getLayoutInflater());
		
		Intent mainIntent = new Intent(ChoosePaymentModeActivity.this, MainActivity.class);
    	mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(mainIntent);
    	finish();
	}

	@Override
	protected void onDestroy() {
        // Stop service when done
        stopService(new Intent(this, PayPalService.class));
        // mp is only set once launchPopUp has run.
        if (mp != null) {
			mp.release();
		}
       if (loader != null) {
       	loader.dismiss(); 
       }
       // Both order-watch routes are stopped here, so neither can start a new screen after this
       // one is gone.
       LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
       customHandler.removeCallbacks(checkOrderStatus);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 0) {
	        if (resultCode == Activity.RESULT_OK) {
	            // A RESULT_OK without a confirmation extra ends here with no payment sent and no
	            // message.
	            PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
	            if (confirm != null) {
	                try {
	                	loader = AnimUtils.setUpLoadingSpinner(ChoosePaymentModeActivity.this);
	        			loader.show();
	                	
	                    // toString(4) indents the JSON by four spaces and can throw the
	                    // JSONException caught below.
	                    Log.i("paypalPayment", confirm.toJSONObject().toString(4));
	                    Payment payment = new Payment();
	                    payment.mode = "paypal";
	                    // The server gets the amount in hundredths, unlike the euro figure given
	                    // to PayPal. transactionId links the record to the PayPal payment id.
	                    payment.amount = order.price;
	                    payment.transactionId = confirm.getProofOfPayment().getPaymentId();
	                    MirotixWebServices.getInstance().payOrder(authLogin, authToken, order.key, payment, new Callback<Order>() {
							
							@Override
							public void success(Order order, Response response) {
								loader.dismiss(); 
						    	Intent orderClientAfterPaymentIntent = new Intent(ChoosePaymentModeActivity.this, OrderClientAfterPaymentActivity.class);
						    	orderClientAfterPaymentIntent.putExtra("order", order);
						    	// Unlike the terminated-status routes, no launch_popup extra is
						    	// added here.
						    	startActivity(orderClientAfterPaymentIntent);
						    	finish();
							}
							
							@Override
							public void failure(RetrofitError error) {
								loader.dismiss(); 
								WebServiceErrorHandler.handleFailure(error, ChoosePaymentModeActivity.this, getLayoutInflater());				
							}
						});
	                } catch (JSONException e) {
	                    Log.e("paypalPayment", "an extremely unlikely failure occurred: ", e);
	                    errorFallback();
	                }
	            }
	        } else if (resultCode == Activity.RESULT_CANCELED) {
	            // Cancellation and invalid extras both show the same failure popup so the client
	            // can pick another mode. Any other result code does nothing.
	            Log.i("paypalPayment", "The user canceled.");
	            errorFallback();
	        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
	            Log.i("paypalPayment", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
	            errorFallback();
	        }
	    }
	    // Checked apart from the PayPal branch. Only code 10 with RESULT_OK closes the screen;
	    // other results leave the client here to choose again.
	    if (requestCode == 10 && resultCode == RESULT_OK) {
	    	finish();
	    }
	}
	
	private void errorFallback() {
		// The French message says the payment failed and asks the client to choose another payment
		// method.
		WebServiceErrorHandler.popupMessage("Le paiement a échoué. Veuillez choisir un autre moyen de paiement", ChoosePaymentModeActivity.this, getLayoutInflater());
	}
	/**
	 * Shows a one-button dialog saying the order can now be paid, plays the owed-order sound and
	 * briefly wakes the screen.
	 */
	private void launchPopUp() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog_popup);

		ImageView popupImage = (ImageView) dialog.findViewById(R.id.popup_image);
		TextView popupText = (TextView) dialog.findViewById(R.id.popup_text);
		
    	popupImage.setImageDrawable(getResources().getDrawable(R.drawable.pn_driver_arrived));
    	popupText.setText("Paiement\nVous pouvez payer votre commande");
    	
    	// Kept in the field so onDestroy can release it.
    	mp = MediaPlayer.create(this, R.raw.pn_order_owed);
    	mp.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
    	
		WakeLock wakeLock=powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP), "My Tag");
		// The timed acquire releases itself after 3000 ms. ACQUIRE_CAUSES_WAKEUP turns the screen
		// on if it is off.
		wakeLock.acquire(3000);

		TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        dialog.dismiss();
		    }
		});

		dialog.show();
	}
}

/*
 * Runs a PayPal checkout for an order, with no layout of its own. onCreate starts PayPalService
 * with the shared configuration, onStart launches PayPal's PaymentActivity for the order price in
 * euros, and onDestroy stops the service. When a confirmation comes back, onActivityResult sends a
 * paypal Payment carrying PayPal's payment id to payOrder and, on success, opens the after-payment
 * screen. Cancellation, invalid extras or a JSON error go through errorFallback, which shows a
 * message and sends the user to ChoosePaymentModeActivity.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.Payment;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.math.BigDecimal;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderPayWithPaypalActivity extends Activity {
	private String authLogin;
	private String authToken;
	private Order order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");
		// Taken from the order extra; its price sets the PayPal amount and its key identifies the
		// order for payOrder.
		order = (Order) getIntent().getSerializableExtra("order");
		
	    // start paypal service
	    Intent intent = new Intent(this, PayPalService.class);
	    intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, Constants.paypalConfig);
	    startService(intent);
	}
	
	@Override
	protected void onStart() {
		// Each start builds a sale for the order price in EUR, where movePointLeft(2) turns
		// hundredths into units (1250 becomes 12.50), and launches PaymentActivity with request
		// code 0.
		super.onStart();	
		
		//Mise en forme du montant au format souhaité.
		BigDecimal amount = BigDecimal.valueOf(order.price).movePointLeft(2);
		//Création d'un objet PayPalPayment
		PayPalPayment payment = new PayPalPayment(amount, "EUR", "Course Mirotix", PayPalPayment.PAYMENT_INTENT_SALE);
		//Création d'un Intent pour appeler l'activité PaymentActivity (Fournie par PayPal)
		Intent intent = new Intent(this, PaymentActivity.class);
		//Ajoute à l'intention le paypalPayment qui contient les informations relatives au paiement
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
		//Démarre l'intent du service PayPal et attend une réponse sur requestCode=0
		startActivityForResult(intent, 0);
	}
	
	@Override
	public void onDestroy() {
	    // Stops the service started in onCreate.
	    stopService(new Intent(this, PayPalService.class));
	    super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Passe ici lorsqu'il a reçu une réponse d'après appel
	    if (resultCode == Activity.RESULT_OK) {
	        // le paiement a marché
	        PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
	        // When RESULT_OK carries no confirmation, no branch acts and the activity stays open
	        // without a fallback.
	        if (confirm != null) {
	            try {
	                // toString(4) is the call that can throw JSONException, which the catch below
	                // turns into errorFallback.
	                Log.i("paypalPayment", confirm.toJSONObject().toString(4));

	                Payment payment = new Payment();
	                payment.mode = "paypal";
	                // The raw order price is sent, in the same hundredths that were scaled down
	                // for PayPal.
	                payment.amount = order.price;
	                // The server receives PayPal's payment id from the proof of payment, along
	                // with the order key.
	                payment.transactionId = confirm.getProofOfPayment().getPaymentId();
	                
	                // on envoie la demande de paiement au serveur
	                MirotixWebServices.getInstance().payOrder(authLogin, authToken, order.key, payment, new Callback<Order>() {
						@Override
						public void success(Order order, Response response) {
							Intent orderClientAfterPaymentIntent = new Intent(OrderPayWithPaypalActivity.this, OrderClientAfterPaymentActivity.class);
							orderClientAfterPaymentIntent.putExtra("order", order);
							startActivity(orderClientAfterPaymentIntent);
							finish();
						}
						@Override
						public void failure(RetrofitError error) {
							// Only the error popup is shown here; the activity is not finished and
							// errorFallback is not called.
							WebServiceErrorHandler.handleFailure(error, OrderPayWithPaypalActivity.this, getLayoutInflater());
						}
				    });
	            
	            } catch (JSONException e) {
	                Log.e("paypalPayment", "an extremely unlikely failure occurred: ", e);
	                errorFallback();
	            }
	        }
	    } else if (resultCode == Activity.RESULT_CANCELED) {
	        // Cancelling routes to the same fallback as a failure, so the user is sent back to
	        // choose another payment mode.
	        Log.i("paypalPayment", "The user canceled.");
	        errorFallback();
	    } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
	        Log.i("paypalPayment", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
	        errorFallback();
	    }
	}
	
	/**
	 * Shows the failure message, reopens ChoosePaymentModeActivity with the same order so the user
	 * can try another mode, and closes this activity.
	 */
	private void errorFallback() {
		WebServiceErrorHandler.popupMessage("Le paiement a échoué. Veuillez choisir un autre moyen de paiement", this, getLayoutInflater());
		Intent clientIntent = new Intent(this, ChoosePaymentModeActivity.class);
		clientIntent.putExtra("order", order);
		startActivity(clientIntent);
		finish();
	}
}

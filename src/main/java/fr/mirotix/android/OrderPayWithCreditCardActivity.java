/*
 * Lets a client pay an order by card. It shows the order price in euros, and the payment button
 * builds a CreditCard from the fields and sends it to payOrder as a credit_card Payment. On
 * success it opens the after-payment screen with the order returned by the server, sets RESULT_OK
 * and finishes. The scan button opens the card.io scanner, whose result fills only the card number
 * through onActivityResult.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.CreditCard;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.Payment;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import io.card.payment.CardIOActivity;

import java.text.NumberFormat;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderPayWithCreditCardActivity extends Activity {
	private EditText cardNumber;
	private EditText cardMonth;
	private EditText cardYear;
	private EditText cardCrypto;
	private EditText cardFirstname;
	private EditText cardLastname;
	private TextView courseAmount;
	private Order order;
	private TextView paymentButton;
	private String authLogin;
	private String authToken;
	private LinearLayout scanCardButton;
	private ProgressDialog loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_with_credit_card);
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");
		loader = AnimUtils.setUpLoadingSpinner(this);

		// Must be present in the intent; its price is dereferenced just below.
		order = (Order) getIntent().getSerializableExtra("order");
		
		cardNumber = (EditText) findViewById(R.id.card_number);
		cardMonth = (EditText) findViewById(R.id.card_month);
		cardYear = (EditText) findViewById(R.id.card_year);
		cardCrypto = (EditText) findViewById(R.id.card_crypto);
		cardFirstname = (EditText) findViewById(R.id.card_firstname);
		cardLastname = (EditText) findViewById(R.id.card_lastname);
		courseAmount = (TextView) findViewById(R.id.course_amount);
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
		// The price is treated as hundredths: 1250 becomes 12.5, which the French currency format
		// shows as "12,50 €".
		courseAmount.setText(format.format(order.price * 0.01));
		paymentButton = (TextView) findViewById(R.id.payment_button);
		scanCardButton = (LinearLayout) findViewById(R.id.scan_card_button);
		
		
		paymentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loader.show();
				CreditCard creditCard = new CreditCard();
				// Every whitespace character is removed, so "4111 1111 1111 1111" is sent as
				// "4111111111111111"; names keep their inner spaces.
				creditCard.number = cardNumber.getText().toString().replaceAll("\\s", "");
				creditCard.month = cardMonth.getText().toString().replaceAll("\\s", "");
				creditCard.year = cardYear.getText().toString().replaceAll("\\s", "");
				creditCard.cvv = cardCrypto.getText().toString().replaceAll("\\s", "");
				creditCard.firstName = cardFirstname.getText().toString();
				creditCard.lastName = cardLastname.getText().toString();
				
				
				Payment payment = new Payment();
				payment.mode = "credit_card";
				// The raw order.price is sent, in the same units as the order, not the 0.01-scaled
				// value shown on screen.
				payment.amount = order.price;
				payment.creditCard = creditCard;
				
				MirotixWebServices.getInstance().payOrder(authLogin, authToken, order.key, payment, new Callback<Order>() {
					@Override
					public void success(Order order, Response response) {
						loader.dismiss();
						Intent orderClientAfterPaymentIntent = new Intent(OrderPayWithCreditCardActivity.this, OrderClientAfterPaymentActivity.class);
						orderClientAfterPaymentIntent.putExtra("order", order);
						startActivity(orderClientAfterPaymentIntent);
						setResult(RESULT_OK, null);
						finish();
					}
					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error, OrderPayWithCreditCardActivity.this, getLayoutInflater());
					}
			    });
			}
		});
		
		scanCardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Create the intent object
			   	Intent scanIntent = new Intent(OrderPayWithCreditCardActivity.this, CardIOActivity.class);
			     
			   	// Required extras
			   	scanIntent.putExtra("io.card.payment.appToken", "YOUR_CARDIO_APP_TOKEN");

			   	// With these four flags at false, the scanner asks for no expiry, CVV or postal
			   	// code and still allows manual entry; those fields stay for the user to type here.
			   	scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
			   	scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
			   	scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
			   	scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);
			   	// onActivityResult does not check this request code; it relies on the scan-result
			   	// extra instead.
			   	startActivityForResult(scanIntent, Constants.MY_SCAN_REQUEST_CODE);
		    }
		});
        
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Neither requestCode nor resultCode is checked; any result carrying a scan result fills
		// the number, and one with no data or no such extra changes nothing.
		if(data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
			io.card.payment.CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
			// The formatted number contains spaces, which the payment click strips before sending.
			cardNumber.setText(scanResult.getFormattedCardNumber());
		}
	}
	
	@Override
	protected void onDestroy() {
		if(loader != null) { loader.dismiss(); }
		super.onDestroy();
	}
}

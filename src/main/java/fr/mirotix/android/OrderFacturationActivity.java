/*
 * Collects billing details for an order and asks the server to create a bill for it. onStart fills
 * the form from mirotix_bill_preferences, with empty defaults, or the login for the email. On
 * success, the values returned by the server are saved back to those preferences, so the next bill
 * starts from them. Then, unless the screen was opened from history, it opens
 * OrderClientAfterPaymentActivity with its facture layout hidden, returns RESULT_OK and finishes.
 * On failure the error is shown and the form stays open for another try.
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
import android.widget.TextView;

import fr.mirotix.android.domain.Address;
import fr.mirotix.android.domain.Bill;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderFacturationActivity extends Activity {
	/**
	 * Taken from the order extra; its price and key are read on click, so the caller must supply
	 * it.
	 */
	private Order order;
	/**
	 * True when opened from the ride history; it decides whether success also opens the
	 * after-payment screen.
	 */
	private boolean isHistory;
	private SharedPreferences billPreferences;
	private String authLogin;
	private String authToken;
	private ProgressDialog loader;
	
	private EditText factureCompany;
	private EditText factureAddress;
	private EditText factureZipcode;
	private EditText factureCity;
	private EditText factureCountry;
	private EditText factureEmail;
	private TextView sendFactureButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_facturation);
		billPreferences = getSharedPreferences("mirotix_bill_preferences", MODE_PRIVATE);
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");
		loader = AnimUtils.setUpLoadingSpinner(this);
		
		order = (Order) getIntent().getSerializableExtra("order");
		isHistory = getIntent().getBooleanExtra("is_history", false);
	
		factureCompany = (EditText) findViewById(R.id.facture_company);
		factureAddress = (EditText) findViewById(R.id.facture_address);
		factureZipcode = (EditText) findViewById(R.id.facture_zipcode);
		factureCity = (EditText) findViewById(R.id.facture_city);
		factureCountry = (EditText) findViewById(R.id.facture_country);
		factureEmail = (EditText) findViewById(R.id.facture_email);
		// Overwritten in onStart by the stored billing email, which itself falls back to the
		// login, so onStart's value is the one shown.
		factureEmail.setText(authLogin);
		
		sendFactureButton = (TextView) findViewById(R.id.send_facture_button);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Because this runs on every start, coming back to the screen replaces unsent edits with
		// the stored values.
		factureCompany.setText(billPreferences.getString("billing_company", ""));
		factureAddress.setText(billPreferences.getString("billing_street", ""));
		factureZipcode.setText(billPreferences.getString("billing_zip_code", ""));
		factureCity.setText(billPreferences.getString("billing_city", ""));
		factureCountry.setText(billPreferences.getString("billing_country", ""));
		factureEmail.setText(billPreferences.getString("billing_email", authLogin));
		
		sendFactureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loader.show();
				Bill bill = new Bill();
				Address address = new Address();
				address.street = factureAddress.getText().toString();
				address.zipCode = factureZipcode.getText().toString();
				address.city = factureCity.getText().toString();
				address.country = factureCountry.getText().toString();
				
				bill.address = address;
				bill.company = factureCompany.getText().toString();
				bill.email = factureEmail.getText().toString();
				// The price is copied from the order, not typed by the user, so the bill amount
				// matches the order in the same units.
				bill.price = order.price;
				
				// The callback's bill parameter shadows the local one, so the preferences below
				// store what the server returned, not the raw form input.
				MirotixWebServices.getInstance().createBill(authLogin, authToken, order.key, bill, new Callback<Bill>() {
					@Override
					public void success(Bill bill, Response response) {
						// On met à jour les billingPreferences
						SharedPreferences.Editor e = billPreferences.edit();
						e.putString("billing_company", bill.company);
						e.putString("billing_street", bill.address.street);
						e.putString("billing_zip_code", bill.address.zipCode);
						e.putString("billing_city", bill.address.city);
						e.putString("billing_country", bill.address.country);
						e.putString("billing_email", bill.email);
						// apply() updates the in-memory values at once and writes the file in the
						// background, so the next onStart already sees them.
						e.apply();
						
						// On termine l'activité
						loader.dismiss();
						
						// Si ce n'est pas un accès depuis l'historique des courses, on redirige vers l'activité précédente
						if(!isHistory) {
							Intent orderClientAfterPaymentIntent = new Intent(OrderFacturationActivity.this, OrderClientAfterPaymentActivity.class);
							orderClientAfterPaymentIntent.putExtra("order", order);
							orderClientAfterPaymentIntent.putExtra("hide_facture_layout", true);
							startActivity(orderClientAfterPaymentIntent);
						}
						
						// RESULT_OK is set even when the after-payment screen was just started, so
						// the caller learns that the bill was created.
						setResult(RESULT_OK, null);
						finish();
					}
					@Override
					public void failure(RetrofitError error) {
						// The activity stays open with the form filled in, so the user can fix the
						// fields and send again.
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error, OrderFacturationActivity.this, getLayoutInflater());
					}
			    });
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		if(loader != null) { loader.dismiss(); }
		super.onDestroy();
	}
}

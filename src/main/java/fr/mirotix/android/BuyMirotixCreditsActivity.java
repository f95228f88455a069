/*
 * Shows the client's credit balance and lets them pick a preset amount or type one, then passes
 * that amount in cents to the card payment screen. Credentials read from preferences in onCreate
 * feed every balance fetch. The fetch runs on each onStart and again when the payment screen
 * returns RESULT_OK. The loader is shown once in onCreate and hidden by the first fetch callback.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BuyMirotixCreditsActivity extends LeftDrawerTitleActionBarActivity {

	/**
	 * Both are empty strings when nothing is stored, and are sent to fetchClient as they are.
	 */
	private String authLogin;
	private String authToken;
	private ProgressDialog loader;

	private RadioButton amount1;
	private RadioButton amount2;
	private RadioButton amount3;
	private EditText customAmount;
	private TextView buyPoints;

	/**
	 * Holds the last amount chosen on the buy button, in cents; the presets give 1500, 3000 or
	 * 6000.
	 */
	private int amountToBuyInCents;
	private TextView balance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// View of the layout
		setContentView(R.layout.activity_buy_mirotix_credits);

		// Set title
		actionBarTitle.setText("ACHETER DES CRÉDITS");

		// Background color
		View drawerLayout=findViewById(R.id.drawer_layout);
		drawerLayout.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

		// Retrieve credentials from the preferences
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");

		// Loader
		loader = AnimUtils.setUpLoadingSpinner(this);
		// Later refreshes do not show the loader again, but their callbacks still dismiss it.
		loader.show();

		// Radio
		amount1 = (RadioButton)findViewById(R.id.amount_1);
		// Each preset click unchecks the other two, so only the one just clicked stays checked.
		amount1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				amount2.setChecked(false);
				amount3.setChecked(false);
			}
		});
		amount2 = (RadioButton)findViewById(R.id.amount_2);
		amount2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				amount1.setChecked(false);
				amount3.setChecked(false);
			}
		});
		amount3 = (RadioButton)findViewById(R.id.amount_3);
		amount3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				amount1.setChecked(false);
				amount2.setChecked(false);
			}
		});

		// Custom amount
		customAmount = (EditText)findViewById(R.id.custom_amount);
		// Clicking the custom field clears every preset, although typed text wins over presets in
		// the buy handler anyway.
		customAmount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				amount1.setChecked(false);
				amount2.setChecked(false);
				amount3.setChecked(false);
			}
		});

		// Buy button
		buyPoints = (TextView)findViewById(R.id.buy_points);

		// Client balance
		balance = (TextView)findViewById(R.id.balance);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Retrieve latest client balance
		loadClientBalance();

		// Buy the chosen amount
		buyPoints.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Get the amount to buy
				if (customAmount.getText() != null && !customAmount.getText().toString().isEmpty()) {
					// Typed text takes priority over any checked preset. It is read as euros and
					// converted exactly to cents, digits below the cent dropped: "12.5" gives 1250
					// and "12.345" gives 1234. Text that is not such a number ("12,5", ".") is refused.
					try {
						amountToBuyInCents = new BigDecimal(customAmount.getText().toString()).movePointRight(2).intValue();
					} catch (NumberFormatException e) {
						WebServiceErrorHandler.popupMessage("Veuillez saisir un montant valide.", BuyMirotixCreditsActivity.this, getLayoutInflater());
						return;
					}

				} else if (amount3.isChecked()) {
					amountToBuyInCents = 6000;

				} else if (amount2.isChecked()) {
					amountToBuyInCents = 3000;

				} else if (amount1.isChecked()) {
					amountToBuyInCents = 1500;

				} else {
					WebServiceErrorHandler.popupMessage("Veuillez choisir une offre.", BuyMirotixCreditsActivity.this, getLayoutInflater());
					return;
				}

				// Open the pay Mirotix credits with card interface
				Intent payMirotixCreditsWithCreditCardIntent = new Intent(BuyMirotixCreditsActivity.this, PayMirotixCreditsWithCreditCardActivity.class);
				// The amount travels as an int in cents, so the middle preset sends 3000.
				payMirotixCreditsWithCreditCardIntent.putExtra("amount", amountToBuyInCents);
				// onActivityResult checks only resultCode, so this request code is never compared.
				startActivityForResult(payMirotixCreditsWithCreditCardIntent, 1);
			}
		});
	}

	/**
	 * Load the details of the client
	 */
	private void loadClientBalance() {
		MirotixWebServices.getInstance().fetchClient(authLogin, authToken, new Callback<Client>() {
			@Override
			public void success(Client client, Response response) {
				loader.dismiss();

				// Balance formated as a currency
				NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
				// The balance is read as cents: 4550 times 0.01 gives 45.5, shown with the French
				// currency format as "45,50 €".
				balance.setText("CRÉDITS DISPONIBLES : " + format.format(client.credit.balance * 0.01));
			}

			@Override
			public void failure(RetrofitError error) {
				loader.dismiss();
				// A failed fetch leaves the balance text unchanged and hands the error to the
				// shared handler for display.
				WebServiceErrorHandler.handleFailure(error, BuyMirotixCreditsActivity.this, getLayoutInflater());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed payment does not trigger a refresh; only RESULT_OK does.
		if (resultCode == RESULT_OK) {
			// Refresh the balance
			loadClientBalance();
		}
	}

	@Override
	protected void onDestroy() {
		// The loader can still be showing if the fetch has not answered before the screen is
		// destroyed.
		if (loader != null) {
			loader.dismiss();
		}
		super.onDestroy();
	}

}

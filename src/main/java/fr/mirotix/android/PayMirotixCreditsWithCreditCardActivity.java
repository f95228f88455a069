/*
 * Buys credits by card for the amount in cents passed in the "amount" extra. The card fields are
 * read only when the pay button is tapped: whitespace is stripped from the numeric fields and the
 * names are sent as typed. A scan button opens card.io's CardIOActivity, and the card number it
 * returns is the only field it fills. A successful purchase returns RESULT_OK to the caller and
 * finishes, while a failure keeps the screen and its input for another try.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.CreditCard;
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

public class PayMirotixCreditsWithCreditCardActivity extends Activity {

    private TextView amount;
    /**
     * Zero when the extra is missing. 2000 is shown as 20,00 € and sent unchanged as the payment
     * amount.
     */
    private int amountInCents;
    private EditText cardNumber;
    private EditText cardMonth;
    private EditText cardYear;
    private EditText cardCrypto;
    private EditText cardFirstname;
    private EditText cardLastname;
    private ProgressDialog loader;
    private TextView paymentButton;
    private LinearLayout scanCardButton;
    private String authLogin;
    private String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_with_credit_card);

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");

        loader = AnimUtils.setUpLoadingSpinner(this);

        amountInCents = getIntent().getIntExtra("amount", 0);

        cardNumber = (EditText) findViewById(R.id.card_number);
        cardMonth = (EditText) findViewById(R.id.card_month);
        cardYear = (EditText) findViewById(R.id.card_year);
        cardCrypto = (EditText) findViewById(R.id.card_crypto);
        cardFirstname = (EditText) findViewById(R.id.card_firstname);
        cardLastname = (EditText) findViewById(R.id.card_lastname);
        amount = (TextView) findViewById(R.id.course_amount);
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
        amount.setText(format.format(amountInCents * 0.01));

        paymentButton = (TextView) findViewById(R.id.payment_button);
        scanCardButton = (LinearLayout) findViewById(R.id.scan_card_button);

        paymentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The spinner is shown before the request is built, and each callback dismisses
                // it.
                loader.show();

                // Stripping here also removes the spaces the scanner puts in the number, so "1234
                // 5678" is sent as "12345678".
                CreditCard creditCard = new CreditCard();
                // Remove spaces, if any
                creditCard.number = cardNumber.getText().toString().replaceAll("\\s", "");
                // Remove spaces, if any
                creditCard.month = cardMonth.getText().toString().replaceAll("\\s", "");
                // Remove spaces, if any
                creditCard.year = cardYear.getText().toString().replaceAll("\\s", "");
                // Remove spaces, if any
                creditCard.cvv = cardCrypto.getText().toString().replaceAll("\\s", "");
                // Names keep their inner and outer spaces, unlike the numeric fields.
                creditCard.firstName = cardFirstname.getText().toString();
                creditCard.lastName = cardLastname.getText().toString();

                Payment payment = new Payment();
                payment.mode = "credit_card";
                payment.amount = amountInCents;
                payment.creditCard = creditCard;

                // The returned client is not read here; only success or failure matters.
                MirotixWebServices.getInstance().buyCredits(authLogin, authToken, payment, new Callback<Client>() {

                    @Override
                    public void success(Client client, Response response) {
                        loader.dismiss();
                        // The result carries no data, so the caller sees only the result code.
                        PayMirotixCreditsWithCreditCardActivity.this.setResult(RESULT_OK, null);
                        PayMirotixCreditsWithCreditCardActivity.this.finish();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(retrofitError, PayMirotixCreditsWithCreditCardActivity.this, getLayoutInflater());
                    }
                });
            }
        });

        scanCardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent scanIntent = new Intent(PayMirotixCreditsWithCreditCardActivity.this, CardIOActivity.class);
                scanIntent.putExtra("io.card.payment.appToken", "YOUR_CARDIO_APP_TOKEN");
                // Expiry, CVV and postal code are not asked of the scanner, so only the number
                // comes back and the other fields stay manual.
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
                // False keeps manual entry available inside the scanner screen.
                scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);

                startActivityForResult(scanIntent, Constants.MY_SCAN_REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request and result codes are not checked. Any result carrying a scan result fills
        // the number, and a null intent or one without it leaves the fields untouched.
        if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            io.card.payment.CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            // Only the number field is overwritten; name, expiry and CVV keep what the user typed.
            cardNumber.setText(scanResult.getFormattedCardNumber());
        }
    }
}

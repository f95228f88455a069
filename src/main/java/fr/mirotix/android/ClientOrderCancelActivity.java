/*
 * Asks the client to confirm cancelling the order passed in the "order" extra. Yes sends a delete
 * request with the stored auth login and token and shows a spinner until the answer arrives. On
 * success it returns to MainActivity and finishes with RESULT_OK; No just closes the screen.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClientOrderCancelActivity extends Activity {
	
	private String authLogin, authToken;
	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_order_cancel);

		SharedPreferences mSharedPreferences = this.getSharedPreferences("mirotix_preferences",
				Context.MODE_PRIVATE);
		// Credentials fall back to empty strings when none are stored; the request is still sent
		// with them.
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");

		// The starting intent must carry extras that include a serialized Order under "order".
		order = (Order) getIntent().getExtras().getSerializable("order");

		Button yesButton = (Button) findViewById(R.id.yes_button);
		Button noButton = (Button) findViewById(R.id.no_button);

		yesButton.setOnClickListener(new OnClickListener() {
            public ProgressDialog loader;

            @Override
            public void onClick(View v) {

                loader = AnimUtils.setUpLoadingSpinner(ClientOrderCancelActivity.this);
                loader.show();

                MirotixWebServices.getInstance().deleteOrderByClient(authLogin, authToken, order.key, new Callback<ErrorResponse>() {

                    @Override
                    public void success(ErrorResponse errorResponse, Response response) {
                        loader.dismiss();
                        Intent mainIntent = new Intent(ClientOrderCancelActivity.this, MainActivity.class);
                        // With CLEAR_TOP, an existing MainActivity in the task is brought forward
                        // and the activities above it are removed.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        // The order was not cancelled: the error shows on this screen, which stays
                        // open to try again or to go back with no result.
                        WebServiceErrorHandler.handleFailure(error, ClientOrderCancelActivity.this, getLayoutInflater());
                    }

                });
            }
        });
		
		noButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // No result is set, so the caller receives RESULT_CANCELED.
                ClientOrderCancelActivity.this.finish();
			}
		});
		
	}
	
}

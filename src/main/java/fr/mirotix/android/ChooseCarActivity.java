package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.mirotix.android.domain.Car;
import fr.mirotix.android.domain.Driver;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChooseCarActivity extends TitleActionBarActivity {

	private String authLogin;
	private String authToken;
	private ProgressDialog loader;

	private EditText carSearch;
	private TextView carValue;
	private ToggleButton carSwitch;
	private Car currentCar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// View of the layout
		setContentView(R.layout.activity_choose_car);

		// Set title
		actionBarTitle.setText("CHOISIR UN VÉHICULE");

		// Current car
		currentCar = (Car)getIntent().getSerializableExtra("currentCar");

		// Retrieve credentials from the preferences
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");

		// Grab UI elements
		carSearch = (EditText)findViewById(R.id.car_search);
		carValue = (TextView)findViewById(R.id.car_value);
		carSwitch = (ToggleButton)findViewById(R.id.car_switch);

		// If there is a current car, initialise the UI with its details
		if (currentCar != null && currentCar.licencePlate != null) {
			carValue.setText(currentCar.title);
			// The switch is set before its listener is attached below, so showing a saved car does
			// not call the server.
			carSwitch.setChecked(true);
		}

		// Search
		carSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchCar();
					handled = true;
				}
				return handled;
			}
		});

		// Car switch
		carSwitch.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
			    	searchCar();

			    } else {
			    	removeCar();
			    }
			}
		});

		// Loader
		loader = AnimUtils.setUpLoadingSpinner(this);
	}

	@Override
	protected void onDestroy() {
		// A link or unlink still under way leaves the loader up; it goes with the screen.
		if (loader != null) {
			loader.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Search for a car
	 */
	private void searchCar() {
		Car car = new Car();
		// The plate is sent exactly as typed, even when it is empty.
		car.licencePlate = carSearch.getText().toString();
		loader.show();
		MirotixWebServices.getInstance().linkCar(authLogin, authToken, car, new Callback<Driver>() {
			@Override
			public void success(Driver driver, Response response) {
				loader.dismiss();
				// The car is replaced with what the server returned, not with the typed plate.
				currentCar = driver.car;
				carValue.setText(driver.car.title);
				carSwitch.setChecked(true);
			}

			@Override
			public void failure(RetrofitError error) {
				loader.dismiss();
				WebServiceErrorHandler.handleFailure(error, ChooseCarActivity.this, getLayoutInflater());
				// The switch goes back to whether a car is still linked: a failed search leaves the
				// linked car alone, so the switch stays on and its listener does not call removeCar.
				carSwitch.setChecked(currentCar != null && currentCar.licencePlate != null);
			}
		});
	}

	/**
	 * Remove the current car
	 */
	private void removeCar() {
		loader.show();
		MirotixWebServices.getInstance().unlinkCar(authLogin, authToken, new Callback<ErrorResponse>() {
			@Override
			public void success(ErrorResponse errorResponse, Response response) {
				loader.dismiss();
				// The unlinked car is no longer shown nor kept as the current car.
				currentCar = null;
				carValue.setText("");
				// If the user already turned the switch off, this call changes nothing and does
				// not fire the listener again.
				carSwitch.setChecked(false);
			}

			@Override
			public void failure(RetrofitError error) {
				loader.dismiss();
				WebServiceErrorHandler.handleFailure(error, ChooseCarActivity.this, getLayoutInflater());
			}
		});
	}
}

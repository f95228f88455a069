/*
 * Offers a driver or client choice, opens LoginActivity with the matching "profile" extra, and
 * closes itself.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ChooseProfileActivity extends Activity implements View.OnClickListener {
	LinearLayout driver, client;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_profile);

		driver = (LinearLayout) findViewById(R.id.driver);
		driver.setOnClickListener(this);

		client = (LinearLayout) findViewById(R.id.client);
		client.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent loginIntent = new Intent(ChooseProfileActivity.this, LoginActivity.class);
		
		switch(v.getId()) {
		case R.id.driver:
			loginIntent.putExtra("profile", "driver");
			startActivity(loginIntent);
			break;
		case R.id.client:   
			loginIntent.putExtra("profile", "client");
			startActivity(loginIntent);
		    break;
		}
		
		// Runs on every click, including an unmatched id that started no login, so back never
		// returns here.
		finish();
	}

}

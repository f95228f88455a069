/*
 * Shows a notice whose OK button returns to MainActivity, which clears activities above it. It
 * then finishes with RESULT_OK.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class NoMirotixAvailableActivity extends Activity {

	private TextView okButton;
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_mirotix_available);
        
        okButton = (TextView) findViewById(R.id.ok_button);
        
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No extras are attached, so MainActivity takes its null-extras path and fetches
				// the current order.
				Intent mainIntent = new Intent(NoMirotixAvailableActivity.this, MainActivity.class);
		        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(mainIntent);
		        setResult(RESULT_OK);
		        finish();
			}
		});
    }

}

/*
 * Offers two ways to reach support. The chat button opens ServiceChatActivity, and the email
 * button opens a chooser for an ACTION_SEND intent addressed to the contact email from the
 * "settings" extra. Views are looked up in onCreate and listeners are attached in onStart, so they
 * are set again, replacing the old ones, each time the activity starts.
 */
package fr.mirotix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import fr.mirotix.android.domain.Settings;

public class ContactUsActivity extends LeftDrawerTitleActionBarActivity {

	private Settings settings;

	private View chatButton;

	private View emailButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_contact_us);

		this.actionBarTitle.setText("NOUS CONTACTER");

		// Read once here and used only when the email button is clicked. It and its contact must
		// be non-null by then.
		settings = (Settings) getIntent().getSerializableExtra("settings");

		chatButton = findViewById(R.id.chat_button);
		emailButton = findViewById(R.id.email_button);
	}

	@Override
	public void onStart() {
		super.onStart();

		chatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent serviceChatIntent = new Intent(ContactUsActivity.this, ServiceChatActivity.class);
				startActivity(serviceChatIntent);
			}

		});

		emailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 MIME type limits the chooser to apps that handle email
				// messages.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { ContactUsActivity.this.settings.contact.email});
				startActivity(Intent.createChooser(intent, "Nous contacter"));
			}
		});
	}
}

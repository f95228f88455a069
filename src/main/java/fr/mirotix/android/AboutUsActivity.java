/*
 * Shows an about screen whose title and text come from the Settings object passed in the
 * "settings" intent extra. It also wires two buttons: one opens CguWebviewActivity, the other
 * shares text built from the settings' share fields.
 */
package fr.mirotix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.mirotix.android.domain.Settings;

/*
 * Title
 * Content
 * CGU Link
 * Share
 */

public class AboutUsActivity extends LeftDrawerTitleActionBarActivity {
    private TextView aboutusTitle;
    private TextView aboutusText;
    private TextView shareButton;
    private TextView cguButton;
    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        actionBarTitle.setText("À PROPOS DE MIROTIX");
        // getSerializableExtra gives null when the extra is absent, and the lines below read
        // settings.about at once, so every caller must put "settings" in the intent.
        settings = (Settings) getIntent().getSerializableExtra("settings");

        aboutusTitle = (TextView) findViewById(R.id.aboutus_title);
        aboutusText = (TextView) findViewById(R.id.aboutus_text);
        cguButton = (TextView) findViewById(R.id.cgu_button);
        shareButton = (TextView) findViewById(R.id.share_button);

        aboutusTitle.setText(settings.about.title);
        aboutusText.setText(settings.about.content);

        cguButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutUsActivity.this, CguWebviewActivity.class);
                AboutUsActivity.this.startActivity(intent);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The shared text is two lines: the facebook text first, then the share URL.
                String shareBody = settings.share.facebook + "\n" + settings.share.url;
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                // The chooser lets the user pick a receiving app each time instead of using a
                // stored default.
                startActivity(Intent.createChooser(sharingIntent, "Partager via"));
            }
        });
    }
}

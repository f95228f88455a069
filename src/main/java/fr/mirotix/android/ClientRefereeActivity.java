/*
 * Shows the client's referral page. It counts the referees in the client extra and how many of
 * them are active. It offers four share channels (email, Twitter, Facebook, SMS) whose texts come
 * from the sponsor part of the settings extra. Counts are rendered as HTML with bold numbers.
 * Twitter and Facebook shares go to a matching installed app, found by package name or activity
 * name; if none matches, a popup says the app was not found.
 */
package fr.mirotix.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.Referee;
import fr.mirotix.android.domain.Settings;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.util.List;

public class ClientRefereeActivity extends LeftDrawerTitleActionBarActivity {

    private TextView firstTopText;
    private TextView secondTopText;
    private RelativeLayout refereeEmail;
    private RelativeLayout refereeTwitter;
    private RelativeLayout refereeFacebook;
    private RelativeLayout refereeSms;
    private TextView refereeActiveNumber;
    private Settings settings;
    private Client client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referee);
        actionBarTitle.setText("PARRAINER UN AMI");
        View refereeBottomLayout = findViewById(R.id.referee_bottom_layout);
        refereeBottomLayout.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
        //client profile and app settings - START
        client = (Client) getIntent().getSerializableExtra("client");
        settings = (Settings) getIntent().getSerializableExtra("settings");
        //client profile and app settings - END
        firstTopText = (TextView) findViewById(R.id.first_top_text);
        secondTopText = (TextView) findViewById(R.id.second_top_text);
        refereeEmail = (RelativeLayout) findViewById(R.id.referee_email);

        refereeTwitter = (RelativeLayout) findViewById(R.id.referee_twitter);
        refereeFacebook = (RelativeLayout) findViewById(R.id.referee_facebook);
        refereeSms = (RelativeLayout) findViewById(R.id.referee_sms);
        refereeActiveNumber = (TextView) findViewById(R.id.referee_active_number);
        // A null referees list counts the same as an empty one, giving zero.
        int nbReferees = 0;
        if (client.referees != null) {
            nbReferees = client.referees.size();
        }
        int nbRefereesActive = 0;
        if (nbReferees > 0) {
            // A referee counts as active when activatedAt is set; e.g. three referees with one
            // activation show 3 and 1.
            for (Referee referee : client.referees) {
                if (referee.activatedAt != null) {
                    nbRefereesActive++;
                }
            }
        }
        firstTopText.setText(Html.fromHtml("Vous avez parrainé <b>" + nbReferees + "</b> et <b>" + nbRefereesActive + "</b> sont réellement actifs sur Mirotix!"));
        secondTopText.setText(Html.fromHtml("Pour vous remercier, Mirotix vous offre <b>5 €/filleul</b> utilisables avant le <b>31 décembre</b> via Mirotix Apps"));
        String refereeActiveNumberAsString = "";
        // Zero active gives "AUCUN ACTIF"; otherwise the count is shown, e.g. "2 ACTIFS".
        if (nbRefereesActive > 0) {
            refereeActiveNumberAsString += "<b>" + nbRefereesActive + " ACTIFS</b>";
        } else {
            refereeActiveNumberAsString += "<b>AUCUN ACTIF</b>";
        }
        refereeActiveNumber.setText(Html.fromHtml(refereeActiveNumberAsString));
    }

    @Override
    public void onStart() {
        super.onStart();
        refereeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body is parsed from HTML so the receiving app gets styled text; a null
                // chooser title lets the system pick its default.
                Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, settings.sponsor.emailSubject);
                mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(settings.sponsor.emailBody));
                mailIntent.setType("text/html");
                startActivity(Intent.createChooser(mailIntent, null));
            }
        });
        refereeTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
                twitterIntent.putExtra(android.content.Intent.EXTRA_TEXT, settings.sponsor.twitter);
                twitterIntent.setType("text/plain");
                // Only activities matching the default category are listed. The first one whose
                // package starts with "com.twitter.android" is chosen.
                List<ResolveInfo> matches = getPackageManager().queryIntentActivities(twitterIntent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean result = false;
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                        // Sets the intent to that exact activity, so no chooser appears.
                        twitterIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        result = true;
                        break;
                    }
                }
                if (result) {
                    startActivity(twitterIntent);
                } else {
                    WebServiceErrorHandler.popupMessage("Application Twitter introuvable", ClientRefereeActivity.this, getLayoutInflater());
                }
            }
        });
        refereeFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, settings.sponsor.facebook);
                // Flags 0 lists every handler for plain text. A handler is chosen by its activity
                // name containing "facebook", not by its package.
                List<ResolveInfo> matches = v.getContext().getPackageManager().queryIntentActivities(share, 0);
                boolean result = false;
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.name.contains("facebook")) {
                        ActivityInfo activity = info.activityInfo;
                        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        // The launcher category and the new-task flags are added to the share
                        // intent before it is pointed at the chosen component.
                        share.addCategory(Intent.CATEGORY_LAUNCHER);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        share.setComponent(name);
                        // Started from the clicked view's context; the loop stops after the first
                        // match.
                        v.getContext().startActivity(share);
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    WebServiceErrorHandler.popupMessage("Application Facebook introuvable", ClientRefereeActivity.this, getLayoutInflater());
                }
            }
        });
        refereeSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                // An "sms:" URI with no number opens the messaging app with no recipient, and the
                // text goes in through the "sms_body" extra.
                smsIntent.setData(Uri.parse("sms:"));
                smsIntent.putExtra("sms_body", settings.sponsor.sms);
                startActivity(smsIntent);
            }
        });
    }
}

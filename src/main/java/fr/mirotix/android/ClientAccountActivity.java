/*
 * Shows the signed-in client's account summary and links to the account sub-screens. onResume
 * fetches the client with the inherited auth values, fills the avatar, name and counters, and
 * stores the result in clientInfo. The profile and referee rows pass clientInfo on to their
 * screens. The help and about rows fetch server settings on each tap. The inherited loader spinner
 * is shown before each request and dismissed in both of its callbacks.
 */
package fr.mirotix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.Settings;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.text.NumberFormat;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClientAccountActivity extends LeftDrawerTitleActionBarActivity {
    private ImageView avatar;
    private TextView clientNameView, creditValue, historyValue, factureValue, favoriteValue, refereeValue, fidelityValue, myProfileButton;
    private RelativeLayout creditButton, historyButton, factureButton, favoriteButton, refereeButton, helpLayout, aboutLayout;
    /**
     * Null until the first fetchClient succeeds, then replaced on every resume, so screens opened
     * later get the latest copy.
     */
    private Client clientInfo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_account);

        actionBarTitle.setText("INFORMATION DE COMPTE");
        
        View accountFooter = findViewById(R.id.account_footer);
        accountFooter.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
        
        avatar = (ImageView) findViewById(R.id.avatar);
        clientNameView = (TextView) findViewById(R.id.client_name);
        creditValue = (TextView) findViewById(R.id.credit_value);
        historyValue = (TextView) findViewById(R.id.history_value);
        factureValue = (TextView) findViewById(R.id.facture_value);
        favoriteValue = (TextView) findViewById(R.id.favori_value);
        refereeValue = (TextView) findViewById(R.id.referee_value);
        fidelityValue = (TextView) findViewById(R.id.fidelity_value);
        
        myProfileButton = (TextView) findViewById(R.id.my_profile_button);
        creditButton = (RelativeLayout) findViewById(R.id.credit_layout);
        historyButton = (RelativeLayout) findViewById(R.id.history_layout);
        factureButton = (RelativeLayout) findViewById(R.id.facture_layout);
        favoriteButton = (RelativeLayout) findViewById(R.id.favori_layout);
        refereeButton = (RelativeLayout) findViewById(R.id.referee_layout);
        helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
        aboutLayout = (RelativeLayout) findViewById(R.id.about_layout);
        
        // The same action is registered again in onStart, whose call replaces this listener.
        myProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent modifyAccount = new Intent(ClientAccountActivity.this, RegisterClientActivity.class);
                // modify=true opens the registration screen in edit mode together with the cached
                // client.
                modifyAccount.putExtra("modify", true);
                modifyAccount.putExtra("client_info", clientInfo);
                startActivity(modifyAccount);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are set on every start; setOnClickListener replaces the earlier handler, so
        // repeated starts do not stack them.
        myProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent modifyAccount = new Intent(ClientAccountActivity.this, RegisterClientActivity.class);
                modifyAccount.putExtra("modify", true);
                modifyAccount.putExtra("client_info", clientInfo);
                startActivity(modifyAccount);
            }
        });

        creditButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The credit, history, bill and favorite rows open their screens without extras.
                Intent buyCreditz = new Intent(ClientAccountActivity.this, BuyMirotixCreditsActivity.class);
                startActivity(buyCreditz);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent historyIntent = new Intent(ClientAccountActivity.this, OrdersHistoryActivity.class);
                startActivity(historyIntent);
            }
        });
        
        factureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent billIntent = new Intent(ClientAccountActivity.this, BillListActivity.class);
                startActivity(billIntent);
            }
        });
        
        favoriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent favoritesIntent = new Intent(ClientAccountActivity.this, FavoritesListActivity.class);
                startActivity(favoritesIntent);
            }
        });
        
        refereeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClientAccountActivity.this, ClientRefereesListActivity.class);
                // The referees screen gets the cached client, not a fresh fetch.
                intent.putExtra("client", clientInfo);
                startActivity(intent);
            }
        });
        
        helpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Settings are fetched on each tap and handed to the next screen as the "settings"
            	// extra. The spinner stays up until either callback dismisses it.
            	loader.show();
            	MirotixWebServices.getInstance().getSettings(new retrofit.Callback<Settings>() {

                    @Override
                    public void success(Settings settings, Response response) {
                        loader.dismiss();
                        Intent contactUsIntent = new Intent(ClientAccountActivity.this, ContactUsActivity.class);
                        contactUsIntent.putExtra("settings", settings);
                        startActivity(contactUsIntent);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, ClientAccountActivity.this, getLayoutInflater());
                    }
                });
            }
        });
        
        aboutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same settings round trip as the help row, ending on the about screen.
                loader.show();
                MirotixWebServices.getInstance().getSettings(new retrofit.Callback<Settings>() {

                    @Override
                    public void success(Settings settings, Response response) {
                        loader.dismiss();
                        Intent aboutUsIntent = new Intent(ClientAccountActivity.this, AboutUsActivity.class);
                        aboutUsIntent.putExtra("settings", settings);
                        startActivity(aboutUsIntent);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, ClientAccountActivity.this, getLayoutInflater());
                    }
                });
            }
        });
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so profile edits show when the client comes
        // back.
        loader.show();
        MirotixWebServices.getInstance().fetchClient(authLogin, authToken, new retrofit.Callback<Client>() {
            @Override
            public void success(Client client, Response response) {
                clientInfo = client;
                loader.dismiss();
                // Picasso loads the avatar URL in the background and sets it on the image view.
                Picasso.with(getApplicationContext()).load(client.avatar).into(avatar);
                clientNameView.setText(client.firstName + " " + client.lastName);
                
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
                // Balance and loyalty are in hundredths: a balance of 2500 shows as "25,00 €".
                creditValue.setText(format.format(client.credit.balance * 0.01));
                historyValue.setText(String.valueOf(client.ordersCount));
                factureValue.setText(String.valueOf(client.billsCount));
                // A null favorites list shows "0", as does an empty one through size().
                String favoriteCount = (client.favorites != null) ? String.valueOf(client.favorites.size()) : "0";
                favoriteValue.setText(favoriteCount);
                // Null referees shows the text "AUCUN ACTIF" instead of a count, while an empty
                // list shows "0".
                String refereeCount = (client.referees != null) ? String.valueOf(client.referees.size()) : "AUCUN ACTIF";
                refereeValue.setText(refereeCount);
                fidelityValue.setText(format.format(client.credit.loyalty * 0.01));
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the fields keep their earlier values and clientInfo is not cleared.
                loader.dismiss();
                WebServiceErrorHandler.handleFailure(error, ClientAccountActivity.this, getLayoutInflater());
            }
        });
    }
}

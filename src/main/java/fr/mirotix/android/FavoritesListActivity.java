/*
 * Lists the client's favorite addresses and links to a screen for adding one. onCreate builds the
 * adapter once, passing it the credentials, the shared spinner and the location manager. onStart
 * refetches the client each time the screen becomes visible and hands the client to the adapter.
 * It also hides the empty-state layout when at least one favorite exists.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.FavoriteItemAdapter;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Liste des adresses favorites du client
 */
public class FavoritesListActivity extends TitleActionBarActivity {

    private ListView mainListView;

    /**
     * Gets the same spinner and credentials as this activity, so both can show and dismiss the
     * same dialog.
     */
    private FavoriteItemAdapter favoriteItemAdapter;

    private TextView favoriteAddButton;
    private RelativeLayout noFavoriteLayout;

    /**
     * Created once in onCreate, unlike the screens that build a spinner per click, because onStart
     * reuses it on every visit.
     */
    private ProgressDialog loader;
    private String authLogin;
    private String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_list);

        actionBarTitle.setText("MES ADRESSES FAVORITES");

        mainListView = (ListView) findViewById(R.id.main_listview);
        favoriteAddButton = (TextView) findViewById(R.id.favorite_add_button);
        noFavoriteLayout = (RelativeLayout) findViewById(R.id.no_favorite_layout);


        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", Activity.MODE_PRIVATE);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");

        loader = AnimUtils.setUpLoadingSpinner(this);

        favoriteItemAdapter = new FavoriteItemAdapter(this, this.getLayoutInflater(), authLogin, authToken, loader, (LocationManager) this.getSystemService(Context.LOCATION_SERVICE));

        mainListView.setAdapter(favoriteItemAdapter);

        favoriteAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is requested; the list refreshes through onStart when the user comes
                // back.
                Intent intent = new Intent(FavoritesListActivity.this, CreateFavoriteActivity.class);
                startActivity(intent);
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
        loader.show();

        // Fetched on every start, so coming back from CreateFavoriteActivity reloads the list.
        MirotixWebServices.getInstance().fetchClient(authLogin, authToken, new Callback<Client>() {
            @Override
            public void success(Client client, Response response) {
                loader.dismiss();

                // A null favorites list counts as empty, so the layout is hidden only when at
                // least one favorite exists.
                if ( client.favorites != null && !client.favorites.isEmpty() ) {
                    noFavoriteLayout.setVisibility(View.GONE);
                }

                // Called even when favorites are null or empty, leaving it to the adapter to
                // render that case.
                favoriteItemAdapter.updateData(client);
            }

            @Override
            public void failure(RetrofitError error) {
                // Dismisses the spinner before the error popup so the popup is not hidden behind
                // it.
                FavoritesListActivity.this.loader.dismiss();
                WebServiceErrorHandler.handleFailure(error, FavoritesListActivity.this, FavoritesListActivity.this.getLayoutInflater());
            }
        });
    }
}

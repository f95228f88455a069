/*
 * Shows the referees of the client passed in the "client" extra and lets the user resend or add
 * invitations. Tapping a referee who has no activatedAt opens ClientRefereeDetailActivity. The add
 * button chains two calls: it fetches the current client, then the settings, and only when both
 * succeed does it start ClientRefereeActivity with both as extras. A failure at either step
 * dismisses the shared spinner and passes the error to WebServiceErrorHandler. Credentials come
 * from the "mirotix_preferences" shared preferences.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.Referee;
import fr.mirotix.android.domain.Settings;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.RefereeItemAdapter;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClientRefereesListActivity extends TitleActionBarActivity {

	private Client client;
	
	private ListView mainListView;
	
	private RefereeItemAdapter refereeItemAdapter;
	
	private TextView refereeAddButton;
	
	private ProgressDialog loader;
	
	private String authToken;

	private String authLogin;
	
	private RelativeLayout noRefereelayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_referees_list);

		this.actionBarTitle.setText("MES PARRAINAGES");
		
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");

		// A single spinner is built once here and reused by every tap on the add button.
		loader = AnimUtils.setUpLoadingSpinner(this);
		
		// The extra must be present; its referees list is read a few lines below.
		client = (Client)getIntent().getSerializableExtra("client");
		
		mainListView = (ListView) findViewById(R.id.main_listview);
		refereeAddButton = (TextView) findViewById(R.id.referee_add_button);
		
		noRefereelayout = (RelativeLayout) findViewById(R.id.no_referee_layout);

		refereeItemAdapter = new RefereeItemAdapter(this, getLayoutInflater());
		mainListView.setAdapter(refereeItemAdapter);
		
		// The empty-state layout is hidden only for a non-null, non-empty list. Otherwise it keeps
		// whatever visibility the layout file gives it.
		if (client.referees != null && !client.referees.isEmpty()) {
			noRefereelayout.setVisibility(View.GONE);
		}
		
		// The client's list is passed even when it is null or empty.
		refereeItemAdapter.updateData(client.referees);
		
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Referee referee = (Referee) refereeItemAdapter.getItem(position);
				// Only referees who have not yet activated (activatedAt is null) can be opened.
				// Taps on activated ones do nothing.
				if (referee.activatedAt == null) {
					Intent detailIntent = new Intent(ClientRefereesListActivity.this, ClientRefereeDetailActivity.class);
					detailIntent.putExtra("referee", referee);
					startActivity(detailIntent);
				}
			}
		});
		
		refereeAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				loader.show();
				// The spinner stays up across both chained calls, and each exit path dismisses it
				// exactly once.
				MirotixWebServices.getInstance().fetchClient(authLogin, authToken, new Callback<Client>() {

					@Override
					public void success(final Client client, Response response) {
						// Settings are requested only after the client fetch succeeds, so a client
						// failure never reaches this call.
						MirotixWebServices.getInstance().getSettings(new Callback<Settings>() {

							@Override
							public void success(Settings settings, Response response) {
								loader.dismiss();
								Intent intent = new Intent(ClientRefereesListActivity.this, ClientRefereeActivity.class);
								intent.putExtra("client", client);
								intent.putExtra("settings", settings);
								startActivity(intent);
							}

							@Override
							public void failure(RetrofitError err) {
								loader.dismiss();
								WebServiceErrorHandler.handleFailure(err, ClientRefereesListActivity.this, getLayoutInflater());
							}
						});
					}
					@Override
					public void failure(RetrofitError err) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(err, ClientRefereesListActivity.this, getLayoutInflater());
					}
				});
			}
		});
	}
}

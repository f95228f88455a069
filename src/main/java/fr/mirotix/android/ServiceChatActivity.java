/*
 * Shows the support message thread and lets the user post to it, using the login and token stored
 * at registration. onCreate builds the adapter, creates the shared spinner, loads the thread
 * through updateListView and registers a local broadcast receiver. Each
 * "service_message_notifications_broadcast" triggers another fetch. Sending and fetching both give
 * the returned MessageList to the adapter and scroll to the last item. onDestroy dismisses the
 * spinner and unregisters the receiver.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.mirotix.android.domain.Message;
import fr.mirotix.android.domain.MessageList;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MessageItemAdapter;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ServiceChatActivity extends TitleActionBarActivity {

	/**
	 * Read once in onCreate; empty strings if nothing is stored.
	 */
	private String authLogin;
	private String authToken;
	private ProgressDialog loader;
	private ListView mainListView;
	private EditText messageText;
	private TextView sendButton;

	private MessageItemAdapter messageItemAdapter;

	private BroadcastReceiver mMessageReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		actionBarTitle.setText("MESSAGERIE");
		mainListView = (ListView) findViewById(R.id.main_listview);
		messageText = (EditText) findViewById(R.id.message);
		sendButton = (TextView) findViewById(R.id.send_button);

		this.messageItemAdapter = new MessageItemAdapter(this,
				this.getLayoutInflater());
		this.mainListView.setAdapter(this.messageItemAdapter);
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
		authLogin = mSharedPreferences.getString(
				"X-Auth-Login", "");
		authToken = mSharedPreferences.getString(
				"X-Auth-Token", "");

		// Must exist before updateListView, which shows it straight away.
		this.loader = AnimUtils.setUpLoadingSpinner(this);
		updateListView();
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loader.show();
				Message message = new Message();
				// The typed text is cleared only on success, so a failed send keeps it in the
				// field.
				message.content = messageText.getText().toString();
				
				MirotixWebServices.getInstance().sendServiceMessages(authLogin, authToken,
						message, new Callback<MessageList>() {
							@Override
							public void success(MessageList messageList, Response response) {
								loader.dismiss();
								messageItemAdapter.updateData(messageList);
								messageText.setText("");
								// The last index is the bottom of the list, so the view jumps to
								// the newest entry.
								mainListView.setSelection(messageItemAdapter.getCount() - 1);
							}

							@Override
							public void failure(RetrofitError error) {
								loader.dismiss();
								WebServiceErrorHandler.handleFailure(error,
										ServiceChatActivity.this,
										getLayoutInflater());
							}
						});
			}
		});
		
		// Listen for service messages
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateListView();
			}
		};
		// The receiver stays registered until onDestroy.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mMessageReceiver,
						new IntentFilter("service_message_notifications_broadcast"));
	}

	private void updateListView() {
		loader.show();
		MirotixWebServices.getInstance().fetchServiceMessages(
				authLogin,
				authToken,
				new Callback<MessageList>() {
					@Override
					public void success(MessageList messageList,
							Response response) {
						loader.dismiss();
						messageItemAdapter.updateData(messageList);
						mainListView.setSelection(messageItemAdapter.getCount() - 1);
					}

					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error,
								ServiceChatActivity.this,
								getLayoutInflater());
					}
				});
	}

	@Override
	protected void onDestroy() {
		if (loader != null) {
			loader.dismiss();
		}
		// Pairs with the registration in onCreate, so no broadcast refetches into a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

}

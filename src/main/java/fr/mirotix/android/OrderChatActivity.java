/*
 * Shows the message thread for one order and lets the user post to it. The order arrives as an
 * "order" extra, and its key, together with the login and token read from shared preferences, goes
 * into every fetch and send call. The list is reloaded on creation, on each local
 * "order_message_notifications_broadcast" broadcast, and by a self-reposting runnable that is
 * scheduled in onResume and removed in onPause. Each successful fetch or send replaces the
 * adapter's data with the returned list and scrolls to its last item.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.mirotix.android.domain.Message;
import fr.mirotix.android.domain.MessageList;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MessageItemAdapter;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderChatActivity extends TitleActionBarActivity {

    private EditText messageText;
    private ListView mainListView;
    private TextView sendButton;

    private String authLogin;
    private String authToken;
    private Order order;

    private ProgressDialog loader;

    private MessageItemAdapter messageItemAdapter;

    /**
     * Created while the activity is constructed on the main thread, so posted refreshes run on the
     * thread that owns the views.
     */
    private Handler customHandler = new Handler();

    private BroadcastReceiver mMessageReceiver;

    /**
     * Polling task that fetches the messages and then schedules itself again with the
     * FIFTEEN_SEC_REFRESH_PERIOD constant, so one post keeps the loop running until onPause
     * removes it.
     */
    private Runnable refreshChatMessages = new Runnable() {
        @Override
        public void run() {
            updateListView();
            customHandler.postDelayed(this, Constants.FIFTEEN_SEC_REFRESH_PERIOD);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        actionBarTitle.setText("MESSAGERIE");

        mainListView = (ListView) findViewById(R.id.main_listview);
        messageText = (EditText) findViewById(R.id.message);
        sendButton = (TextView) findViewById(R.id.send_button);

        messageItemAdapter = new MessageItemAdapter(OrderChatActivity.this, getLayoutInflater());
        mainListView.setAdapter(messageItemAdapter);

        // Opening the chat clears the "new_message" flag, and apply writes it in the background
        // without blocking onCreate.
        SharedPreferences messagesSharedPreferences = getSharedPreferences("mirotix_messages_preferences", MODE_PRIVATE);
        SharedPreferences.Editor e = messagesSharedPreferences.edit();
        e.putBoolean("new_message", false);
        e.apply();

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
        // Missing credentials fall back to empty strings, which are still sent as they are.
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");


        //Instantiate the loader spinner animations
        loader = AnimUtils.setUpLoadingSpinner(OrderChatActivity.this);



        // Must be set before the updateListView call below, since that call and every later
        // request read order.key.
        order = (Order) getIntent().getSerializableExtra("order");

        updateListView();

        // The typed text becomes the content of a new Message. The server replies with the whole
        // updated list, so the adapter data is replaced rather than the one message appended.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.show();
                Message message = new Message();
                message.content = messageText.getText().toString();
                //call web service
                MirotixWebServices.getInstance().sendOrderMessages(authLogin, authToken, order.key, message, new retrofit.Callback<MessageList>() {
                    @Override
                    public void success(MessageList messageList, Response response) {
                        loader.dismiss();
                        messageItemAdapter.updateData(messageList);
                        // The input is cleared only on success, so a failed send leaves the text
                        // in place for another try.
                        messageText.setText("");
                        mainListView.setSelection(messageItemAdapter.getCount() - 1);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, OrderChatActivity.this, OrderChatActivity.this.getLayoutInflater());
                    }
                });
            }
        });

        // Request listener for new message broadcasts
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateListView();

            }
        };

        // Registered here and removed in onDestroy, so broadcasts keep refreshing the list while
        // the activity is paused but not yet destroyed.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("order_message_notifications_broadcast"));

    }

    /**
     * Updates the list view items
     */
    private void updateListView() {
        // The spinner is shown for every call, including background polls, and is dismissed in
        // both callbacks.
        loader.show();
        MirotixWebServices.getInstance().fetchOrderMessages(authLogin, authToken, order.key, new retrofit.Callback<MessageList>() {
            @Override
            public void success(MessageList messageList, Response response) {
                loader.dismiss();
                messageItemAdapter.updateData(messageList);
                // Moves the selection to the last adapter position, which holds the newest entry.
                mainListView.setSelection(messageItemAdapter.getCount() - 1);
            }

            @Override
            public void failure(RetrofitError error) {
                loader.dismiss();
                WebServiceErrorHandler.handleFailure(error, OrderChatActivity.this, OrderChatActivity.this.getLayoutInflater());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first poll waits for the TWENTY_SEC_REFRESH_PERIOD constant, and later polls use the
        // runnable's own delay.
        customHandler.postDelayed(refreshChatMessages, Constants.TWENTY_SEC_REFRESH_PERIOD);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops only because of this removal, since the runnable reposts itself on each
        // run.
        customHandler.removeCallbacks(refreshChatMessages);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back starts MainActivity and finishes this screen, instead of returning to whatever
        // screen opened the chat.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

}

/*
 * Turns each incoming GCM push into either an in-app local broadcast or a system notification,
 * choosing by the loc-key in the push's "alert" JSON. For order workflow and payment keys,
 * isApplicationLaunched decides the path. When this app's activity is on top, createBroadcast
 * forwards the loc-key to listening screens. Otherwise the order id is cut from the payload's
 * order_url, the order is fetched, and a notification opening the matching screen is posted, for
 * most keys only when the fetched status still matches the push. The four client workflow keys
 * share clientWorkflowNotification for that fetch-and-notify step. Any other loc-key is treated as
 * a chat message, shown as a system-level dialog in the foreground or as a notification in the
 * background, and after the chosen branch the wakeful intent is completed through
 * GcmBroadcastReceiver.
 */
package fr.mirotix.android.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.mirotix.android.ChoosePaymentModeActivity;
import fr.mirotix.android.ClientMainActivity;
import fr.mirotix.android.ClientOrderWorkflowActivity;
import fr.mirotix.android.DriverMainActivity;
import fr.mirotix.android.DriverOrderSentActivity;
import fr.mirotix.android.OrderChatActivity;
import fr.mirotix.android.OrderClientAfterPaymentActivity;
import fr.mirotix.android.OrderDriverPaymentAcceptedActivity;
import fr.mirotix.android.R;
import fr.mirotix.android.ServiceChatActivity;
import fr.mirotix.android.domain.Order;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Runs on the IntentService worker thread, so pushes are handled one at a time in arrival order.
 * Dialog work is posted to the main looper, and server results arrive through Retrofit callbacks.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Overwritten with the loc-key of each push as it is handled.
	 */
	private String message;

	/**
	 * The name given to IntentService labels its worker thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The payload arrives as string extras. "alert" is read for every push. "other" is read by
		// every branch except a foreground workflow push.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging.getInstance(this);

		JsonParser parser = new JsonParser();
		// The "alert" extra must parse to a JSON object holding a string "loc-key". Otherwise the
		// cast or the get below throws before any branch runs, and the completion call at the end
		// is not reached.
		JsonObject alert = (JsonObject) parser.parse(extras.getString("alert"));

		// The loc-key selects the branch: twelve fixed keys cover order workflow and payment
		// events. Every other value falls to the chat branch at the end, where it is also the text
		// shown to the user.
		String locKey = alert.get("loc-key").getAsString();
		message = locKey;

		// Driver
		if ("pn_order_sent".equals(locKey)) {
			// In the foreground the push is only forwarded to in-app listeners. No fetch is made
			// and no notification is posted.
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"driver_order_workflow_notification_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				// order_url is reduced to the bare id by deleting "/api/orders/", so
				// "/api/orders/42" gives "42". A URL without that prefix is passed whole to
				// fetchOrder.
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				// Unlike the other fetches in this method, this success path posts its
				// notification without checking the order's status.
				MirotixWebServices.getInstance().fetchOrder(orderId,
						new Callback<Order>() {
							@Override
							public void success(Order order, Response response) {
								Intent newOrderIntent = new Intent(
										getApplicationContext(),
										DriverOrderSentActivity.class);
								// FLAG_ACTIVITY_NEW_TASK is required because the activity is
								// launched from a service context, which has no task of its own.
								newOrderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								newOrderIntent.putExtra("order", order);
								// The builder places the declared parent activities of
								// DriverOrderSentActivity beneath it, so Back from the opened
								// screen goes to its parent rather than straight out of the app.
								TaskStackBuilder stackBuilder = TaskStackBuilder
										.create(GcmIntentService.this);
								stackBuilder
										.addParentStack(DriverOrderSentActivity.class);
								stackBuilder.addNextIntent(newOrderIntent);

								// With FLAG_UPDATE_CURRENT, a matching pending intent that already
								// exists keeps its identity but takes this intent's extras, so it
								// carries the newest fetched order.
								PendingIntent resultPendingIntent = stackBuilder
										.getPendingIntent(
												0,
												PendingIntent.FLAG_UPDATE_CURRENT);

								// The sound is a bundled resource addressed by numeric id in an
								// android.resource URI, and setDefaults adds default notification
								// behaviours on top of it.
								NotificationCompat.Builder builder = new NotificationCompat.Builder(
										GcmIntentService.this)
										.setSmallIcon(R.drawable.logo_appli)
										.setContentTitle("Hello !")
										.setContentText(
												"Voici une nouvelle demande de course !")
										.setSound(
												Uri.parse("android.resource://fr.mirotix.android/2131099653"))
										.setDefaults(22);

								builder.setContentIntent(resultPendingIntent);

								NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								// Id 1 is used only for new order requests, so a second request
								// replaces the first notification instead of adding another.
								mNotificationManager.notify(1, builder.build());
							}

							@Override
							public void failure(RetrofitError error) {
								// A failed fetch only logs. Nothing is broadcast or shown for this
								// push.
								Log.e("GcmIntentService", "Push not shown: its order was not fetched", error);
							}
						});
			}

		}
		// Client
		else if ("pn_order_started".equals(locKey)) {
			// All client workflow pushes in the foreground go out under one broadcast action, and
			// receivers tell them apart by the loc-key extra.
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"client_order_workflow_notification_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				// The status passed here must equal the fetched order.status for anything to
				// appear. For example, if the order has already moved to "waiting" when it is
				// fetched, this "started" push shows nothing.
				clientWorkflowNotification(orderId, "started",
						"Votre commande a été acceptée !",
						"Un Mirotix Driver se rend actuellement à l'adresse de rendez-vous que vous avez indiquée. Suivez son déplacement sur la carte, nous vous alerterons dès qu’il sera arrivé.",
						R.raw.pn_driver_started, 11);
			}
		}
		// Client
		else if ("pn_order_waiting".equals(locKey)) {
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"client_order_workflow_notification_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				// Ids 11 to 14 give each client workflow step its own notification slot, so a
				// later step adds a notification rather than replacing the one for an earlier
				// step.
				clientWorkflowNotification(orderId, "waiting",
						"Votre chauffeur est arrivé !",
						"Rejoignez-le dès à présent.",
						R.raw.pn_driver_waiting, 12);
			}
		}
		// Client
		else if ("pn_order_running".equals(locKey)) {
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"client_order_workflow_notification_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				clientWorkflowNotification(orderId, "running",
						"Bienvenue à bord !", "La course Mirotix débute.",
						R.raw.pn_driver_running, 13);
			}
		}
		// Client
		else if ("pn_order_arrived".equals(locKey)) {
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"client_order_workflow_notification_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				clientWorkflowNotification(orderId, "arrived",
						"Vous êtes arrivé !",
						"Votre chauffeur renseigne le prix de la course.",
						R.raw.pn_driver_arrived, 14);
			}
		}
		// Client
		else if ("pn_order_owed".equals(locKey)) {
			// An owed order shows nothing in the foreground beyond the broadcast. The payment
			// screen is reached only through the notification built in the background branch.
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"client_order_workflow_notification_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				MirotixWebServices.getInstance().fetchOrder(orderId,
						new Callback<Order>() {
							@Override
							public void success(Order order, Response response) {
								// The payment prompt is posted only while the fetched order is
								// still "owed". Any other status, or a null one, shows nothing.
								if ("owed".equals(order.status)) {
									Intent newOrderIntent = new Intent(
											getApplicationContext(),
											ChoosePaymentModeActivity.class);
									// The fetched Order goes in as an extra, so the opened screen
									// starts from the server's copy rather than from the push; the
									// Order type must be Serializable or Parcelable for this
									// putExtra to compile.
									newOrderIntent.putExtra("order", order);
									newOrderIntent
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									TaskStackBuilder stackBuilder = TaskStackBuilder
											.create(GcmIntentService.this);
									stackBuilder
											.addParentStack(ChoosePaymentModeActivity.class);
									stackBuilder.addNextIntent(newOrderIntent);

									PendingIntent resultPendingIntent = stackBuilder
											.getPendingIntent(
													0,
													PendingIntent.FLAG_UPDATE_CURRENT);

									NotificationCompat.Builder builder = new NotificationCompat.Builder(
											GcmIntentService.this)
											.setSmallIcon(R.drawable.logo_appli)
											.setContentTitle("Paiement")
											.setContentText(
													"Vous pouvez payer votre commande")
											.setSound(
													Uri.parse("android.resource://fr.mirotix.android/2131099654"))
											.setDefaults(22);

									builder.setContentIntent(resultPendingIntent);

									NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									// Id 2 holds the payment prompt, so a newer owed order
									// replaces the earlier one.
									mNotificationManager.notify(2,
											builder.build());
								}
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("GcmIntentService", "Push not shown: its order was not fetched", error);
							}
						});
			}
		}
		// Client
		else if ("pn_order_terminated".equals(locKey)) {
			if (isApplicationLaunched()) {
				// A client event: forwarded under the client workflow broadcast key, which the
				// payment screens listen to.
				createBroadcast(alert,
						"client_order_workflow_notification_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				MirotixWebServices.getInstance().fetchOrder(orderId,
						new Callback<Order>() {
							@Override
							public void success(Order order, Response response) {
								// Only a fetched status of exactly "terminated" leads to the
								// thank-you notification under id 3.
								if ("terminated"
										.equals(order.status)) {
									Intent newOrderIntent = new Intent(
											getApplicationContext(),
											OrderClientAfterPaymentActivity.class);
									newOrderIntent.putExtra("order", order);
									newOrderIntent
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									TaskStackBuilder stackBuilder = TaskStackBuilder
											.create(GcmIntentService.this);
									stackBuilder
											.addParentStack(OrderClientAfterPaymentActivity.class);
									stackBuilder.addNextIntent(newOrderIntent);

									PendingIntent resultPendingIntent = stackBuilder
											.getPendingIntent(
													0,
													PendingIntent.FLAG_UPDATE_CURRENT);

									NotificationCompat.Builder builder = new NotificationCompat.Builder(
											GcmIntentService.this)
											.setSmallIcon(R.drawable.logo_appli)
											.setContentTitle("Merci !")
											.setContentText(
													"Votre paiement est bien validé. N'hésitez pas à évaluer cette course pour que nous puissions perfectionner notre service. A très vite !")
											.setSound(
													Uri.parse("android.resource://fr.mirotix.android/2131099659"))
											.setDefaults(22);

									builder.setContentIntent(resultPendingIntent);

									NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									mNotificationManager.notify(3,
											builder.build());
								}
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("GcmIntentService", "Push not shown: its order was not fetched", error);
							}
						});
			}
		}
		// Driver
		else if ("pn_order_terminated_credit_card".equals(locKey)) {
			// Card, PayPal and credits payments all share this broadcast action, and the loc-key
			// extra tells a receiver which method was used.
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"driver_order_payment_accepted_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				MirotixWebServices.getInstance().fetchOrder(orderId,
						new Callback<Order>() {
							@Override
							public void success(Order order, Response response) {
								// The three driver payment branches differ only in text, sound,
								// request code and notification id; each needs the fetched order
								// to be "terminated".
								if ("terminated"
										.equals(order.status)) {
									Intent newOrderIntent = new Intent(
											getApplicationContext(),
											OrderDriverPaymentAcceptedActivity.class);
									newOrderIntent.putExtra("order", order);
									newOrderIntent
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									TaskStackBuilder stackBuilder = TaskStackBuilder
											.create(GcmIntentService.this);
									stackBuilder
											.addParentStack(OrderDriverPaymentAcceptedActivity.class);
									stackBuilder.addNextIntent(newOrderIntent);

									// OrderDriverPaymentAcceptedActivity is also the target for
									// ids 5 and 6. Extras do not make pending intents distinct, so
									// each of the three takes its notification id as request code
									// and keeps its own order.
									PendingIntent resultPendingIntent = stackBuilder
											.getPendingIntent(
													4,
													PendingIntent.FLAG_UPDATE_CURRENT);

									NotificationCompat.Builder builder = new NotificationCompat.Builder(
											GcmIntentService.this)
											.setSmallIcon(R.drawable.logo_appli)
											.setContentTitle("Merci !")
											.setContentText(
													"Votre client vient d'effectuer le paiement en carte bleu.")
											.setSound(
													Uri.parse("android.resource://fr.mirotix.android/2131099656"))
											.setDefaults(22);

									builder.setContentIntent(resultPendingIntent);

									NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									mNotificationManager.notify(4,
											builder.build());
								}
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("GcmIntentService", "Push not shown: its order was not fetched", error);
							}
						});
			}
		}
		// Driver
		else if ("pn_order_terminated_paypal".equals(locKey)) {
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"driver_order_payment_accepted_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				MirotixWebServices.getInstance().fetchOrder(orderId,
						new Callback<Order>() {
							@Override
							public void success(Order order, Response response) {
								if ("terminated"
										.equals(order.status)) {
									Intent newOrderIntent = new Intent(
											getApplicationContext(),
											OrderDriverPaymentAcceptedActivity.class);
									newOrderIntent.putExtra("order", order);
									newOrderIntent
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									TaskStackBuilder stackBuilder = TaskStackBuilder
											.create(GcmIntentService.this);
									stackBuilder
											.addParentStack(OrderDriverPaymentAcceptedActivity.class);
									stackBuilder.addNextIntent(newOrderIntent);

									PendingIntent resultPendingIntent = stackBuilder
											.getPendingIntent(
													5,
													PendingIntent.FLAG_UPDATE_CURRENT);

									NotificationCompat.Builder builder = new NotificationCompat.Builder(
											GcmIntentService.this)
											.setSmallIcon(R.drawable.logo_appli)
											.setContentTitle("Merci !")
											.setContentText(
													"Votre client vient d'effectuer le paiement via PayPal.")
											.setSound(
													Uri.parse("android.resource://fr.mirotix.android/2131099658"))
											.setDefaults(22);

									builder.setContentIntent(resultPendingIntent);

									NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									mNotificationManager.notify(5,
											builder.build());
								}
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("GcmIntentService", "Push not shown: its order was not fetched", error);
							}
						});
			}
		}
		// Driver
		else if ("pn_order_terminated_credits".equals(locKey)) {
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"driver_order_payment_accepted_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				MirotixWebServices.getInstance().fetchOrder(orderId,
						new Callback<Order>() {
							@Override
							public void success(Order order, Response response) {
								if ("terminated"
										.equals(order.status)) {
									Intent newOrderIntent = new Intent(
											getApplicationContext(),
											OrderDriverPaymentAcceptedActivity.class);
									newOrderIntent.putExtra("order", order);
									newOrderIntent
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									TaskStackBuilder stackBuilder = TaskStackBuilder
											.create(GcmIntentService.this);
									stackBuilder
											.addParentStack(OrderDriverPaymentAcceptedActivity.class);
									stackBuilder.addNextIntent(newOrderIntent);

									PendingIntent resultPendingIntent = stackBuilder
											.getPendingIntent(
													6,
													PendingIntent.FLAG_UPDATE_CURRENT);

									NotificationCompat.Builder builder = new NotificationCompat.Builder(
											GcmIntentService.this)
											.setSmallIcon(R.drawable.logo_appli)
											.setContentTitle("Merci !")
											.setContentText(
													"Votre client vient d'effectuer le paiement en utilisant les crédit Mirotix.")
											.setSound(
													Uri.parse("android.resource://fr.mirotix.android/2131099657"))
											.setDefaults(22);

									builder.setContentIntent(resultPendingIntent);

									NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									mNotificationManager.notify(6,
											builder.build());
								}
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("GcmIntentService", "Push not shown: its order was not fetched", error);
							}
						});
			}
		}
		// Driver
		else if ("pn_order_canceled".equals(locKey)) {
			// A cancellation in the foreground goes out under the same driver workflow action as a
			// new order request.
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"driver_order_workflow_notification_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				MirotixWebServices.getInstance().fetchOrder(orderId,
						new Callback<Order>() {
							@Override
							public void success(Order order, Response response) {
								// The fetched status must be "canceled" before the driver is sent
								// back to the main screen.
								if ("canceled".equals(order.status)) {
									Intent newOrderIntent = new Intent(
											getApplicationContext(),
											DriverMainActivity.class);
									newOrderIntent.putExtra("order", order);
									// With CLEAR_TOP, if DriverMainActivity is already in the
									// task, the activities above it are finished so it returns to
									// the top.
									newOrderIntent
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									TaskStackBuilder stackBuilder = TaskStackBuilder
											.create(GcmIntentService.this);
									stackBuilder
											.addParentStack(DriverMainActivity.class);
									stackBuilder.addNextIntent(newOrderIntent);

									PendingIntent resultPendingIntent = stackBuilder
											.getPendingIntent(
													0,
													PendingIntent.FLAG_UPDATE_CURRENT);

									NotificationCompat.Builder builder = new NotificationCompat.Builder(
											GcmIntentService.this)
											.setSmallIcon(R.drawable.logo_appli)
											.setContentTitle("Ooops…!")
											.setContentText(
													"Le client vient d’annuler la commande.")
											.setSound(
													Uri.parse("android.resource://fr.mirotix.android/2131099648"))
											.setDefaults(22);

									builder.setContentIntent(resultPendingIntent);

									NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									// Id 7 is used for cancellations seen by the driver, and id 8
									// below for refusals seen by the client.
									mNotificationManager.notify(7,
											builder.build());
								}
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("GcmIntentService", "Push not shown: its order was not fetched", error);
							}
						});
			}
		}

		// Client
		else if ("pn_order_refused".equals(locKey)) {
			if (isApplicationLaunched()) {
				createBroadcast(alert,
						"client_order_workflow_notification_broadcast");
			} else {
				JsonObject other = (JsonObject) parser.parse(extras
						.getString("other"));
				String orderId = other.get("mirotix").getAsJsonObject()
						.get("order_url").getAsString()
						.replace("/api/orders/", "");

				MirotixWebServices.getInstance().fetchOrder(orderId,
						new Callback<Order>() {
							@Override
							public void success(Order order, Response response) {
								// Only a fetched status of "refused" leads the client back to
								// ClientMainActivity, with the same CLEAR_TOP behaviour as the
								// driver cancellation.
								if ("refused".equals(order.status)) {
									Intent newOrderIntent = new Intent(
											getApplicationContext(),
											ClientMainActivity.class);
									newOrderIntent.putExtra("order", order);
									newOrderIntent
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									TaskStackBuilder stackBuilder = TaskStackBuilder
											.create(GcmIntentService.this);
									stackBuilder
											.addParentStack(ClientMainActivity.class);
									stackBuilder.addNextIntent(newOrderIntent);

									PendingIntent resultPendingIntent = stackBuilder
											.getPendingIntent(
													0,
													PendingIntent.FLAG_UPDATE_CURRENT);

									NotificationCompat.Builder builder = new NotificationCompat.Builder(
											GcmIntentService.this)
											.setSmallIcon(R.drawable.logo_appli)
											.setContentTitle("Ooops…!")
											.setContentText(
													"Le chauffeur vient d’annuler la commande. Lancez une nouvelle demande depuis la page Commande.")
											.setSound(
													Uri.parse("android.resource://fr.mirotix.android/2131099660"))
											.setDefaults(22);

									builder.setContentIntent(resultPendingIntent);

									NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									mNotificationManager.notify(8,
											builder.build());
								}
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("GcmIntentService", "Push not shown: its order was not fetched", error);
							}
						});
			}
		}

		// CHAT
		else {
			// This push's text, read now: the dialog and the notification below are built later,
			// when the field may hold a later push's loc-key.
			final String message = locKey;
			// Any loc-key not matched above is treated as a chat message, and the payload must
			// carry "other"."mirotix"."messages_url". Only an exact "/api/messages" or a URL
			// containing "/api/orders" leads to any action. Any other URL goes straight to the
			// completion call at the end.
			JsonObject other = (JsonObject) parser.parse(extras
					.getString("other"));

			// A payload without "other"."mirotix"."messages_url" throws here, before any chat
			// handling.
			String messageUrl = other.getAsJsonObject("mirotix").get(
					"messages_url").getAsString();
			// currentClass is the top activity of the most recent task. It is used below to skip
			// the dialog when the matching chat screen is already showing, and an empty task list
			// makes get(0) throw.
			ActivityManager mngr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningTaskInfo> taskInfo = mngr.getRunningTasks(1);
			String currentClass = taskInfo.get(0).topActivity.getClassName();

			// Service
			if ("/api/messages".equals(messageUrl)) {
				// Si l'application est actuellement lancée
				if (isApplicationLaunched()) {
					// When ServiceChatActivity is already on top, no dialog is shown, but the
					// broadcast below still goes out, so listeners hear of the message either way.
					if (!ServiceChatActivity.class.getName().equals(
							currentClass)) {
						// A dialog must be built and shown on the main thread, while
						// onHandleIntent runs on a worker, so the work is posted to the main
						// looper and runs after this method may have returned.
						Handler mHandler = new Handler(getMainLooper());
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Built with the application context, which has no activity
								// window. The TYPE_SYSTEM_ALERT window type set before show()
								// gives the dialog a window of its own over whatever is on screen.
								AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(
										getApplicationContext());

								alertDialogbuilder.setTitle("Nouveau message");
								alertDialogbuilder
										.setIcon(R.drawable.picto_email);

								alertDialogbuilder.setMessage(message);

								alertDialogbuilder.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												dialog.dismiss();

											}
										});

								// The "Messages" button opens the service chat in a new task, then
								// dismisses the dialog. "OK" only dismisses it.
								alertDialogbuilder.setNegativeButton(
										"Messages",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												Intent intent = new Intent(
														getApplicationContext(),
														ServiceChatActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);

												dialog.dismiss();
											}
										});
								AlertDialog alertDialog = alertDialogbuilder
										.create();
								// The window type must be set after create() and before show(),
								// because the window exists only once the dialog is created.
								alertDialog
										.getWindow()
										.setType(
												WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								alertDialog.show();
							}
						});
					}

					// Sent whether or not the dialog was shown, for every service message while
					// the app is on top.
					createBroadcast(alert,
							"service_message_notifications_broadcast");
				} else {
					// In the background the service chat needs no fetch. The notification opens
					// ServiceChatActivity directly and sets no sound or defaults.
					Intent chatServiceIntent = new Intent(
							getApplicationContext(), ServiceChatActivity.class);
					chatServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					TaskStackBuilder stackBuilder = TaskStackBuilder
							.create(this);
					stackBuilder.addParentStack(ServiceChatActivity.class);
					stackBuilder.addNextIntent(chatServiceIntent);

					PendingIntent resultPendingIntent = stackBuilder
							.getPendingIntent(0,
									PendingIntent.FLAG_UPDATE_CURRENT);

					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							this).setSmallIcon(R.drawable.logo)
							.setContentTitle("Nouveau message")
							.setContentText(message);

					builder.setContentIntent(resultPendingIntent);

					NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// Id 9 holds the latest service message, so each new one replaces the last.
					mNotificationManager.notify(9, builder.build());
				}

			}
			// Course
			else if (messageUrl.contains("/api/orders")) {
				// The new_message flag is stored for every order chat push, foreground or
				// background, before any UI work. apply() queues the write without blocking this
				// thread.
				SharedPreferences.Editor editor = getSharedPreferences(
						"mirotix_messages_preferences", Context.MODE_PRIVATE)
						.edit();
				editor.putBoolean("new_message", true);
				editor.apply();

				// Si l'application est actuellement lancée
				if (isApplicationLaunched()) {
					// Same rule as the service chat: no dialog while OrderChatActivity is already
					// on top, but the broadcast still follows.
					if (!OrderChatActivity.class.getName().equals(currentClass)) {
						Handler mHandler = new Handler(getMainLooper());
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(
										getApplicationContext());

								alertDialogbuilder.setTitle("Nouveau message");
								alertDialogbuilder
										.setIcon(R.drawable.picto_email);

								alertDialogbuilder.setMessage(message);

								alertDialogbuilder.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										});

								alertDialogbuilder.setNegativeButton(
										"Messages",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Credentials are read only when the button is
												// pressed, and each defaults to an empty string when
												// none is stored.
												SharedPreferences mSharedPreferences = getSharedPreferences(
														"mirotix_preferences",
														Context.MODE_PRIVATE);
												String authLogin = mSharedPreferences
														.getString(
																"X-Auth-Login",
																"");
												String authToken = mSharedPreferences
														.getString(
																"X-Auth-Token",
																"");
												String authProfile = mSharedPreferences
														.getString(
																"X-Auth-Profile",
																"");
												// The order sent to OrderChatActivity is whatever
												// fetchCurrentOrder returns for these credentials,
												// not an order named in the push. A failed fetch
												// opens nothing.
												MirotixWebServices
														.getInstance()
														.fetchCurrentOrder(
																authLogin,
																authToken,
																authProfile,
																new Callback<Order>() {
																	@Override
																	public void success(
																			Order order,
																			Response response) {
																		Intent intent = new Intent(
																				getApplicationContext(),
																				OrderChatActivity.class);
																		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																		intent.putExtra(
																				"order",
																				order);
																		startActivity(intent);
																	}

																	@Override
																	public void failure(
																			RetrofitError error) {
																	}
																});

												// The dialog is dismissed as soon as the fetch is
												// started, without waiting for its result.
												dialog.dismiss();
											}
										});
								AlertDialog alertDialog = alertDialogbuilder
										.create();
								alertDialog
										.getWindow()
										.setType(
												WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								alertDialog.show();
							}
						});
					}

					createBroadcast(alert,
							"order_message_notifications_broadcast");
				} else {
					// In the background the current order is fetched with the stored credentials
					// before the notification is built, so the notification can carry that order
					// into OrderChatActivity.
					SharedPreferences mSharedPreferences = getSharedPreferences(
							"mirotix_preferences", Context.MODE_PRIVATE);
					String authLogin = mSharedPreferences.getString(
							"X-Auth-Login", "");
					String authToken = mSharedPreferences.getString(
							"X-Auth-Token", "");
					String authProfile = mSharedPreferences.getString(
							"X-Auth-Profile", "");
					MirotixWebServices.getInstance().fetchCurrentOrder(authLogin,
							authToken, authProfile, new Callback<Order>() {

								@Override
								public void success(Order order,
										Response response) {
									Intent orderChatIntent = new Intent(
											getApplicationContext(),
											OrderChatActivity.class);
									orderChatIntent
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									orderChatIntent
											.putExtra("order", order);
									TaskStackBuilder stackBuilder = TaskStackBuilder
											.create(getApplicationContext());
									stackBuilder
											.addParentStack(OrderChatActivity.class);
									stackBuilder.addNextIntent(orderChatIntent);

									PendingIntent resultPendingIntent = stackBuilder
											.getPendingIntent(
													0,
													PendingIntent.FLAG_UPDATE_CURRENT);

									// Order chat notifications use the system default notification
									// sound rather than a bundled resource.
									NotificationCompat.Builder builder = new NotificationCompat.Builder(
											getApplicationContext())
											.setSmallIcon(R.drawable.logo_appli)
											.setContentTitle("Nouveau message")
											.setSound(
													Settings.System.DEFAULT_NOTIFICATION_URI)
											.setContentText(message);

									builder.setContentIntent(resultPendingIntent);

									NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									// Id 10 is shared by all order chat messages, so each new one
									// replaces the previous notification.
									mNotificationManager.notify(10,
											builder.build());
								}

								@Override
								public void failure(RetrofitError error) {
									Log.e("GcmIntentService", "Push not shown: its order was not fetched", error);
								}
							});
				}
			}
		}

		// Marks this push's intent as finished with GcmBroadcastReceiver once the chosen branch
		// has run. An exception thrown above skips this call.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Sends an in-process broadcast whose action is broadcastKey and whose only extra is the
	 * push's loc-key. Only receivers registered with LocalBroadcastManager for that action get it.
	 */
	private void createBroadcast(JsonObject alert, String broadcastKey) {
		// alert was already read for "loc-key" in onHandleIntent, so these reads do not fail for a
		// push that got this far.
		Log.d("sender", "Broadcasting message"
				+ alert.get("loc-key").getAsString());
		Intent broadCastIntent = new Intent(broadcastKey);
		// Optionnal data
		broadCastIntent.putExtra("loc-key", alert.get("loc-key").getAsString());

		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(broadCastIntent);
	}

	/**
	 * True only when the top activity of the single most recent task belongs to the package
	 * "fr.mirotix.android", compared ignoring case. The app running behind another app counts as not
	 * launched. An empty task list makes get(0) throw.
	 */
	public boolean isApplicationLaunched() {
		ActivityManager mngr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo = mngr.getRunningTasks(1);
		Log.d("current task :",
				"CURRENT Activity ::"
						+ taskInfo.get(0).topActivity.getClass()
								.getSimpleName());
		// Only the package of the top activity is compared, so any of this app's screens on top
		// counts, whether DriverMainActivity or ServiceChatActivity.
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		return componentInfo.getPackageName().equalsIgnoreCase(
				"fr.mirotix.android");
	}

	/**
	 * Shared fetch-and-notify step for the four client workflow pushes. It fetches the order and,
	 * only when the fetched status equals status, posts a ClientOrderWorkflowActivity notification
	 * under notifId. A failed fetch only logs.
	 */
	private void clientWorkflowNotification(String orderId,
			final String status, final String notifTitle,
			final String notifContent, final int soundId, final int notifId) {
		MirotixWebServices.getInstance().fetchOrder(orderId,
				new Callback<Order>() {
					@Override
					public void success(Order order, Response response) {
						// Calling equals on the non-null status means a null order.status simply
						// shows nothing instead of throwing.
						if (status.equals(order.status)) {
							Intent newOrderIntent = new Intent(
									getApplicationContext(),
									ClientOrderWorkflowActivity.class);
							newOrderIntent.putExtra("order", order);
							newOrderIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							TaskStackBuilder stackBuilder = TaskStackBuilder
									.create(GcmIntentService.this);
							stackBuilder
									.addParentStack(ClientOrderWorkflowActivity.class);
							stackBuilder.addNextIntent(newOrderIntent);

							PendingIntent resultPendingIntent = stackBuilder
									.getPendingIntent(0,
											PendingIntent.FLAG_UPDATE_CURRENT);

							NotificationCompat.Builder builder = new NotificationCompat.Builder(
									GcmIntentService.this)
									.setSmallIcon(R.drawable.logo_appli)
									.setContentTitle(notifTitle)
									.setContentText(notifContent)
									.setSound(
											Uri.parse("android.resource://fr.mirotix.android/"
													+ soundId))
									.setDefaults(22);

							builder.setContentIntent(resultPendingIntent);

							NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							// notifId is 11, 12, 13 or 14 as passed by onHandleIntent, one slot
							// per workflow step.
							mNotificationManager.notify(notifId,
									builder.build());
						}
					}

					@Override
					public void failure(RetrofitError error) {
						Log.e("GcmIntentService", "Push not shown: its order was not fetched", error);
					}
				});
	}
}

/*
 * Keeps the full order list in allOrders and shows a copy of it through ArrayAdapter. The filter
 * searches allOrders and replaces the shown items, while updateData swaps allOrders and shows all
 * of it. Rows show the date, start and finish addresses and price; for a non-driver profile, a
 * terminated order also gets a bill button. Downloads run in a DownloadTask that reports through
 * one shared notification and uses the session login and token given at construction.
 */
package fr.mirotix.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import fr.mirotix.android.MainActivity;
import fr.mirotix.android.OrderFacturationActivity;
import fr.mirotix.android.R;
import fr.mirotix.android.domain.Address;
import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.OrdersHistory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Past orders with date, addresses and price. A client's terminated order has a bill button: it
 * downloads the bill into Download/FACT_<number>.pdf with a progress notification, or asks for one
 * through OrderFacturationActivity when the order has none. The filter matches the row texts.
 */
public class HistoryItemAdapter extends ArrayAdapter<Order> {
    private final Context mContext;
    private final int resource;
    /**
     * Any value other than "driver" lets terminated orders show the bill button.
     */
    private final String profile;
    private final NotificationManager mNotifyManager;
    /**
     * The notification manager and builder come from the caller and are reused for every download,
     * so progress and result texts overwrite one another.
     */
    private final NotificationCompat.Builder mBuilder;
    private final String authLogin;
    private final String authToken;
    /**
     * This is the source list for filtering; the adapter's own items are a separate list that
     * filtering clears and refills.
     */
    private List<Order> allOrders;
    private Filter filter;
    /**
     * All downloads share one id, so a new download replaces the previous notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    private static class ViewHolder {
        public TextView date;
        public TextView departure;
        public TextView arrival;
        public TextView price;
        public TextView billButton;
    }

    public HistoryItemAdapter(Context context, int resource, List<Order> orders, String profile,
            NotificationManager notifyManager, NotificationCompat.Builder builder, String authLogin, String authToken) {
        // Passing a copy keeps allOrders intact when clear() empties the shown list during
        // filtering.
        super(context, resource, new ArrayList<Order>(orders));
        this.mContext = context;
        this.resource = resource;
        this.allOrders = orders;
        this.profile = profile;
        this.mNotifyManager = notifyManager;
        this.mBuilder = builder;
        this.authLogin = authLogin;
        this.authToken = authToken;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(resource, null);
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.history_date);
            holder.departure = (TextView) convertView.findViewById(R.id.history_departure);
            holder.arrival = (TextView) convertView.findViewById(R.id.history_arrival);
            holder.price = (TextView) convertView.findViewById(R.id.history_price);
            holder.billButton = (TextView) convertView.findViewById(R.id.history_bill_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Order order = getItem(position);
        holder.date.setText(formatDate(order));
        holder.departure.setText(formatAddress(order.start));
        holder.arrival.setText(formatAddress(order.finish));
        // The price is stored in hundredths, so 1250 is formatted as 12,50 € in French currency
        // style; zero or a negative price shows nothing.
        holder.price.setText(order.price > 0 ? NumberFormat.getCurrencyInstance(Locale.FRANCE).format(order.price * 0.01) : "");

        // Both branches set the visibility because rows are recycled: a row that showed a button
        // for an earlier order must hide it again.
        if (!"driver".equals(profile) && "terminated".equals(order.status)) {
            holder.billButton.setVisibility(View.VISIBLE);
            holder.billButton.setText(order.bill != null ? "Télécharger la facture" : "Demander une facture");
            holder.billButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order captured here is the row's order at bind time. If it has a bill
                    // link, the download starts; otherwise OrderFacturationActivity opens with the
                    // order and is_history set to true.
                    if (order.bill != null) {
                        new DownloadTask().execute(order);
                    } else {
                        Intent intent = new Intent(mContext, OrderFacturationActivity.class);
                        intent.putExtra("order", order);
                        intent.putExtra("is_history", true);
                        mContext.startActivity(intent);
                    }
                }
            });
        } else {
            holder.billButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void updateData(OrdersHistory ordersHistory) {
        allOrders = ordersHistory.orders;
        // Turning off auto-notify makes clear and addAll a single refresh at notifyDataSetChanged.
        // Any filter text currently in use is not reapplied.
        setNotifyOnChange(false);
        clear();
        addAll(allOrders);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // The filter is created lazily and kept, so every caller shares one Filter.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Order> matches = new ArrayList<Order>();
                    // A null constraint becomes an empty query, which every row contains, so all
                    // orders come back.
                    String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.FRANCE);
                    for (Order order : allOrders) {
                        // Searches the number, the formatted date and both formatted addresses,
                        // lowercased in the French locale the same way as the query.
                        String text = order.number + " " + formatDate(order) + " " + formatAddress(order.start) + " " + formatAddress(order.finish);
                        if (text.toLowerCase(Locale.FRANCE).contains(query)) {
                            matches.add(order);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and uses the same single-refresh pattern as
                    // updateData.
                    setNotifyOnChange(false);
                    clear();
                    addAll((List<Order>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    private static String formatDate(Order order) {
        if (order.createdAt == null) {
            return "";
        }
        // Parses the ISO timestamp and prints day/month/year, then the word à, then hours:minutes
        // in 24-hour form.
        return DateTimeFormat.forPattern("dd/MM/yyyy 'à' HH:mm")
                .print(ISODateTimeFormat.dateTimeParser().parseDateTime(order.createdAt));
    }

    private static String formatAddress(Marker marker) {
        if (marker == null || marker.location == null || marker.location.address == null) {
            return "";
        }
        Address address = marker.location.address;
        // The address is formatted as street, a comma, postal code and city. A missing marker,
        // location or address gives an empty string.
        return address.street + ", " + address.zipCode + " " + address.city;
    }

    /**
     * Downloads the order's bill with the session headers, the way BillListActivity does, then
     * opens it.
     */
    private class DownloadTask extends AsyncTask<Order, Void, File> {

        @Override
        protected File doInBackground(Order... params) {
            // Only the first order passed to execute is used.
            Order order = params[0];
            // Runs on the worker thread; progress starts at 0 on a scale of 100.
            mBuilder.setContentText("Téléchargement en cours...").setProgress(100, 0, false);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(order.bill.href).openConnection();
                c.setRequestMethod("GET");
                c.setRequestProperty("X-Auth-Login", authLogin);
                c.setRequestProperty("X-Auth-Token", authToken);
                c.setRequestProperty("Accept", "application/pdf");
                // The file goes to the Download folder of external storage; mkdirs does nothing
                // when the folder already exists.
                File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Download");
                folder.mkdirs();
                // The file is named from the bill number, so downloading the same bill again
                // overwrites it.
                File outputFile = new File(folder, "FACT_" + order.bill.number + ".pdf");
                // Both streams and the connection are closed on every path.
                try (InputStream is = c.getInputStream(); FileOutputStream fos = new FileOutputStream(outputFile)) {
                    // getContentLength is -1 when the server sends no length, and the bar then
                    // stays at 0.
                    int totalSize = c.getContentLength();
                    int downloadedSize = 0;
                    byte[] buffer = new byte[1024];
                    int bufferLength;
                    while ((bufferLength = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        // Shows the percentage of bytes received so far: 512 of 2048 gives 25.
                        mBuilder.setProgress(100, totalSize > 0 ? downloadedSize * 100 / totalSize : 0, false);
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                } finally {
                    c.disconnect();
                }
                // Reached only after the copy loop ends normally; an IOException anywhere above
                // leads to null instead.
                return outputFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(File outputFile) {
            if (outputFile == null) {
                // The download failed, as the notification now says.
                mBuilder.setContentText("Échec du téléchargement").setProgress(0, 0, false);
                mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                return;
            }
            // Runs on the UI thread after a successful download and builds a view intent for the
            // PDF.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(outputFile), "application/pdf");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);
            // The stack holds the parents declared for MainActivity, with the viewer on top.
            // UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
            // 0.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentText("Téléchargement terminé !").setProgress(100, 100, false);
            mBuilder.setContentIntent(resultPendingIntent);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
            // The viewer opens at once, and the notification's content intent can reopen it later.
            mContext.startActivity(intent);
        }
    }
}

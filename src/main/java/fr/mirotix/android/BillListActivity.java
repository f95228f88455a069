/*
 * Lists the user's bills and downloads the tapped bill as a PDF. The list is fetched once in
 * onCreate with the stored login and token, and the "no bill" layout is hidden only when at least
 * one bill comes back. A tap starts a DownloadTask. In the background it saves the file as
 * FACT_<number>.pdf in the Download folder of external storage and shows progress in a
 * notification. When done, the notification opens the PDF and the PDF viewer is also started at
 * once. Fetch errors go to WebServiceErrorHandler, and download errors change the notification to
 * a failure text.
 */
package fr.mirotix.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import fr.mirotix.android.domain.Bill;
import fr.mirotix.android.domain.Bills;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BillListActivity extends TitleActionBarActivity {
    private BillItemAdapter billItemAdapter;
    private RelativeLayout noBillLayout;
    private ListView mainListView;
    private String authLogin;
    private String authToken;
    private ProgressDialog loader;
    private Bill selectedBill;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Every download posts under this one id, so a new download replaces the notification of the
     * one before.
     */
    int id = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_list);

        noBillLayout = (RelativeLayout) findViewById(R.id.no_bill_layout);
        actionBarTitle.setText("MES FACTURES");
        mainListView = (ListView) findViewById(R.id.main_listview);

        billItemAdapter = new BillItemAdapter(this, getLayoutInflater());
        mainListView.setAdapter(billItemAdapter);

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // One builder is shared by all tasks. Each task sets its text and progress again when it
        // starts, so nothing left by a previous download shows.
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Facture Mirotix")
                .setContentText("Téléchargement en cours...")
                .setSmallIcon(R.drawable.logo_appli);

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);

        authLogin =  mSharedPreferences.getString("X-Auth-Login", "");
        authToken =  mSharedPreferences.getString("X-Auth-Token", "");
        loader = AnimUtils.setUpLoadingSpinner(this);
        loader.show();

        MirotixWebServices.getInstance().fetchBillHistory(authLogin, authToken, new Callback<Bills>() {
            @Override
            public void success(Bills bills, Response response) {
                loader.dismiss();

                // With a null answer or an empty list, the "no bill" layout stays visible over the
                // empty list.
                if (bills != null && bills.bills != null && ! bills.bills.isEmpty()){
                    noBillLayout.setVisibility(View.GONE);
                }
                // An empty answer body gives no Bills at all, which the list shows as empty.
                billItemAdapter.updateData(bills != null ? bills : new Bills());
            }

            @Override
            public void failure(RetrofitError error) {
                loader.dismiss();
                WebServiceErrorHandler.handleFailure(error, BillListActivity.this, getLayoutInflater());
            }
        });

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedBill = (Bill) billItemAdapter.getItem(position);
                // The task takes selectedBill when it is created, so a later tap cannot change it.
                new DownloadTask().execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog if the activity is destroyed while the request is still waiting.
        if (loader != null){
            loader.dismiss();
        }
        super.onDestroy();
    }

    class DownloadTask extends AsyncTask<Void, Void, Void>{
        private final Bill bill = selectedBill;

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection c = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try {

                mBuilder.setContentText("Téléchargement en cours...").setProgress(100, 0, false);
                mNotifyManager.notify(id, mBuilder.build());

                // The bill's href is used as a full URL and gets the same login and token headers
                // as the web service calls.
                URL u = new URL(bill.href);
                c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setRequestProperty("X-Auth-Login", authLogin);
                c.setRequestProperty("X-Auth-Token", authToken);
                c.setRequestProperty("Accept", "application/pdf");
                c.setDoOutput(false);
                c.connect();
                // The file name depends only on the bill number, so downloading the same bill
                // again overwrites the earlier file.
                String PATH = Environment.getExternalStorageDirectory().getPath() + "/Download";
                File file = new File(PATH);
                File outputFile = new File(file, "FACT_" + bill.number + ".pdf");
                // If the Download directory does not exist, this throws FileNotFoundException and
                // the task ends in the failure notification.
                fos = new FileOutputStream(outputFile);

                is = c.getInputStream();

                // getContentLength returns -1 when the server sends no length, which the progress
                // line below handles.
                int totalSize = c.getContentLength();
                int downloadedSize = 0;

                byte[] buffer = new byte[1024];
                int bufferLength;				//used to store a temporary size of the buffer

                // read returns -1 at the end of the stream, which ends the loop.
                while ((bufferLength = is.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    // content length is unknown (-1) or 0 for some responses
                    int progress = totalSize > 0 ? downloadedSize * 100 / totalSize : 0;
                    // With a totalSize of 2048, progress after 512 bytes is 512 * 100 / 2048 = 25.
                    // Multiplying before dividing keeps integer division from rounding every
                    // partial value down to 0.
                    mBuilder.setProgress(100, progress, false);
                    mNotifyManager.notify(id, mBuilder.build());
                }
                // The stream is closed before the viewer intent is built, so the whole file is on
                // disk when it is opened.
                fos.close();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(outputFile), "application/pdf");

                // The stack builder object will contain an artificial back stack for the
                // started Activity.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(BillListActivity.this);
                // Adds the back stack for the Intent (but not the Intent itself)
                stackBuilder.addParentStack(MainActivity.class);
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(intent);
                // With request code 0 and FLAG_UPDATE_CURRENT, the pending intent of a later
                // download replaces the earlier one's data.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentText("Téléchargement terminé !").setProgress(100, 100, false);
                mBuilder.setContentIntent(resultPendingIntent);
                mNotifyManager.notify(id, mBuilder.build());

                // The PDF opens right away as well as from the notification.
                BillListActivity.this.startActivity(intent);
                // Returning here still runs the finally block, which closes the streams and the
                // connection.
                return null;

            } catch (MalformedURLException e) {
                // On any of these errors the notification tells that the download failed and
                // nothing is opened.
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // On success fos was already closed above, and closing it again has no effect.
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (c != null) c.disconnect();
            }
            // Only reached after one of the caught exceptions, since a successful download returns
            // inside the try. Progress (0, 0) removes the bar.
            mBuilder.setContentText("Échec du téléchargement").setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
            return null;
        }
    }
}

/*
 * Shows a spinner, fetches the settings from the web service and loads their about url into the
 * WebView. onDestroy dismisses the spinner in case the activity goes away while the request is
 * still running.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.mirotix.android.domain.Settings;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows the terms of use: the about url of the settings, which need no session.
 */
public class CguWebviewActivity extends TitleActionBarActivity {

    private ProgressDialog loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cgu_webview);
        actionBarTitle.setText("CONDITIONS GÉNÉRALES");

        final WebView webView = (WebView) findViewById(R.id.cgu_webview);
        // With a WebViewClient set, links followed inside the page load in this WebView instead of
        // being handed to a browser.
        webView.setWebViewClient(new WebViewClient());

        loader = AnimUtils.setUpLoadingSpinner(this);
        // The spinner is shown before the request starts and dismissed in both callbacks, so it
        // closes whichever way the answer comes back.
        loader.show();
        MirotixWebServices.getInstance().getSettings(new Callback<Settings>() {
            @Override
            public void success(Settings settings, Response response) {
                loader.dismiss();
                webView.loadUrl(settings.about.url);
            }

            @Override
            public void failure(RetrofitError error) {
                loader.dismiss();
                WebServiceErrorHandler.handleFailure(error, CguWebviewActivity.this, getLayoutInflater());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing when its activity is destroyed avoids leaking
        // its window.
        if (loader != null) {
            loader.dismiss();
        }
        super.onDestroy();
    }
}

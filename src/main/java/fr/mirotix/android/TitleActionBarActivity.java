package fr.mirotix.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/**
 * Base activity for screens with a title in the action bar and no drawer. actionBarTitle is set
 * once super.onCreate returns, so subclasses may use it before their own setContentView.
 */
public class TitleActionBarActivity extends ActionBarActivity {

    protected TextView actionBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_custom_title);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
    }
}

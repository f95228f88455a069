/*
 * Shows the news list for the stored X-Auth-Profile and opens the detail screen for a tapped item.
 * A blocking spinner covers the single fetch made in onCreate. On success the adapter receives the
 * list; on failure WebServiceErrorHandler handles it and the list stays empty.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.mirotix.android.domain.News;
import fr.mirotix.android.domain.NewsList;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.NewsItemAdapter;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewsListActivity extends LeftDrawerTitleActionBarActivity {

	private ListView mainListView;
	private NewsItemAdapter newsItemAdapter;
	
	private ProgressDialog loader;
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        
        // actionBarTitle is inherited from the superclass, so it is only usable after
        // super.onCreate has run.
        actionBarTitle.setText("ACTUALITÉS");

        mainListView = (ListView) findViewById(R.id.main_listview);
        newsItemAdapter = new NewsItemAdapter(this, getLayoutInflater());
        mainListView.setAdapter(newsItemAdapter);
        // An empty profile is sent as is when none has been stored, for example before any login.
        String authProfile = getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE).getString("X-Auth-Profile", "");
        loader = AnimUtils.setUpLoadingSpinner(this);
        loader.show();
        MirotixWebServices.getInstance().fetchNews(authProfile, new Callback<NewsList>() {

			@Override
			public void success(NewsList newsList, Response response) {
				loader.dismiss();
				// The adapter is filled only here; rotation or re-creation repeats the fetch.
				newsItemAdapter.updateData(newsList);
			}

			@Override
			public void failure(RetrofitError error) {
				loader.dismiss();
				WebServiceErrorHandler.handleFailure(error, NewsListActivity.this, getLayoutInflater());
			}
		});

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the data last given to updateData, and each item must be a
                // News for this cast.
                News news = (News) newsItemAdapter.getItem(position);
                Intent detailIntent = new Intent(NewsListActivity.this, NewsDetailActivity.class);
            	// The News object travels as an intent extra, so NewsDetailActivity gets its own
            	// deserialized copy.
            	detailIntent.putExtra("news", news);
                startActivity(detailIntent);
            }
        });
    }

}

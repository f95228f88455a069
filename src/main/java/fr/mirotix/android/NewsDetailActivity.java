/*
 * Fills the title, subtitle, content and detail illustration from the News item carried by the
 * launching intent.
 */
package fr.mirotix.android;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.mirotix.android.domain.News;

/**
 * Shows one news item, passed as the Serializable extra "news".
 */
public class NewsDetailActivity extends TitleActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        actionBarTitle.setText("ACTUALITÉS");

        // Every line below dereferences this, so the launching intent must carry a News under the
        // key "news".
        News news = (News) getIntent().getSerializableExtra("news");

        ((TextView) findViewById(R.id.news_title)).setText(news.title);
        ((TextView) findViewById(R.id.news_subtitle)).setText(news.subtitle);
        ((TextView) findViewById(R.id.news_content)).setText(news.content);
        // Uses the detail illustration, while the list rows in NewsItemAdapter load
        // illustrationList.
        Picasso.with(this).load(news.illustrationDetail).into((ImageView) findViewById(R.id.news_image));
    }
}

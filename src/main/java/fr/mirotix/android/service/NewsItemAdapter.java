/*
 * Holds the latest NewsList passed to updateData and binds each News to a recycled news_item row.
 * Each row gets the list illustration loaded by Picasso, the title and the subtitle.
 */
package fr.mirotix.android.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.mirotix.android.R;
import fr.mirotix.android.domain.News;
import fr.mirotix.android.domain.NewsList;

/**
 * News rows: list illustration, title and subtitle. It shows no rows until updateData is called.
 */
public class NewsItemAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private NewsList newsList;

    /**
     * Caches the three row views in the row tag.
     */
    private static class ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView subtitle;
    }

    public NewsItemAdapter(Context context, LayoutInflater layoutInflater) {
        mContext = context;
        mInflater = layoutInflater;
        newsList = new NewsList();
    }

    @Override
    public int getCount() {
        // A null news list counts as zero rows, so the adapter can be bound before any data
        // arrives.
        return newsList.news != null ? newsList.news.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return newsList.news.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so it does not follow an item across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Only a new row is inflated and given its holder; a recycled row reuses it.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.news_item, null);

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.news_image);
            viewHolder.title = (TextView) convertView.findViewById(R.id.news_title);
            viewHolder.subtitle = (TextView) convertView.findViewById(R.id.news_subtitle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        News news = (News) getItem(position);
        // Rows use the list illustration, while NewsDetailActivity uses the detail illustration.
        // Picasso drops any earlier pending load into the same recycled ImageView.
        Picasso.with(mContext).load(news.illustrationList).into(viewHolder.image);
        viewHolder.title.setText(news.title);
        viewHolder.subtitle.setText(news.subtitle);

        return convertView;
    }

    public void updateData(NewsList newsList) {
        this.newsList = newsList;
        // Swaps the reference and redraws every row.
        this.notifyDataSetChanged();
    }
}

/*
 * Feeds a list view with referees, one row each showing the full name and a status text. A row is
 * inflated only when the list view hands none back, and its two TextViews are cached in a
 * ViewHolder kept in the row's tag. updateData swaps the list and makes the list view redraw.
 */
package fr.mirotix.android.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.mirotix.android.R;
import fr.mirotix.android.domain.Referee;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's referees: name and whether the invitation was accepted. A null list shows no rows.
 */
public class RefereeItemAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Referee> referees;

    /**
     * Holds a row's two TextViews so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public TextView name;
        public TextView status;
    }

    public RefereeItemAdapter(Context context, LayoutInflater layoutInflater) {
        mInflater = layoutInflater;
        referees = new ArrayList<Referee>();
    }

    @Override
    public int getCount() {
        return referees != null ? referees.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return referees.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when updateData brings a new list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.referee_item, null);

            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.referee_name);
            viewHolder.status = (TextView) convertView.findViewById(R.id.referee_status);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Referee referee = (Referee) getItem(position);
        viewHolder.name.setText(referee.firstName + " " + referee.lastName);
        // Any non-null activatedAt marks the referee as registered; otherwise the invitation shows
        // as pending.
        viewHolder.status.setText(referee.activatedAt != null ? "Inscrit" : "Invitation en attente");

        return convertView;
    }

    public void updateData(List<Referee> referees) {
        // The list is kept by reference, and notifyDataSetChanged makes the list view call
        // getCount and getView again.
        this.referees = referees;
        this.notifyDataSetChanged();
    }
}

/*
 * Feeds a list view with nearby markers. updateData keeps only available markers, stores them with
 * the user's location and notifies the view; getView then draws each row with an icon, two text
 * lines and the distance from that location. A section header is shown on the first row and on
 * every row whose type differs from the row before, so rows need to arrive grouped by type for
 * each section to get a single header; the adapter does not sort them.
 */
package fr.mirotix.android.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import fr.mirotix.android.R;
import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.Surroundings;

import java.util.ArrayList;

public class SurroundingsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private Surroundings surroundings;
    private LatLng currentLocation;
    /**
     * Cleared to null by every updateData call.
     */
    public Marker closestDriver;
    public Marker closestPoi;
    public Marker closestFavorite;

    public SurroundingsAdapter(Context context, LayoutInflater inflater) {
        super();
        mContext = context;
        mInflater = inflater;
        // Starts with an empty Surroundings whose markers are null, so getCount reports zero
        // before the first updateData.
        surroundings = new Surroundings();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, which keeps getView from running before data arrives.
        return (surroundings.markers != null ? surroundings.markers.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // Expects a position below getCount; no bounds check is done here.
        return surroundings.markers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they shift whenever updateData replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // Inflates without a parent; the holder stored as the tag lets recycled rows skip the
            // findViewById lookups.
            convertView = mInflater.inflate(R.layout.surrounding_item, null);

            // Creates a ViewHolder and store references to the children views
            holder = new ViewHolder();
            holder.markerPicto = (ImageView) convertView.findViewById(R.id.marker_picto);
            holder.markerFirstLine = (TextView) convertView.findViewById(R.id.marker_first_line);
            holder.markerSecondLine = (TextView) convertView.findViewById(R.id.marker_second_line);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.typeTitle = (TextView) convertView.findViewById(R.id.type_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Marker m = (Marker) getItem(position);

        // Display title
        if (position == 0) {
            // The first row always carries a header chosen from its own type; any type other than
            // driver or poi gets the favorites header.
            holder.typeTitle.setVisibility(View.VISIBLE);
            if ("driver".equals(m.type)) {
                holder.typeTitle.setText("MIROTIX AUTOUR DE VOUS");
            } else if ("poi".equals(m.type)) {
                holder.typeTitle.setText("LIEUX AUTOUR DE VOUS");
            } else {
                holder.typeTitle.setText("FAVORIS AUTOUR DE VOUS");
            }
        } else {
            // Compares with the previous row's type, which must be non-null; for types driver,
            // driver, poi the headers appear on rows 0 and 2 only.
            Marker prevMarker = (Marker) getItem(position - 1);
            if (!prevMarker.type.equals(m.type)) {
                holder.typeTitle.setVisibility(View.VISIBLE);
                if ("driver".equals(m.type)) {
                    holder.typeTitle.setText("MIROTIX AUTOUR DE VOUS");
                } else if ("poi".equals(m.type)) {
                    holder.typeTitle.setText("LIEUX AUTOUR DE VOUS");
                } else {
                    holder.typeTitle.setText("FAVORIS AUTOUR DE VOUS");
                }
            } else {
                // Hiding is needed because a recycled row may still show the header from its
                // earlier use.
                holder.typeTitle.setVisibility(View.GONE);
            }
        }

        // Display picto
        if ("driver".equals(m.type)) {
            // Driver rows use a bundled pin image, while every other type loads the marker's own
            // icon through Picasso.
            Picasso.with(mContext).load(R.drawable.pin_mirotix_autour).into(holder.markerPicto);
        } else {
            Picasso.with(mContext).load(m.icon).into(holder.markerPicto);
        }

        holder.markerFirstLine.setText(m.title);
        holder.markerSecondLine.setText(m.subtitle);
        // Distance is recomputed on each bind from the location stored by updateData to the
        // marker's position, then formatted for display by MapUtils.
        holder.distance.setText(MapUtils.displayDistance(MapUtils.distance(currentLocation, new LatLng(m.location.position.latitude, m.location.position.longitude))));

        return convertView;
    }

    private static class ViewHolder {
        public TextView typeTitle;
        public ImageView markerPicto;
        public TextView markerFirstLine;
        public TextView markerSecondLine;
        public TextView distance;
    }

    /**
     * Builds a fresh list so the caller's Surroundings is left unchanged; its markers list must be
     * non-null, as the loop iterates it directly.
     */
    public void updateData(Surroundings surroundings, LatLng currentLocation) {
        Surroundings s = new Surroundings();
        s.markers = new ArrayList<Marker>();

        closestDriver = null;
        closestPoi = null;
        closestFavorite = null;

        // Keep only the available markers
        for (Marker m : surroundings.markers) {
            if (m.available) {
                s.markers.add(m);
            }
        }
        // The filtered list and location are swapped in together before notifyDataSetChanged makes
        // the view rebind rows against them.
        this.surroundings = s;
        this.currentLocation = currentLocation;
        notifyDataSetChanged();
    }
}

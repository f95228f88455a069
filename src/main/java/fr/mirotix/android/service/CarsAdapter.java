/*
 * Backs the car list with a Cars holder whose list updateData replaces wholesale. getView inflates
 * car_item rows once and reuses them through a ViewHolder kept in the row's tag.
 */
package fr.mirotix.android.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.mirotix.android.R;
import fr.mirotix.android.domain.Car;
import fr.mirotix.android.domain.Cars;

/**
 * The driver's cars in the choose-car popup: title and licence plate. It shows no rows until
 * updateData is called.
 */
public class CarsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Cars cars;

    /**
     * Caches the row's two TextViews in the row tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView title;
        public TextView licencePlate;
    }

    public CarsAdapter(Context context, LayoutInflater layoutInflater) {
        mInflater = layoutInflater;
        cars = new Cars();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be bound before any data arrives.
        return cars.cars != null ? cars.cars.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return cars.cars.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a car across updateData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Only a fresh row is inflated and tagged; a recycled row already carries its holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.car_item, null);

            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.car_title);
            viewHolder.licencePlate = (TextView) convertView.findViewById(R.id.car_licence_plate);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Car car = (Car) getItem(position);
        viewHolder.title.setText(car.title);
        viewHolder.licencePlate.setText(car.licencePlate);

        return convertView;
    }

    public void updateData(Cars cars) {
        this.cars = cars;
        // Replaces the reference rather than copying the list, then tells the list view to redraw
        // every row.
        this.notifyDataSetChanged();
    }
}

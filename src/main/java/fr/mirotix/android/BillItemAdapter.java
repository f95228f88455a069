/*
 * Feeds a Bills list to a ListView, one row per bill showing "FACT. " with the bill number and its
 * price as French euros. The adapter starts with an empty Bills; updateData swaps in new data and
 * tells the list to redraw. Rows reuse recycled views and find their text views again through a
 * ViewHolder kept in the view's tag.
 */
package fr.mirotix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.mirotix.android.domain.Bill;
import fr.mirotix.android.domain.Bills;

import java.text.NumberFormat;
import java.util.Locale;

public class BillItemAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private Bills bills;

    /**
     * Kept in each row's tag, so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        public TextView billNumber;
        public TextView billPrice;
    }

    public BillItemAdapter(Context context, LayoutInflater layoutInflater) {
        mContext = context;
        mInflater = layoutInflater;
        bills = new Bills();
    }

    @Override
    public int getCount() {
        // A Bills whose list is null counts as zero rows, so getItem and getView are never called
        // for it.
        return bills.bills != null ? bills.bills.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return bills.bills.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // A new row is inflated only when the list has no recycled view to give.
            convertView = mInflater.inflate(R.layout.bill_item, null);

            viewHolder = new ViewHolder();
            viewHolder.billNumber = (TextView) convertView.findViewById(R.id.bill_number);
            viewHolder.billPrice = (TextView) convertView.findViewById(R.id.bill_price);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Bill bill = (Bill)getItem(position);
        viewHolder.billNumber.setText("FACT. " + bill.number);
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
        // The price is taken as hundredths of a euro: a price of 1250 becomes 12.5, which the
        // French currency format prints as "12,50 €".
        viewHolder.billPrice.setText(format.format(bill.price * 0.01));

        return convertView;
    }

    /**
     * The given Bills must not be null, because getCount reads its list on the next redraw.
     */
    public void updateData(Bills bills){
        this.bills = bills;
        this.notifyDataSetChanged();
    }
}

/*
 * Holds the latest MessageList given to updateData and binds each message to a recycled
 * message_item row. Each row gets the avatar through Picasso, the name, the formatted date, the
 * content and a background picked by the author flag.
 */
package fr.mirotix.android.service;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.mirotix.android.R;
import fr.mirotix.android.domain.Message;
import fr.mirotix.android.domain.MessageList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Chat messages, oldest first. The reader's own messages (author true) get a tinted row. It shows
 * no rows until updateData is called.
 */
public class MessageItemAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private MessageList messageList;

    /**
     * Keeps the row's four views in its tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView date;
        public TextView content;
    }

    public MessageItemAdapter(Context context, LayoutInflater layoutInflater) {
        mContext = context;
        mInflater = layoutInflater;
        messageList = new MessageList();
    }

    @Override
    public int getCount() {
        // A null messages list counts as zero rows.
        return messageList.messages != null ? messageList.messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return messageList.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Only new rows are inflated and tagged; recycled ones reuse their holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.message_item, null);

            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.message_avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.message_name);
            viewHolder.date = (TextView) convertView.findViewById(R.id.message_date);
            viewHolder.content = (TextView) convertView.findViewById(R.id.message_content);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Message message = (Message) getItem(position);
        // Picasso cancels any earlier load into the same ImageView, so a recycled row does not end
        // up showing the previous message's avatar.
        Picasso.with(mContext).load(message.avatar).into(viewHolder.avatar);
        viewHolder.name.setText(message.name);
        // Parses the ISO timestamp and shows day/month/year hours:minutes; a null date shows an
        // empty string.
        viewHolder.date.setText(message.createdAt != null
                ? DateTimeFormat.forPattern("dd/MM/yyyy HH:mm").print(ISODateTimeFormat.dateTimeParser().parseDateTime(message.createdAt))
                : "");
        viewHolder.content.setText(message.content);
        // The background is set on every bind, in both cases, so a recycled row never keeps the
        // colour of the message it showed before.
        convertView.setBackgroundColor(message.author ? Color.rgb(0xE3, 0xF2, 0xE6) : Color.WHITE);

        return convertView;
    }

    public void updateData(MessageList messageList) {
        // Replaces the reference rather than copying the list, then redraws all rows.
        this.messageList = messageList;
        this.notifyDataSetChanged();
    }
}

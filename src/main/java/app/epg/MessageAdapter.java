/*
 * Shows the message loader's messages as a list and keeps the host's message count in step with
 * it. The constructor and refresh both take the loader's current list reference and push its size
 * to the host; refresh also redraws the rows.
 */
package app.epg;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.teltania.iptv.R;
import app.player.VideoFragment;
import app.epg.model2.ScheduleEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MessageAdapter extends BaseAdapter {

    public final VideoFragment host;

    public final Handler handler = new Handler();

    public List<ScheduleEntry> messages;

    public MessageAdapter(VideoFragment host) {
        this.host = host;
        messages = host.host.getMessageLoader().messages;
        this.host.showMessagesCount(messages.size());
    }

    public void refresh() {
        messages = host.host.getMessageLoader().messages;
        host.showMessagesCount(messages.size());
        notifyDataSetChanged();
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        // Positions past the end give null instead of throwing.
        return position < messages.size() ? messages.get(position) : null;
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Weekday, day, the quoted literal de, month and time, all in the default locale.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d 'de' MMMM, HH:mm:ss", Locale.getDefault());

    public View getView(int position, View convertView, ViewGroup parent) {
        ScheduleEntry msg = messages.get(position);
        if (convertView == null) {
            convertView = host.getLayoutInflater().inflate(R.layout.item_message, parent, false);
        }
        convertView.setTag(msg);
        ImageView newIcon = convertView.findViewById(R.id.messageIcon);
        TextView titleView = convertView.findViewById(R.id.messageTitle);
        TextView sentView = convertView.findViewById(R.id.messageSent);
        String dateStr = dateFormat.format(new Date(msg.sent));
        // Only the first character is uppercased, so a weekday name that the locale writes in
        // lowercase starts with a capital.
        dateStr = dateStr.substring(0, 1).toUpperCase() + dateStr.substring(1);
        titleView.setText(msg.title);
        sentView.setText(dateStr);
        // The new-message icon shows only while read is 0 or less.
        newIcon.setVisibility(msg.read > 0 ? View.GONE : View.VISIBLE);
        return convertView;
    }
}

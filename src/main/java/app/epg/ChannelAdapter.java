/*
 * Shows a vertical list of channel logos used to filter the recording grid, with one extra leading
 * entry that stands for all channels. Position 0 binds a null channel and a generic icon, and
 * every later position maps to the channel one index earlier in the loader's list. Clicking an
 * item hands its channel, null for the first entry, to the host's updateRecordingListHeader, and
 * D-pad right hides the list. Each holder reaches the adapter only through a weak reference.
 */
package app.epg;

import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.teltania.iptv.R;
import app.player.VideoFragment;
import app.epg.model2.Program;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lista vertical de canais para filtrar as gravações; a primeira posição mostra todos.
 */
public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public final VideoFragment host;
	/**
	 * The channel loader's own list, not a copy, so the item count follows its size plus one.
	 */
	public final List<Program> channels;

	/**
	 * Cada item do carrossel vertical.
	 */
	public static class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnKeyListener {

		public final WeakReference<ChannelAdapter> adapter;
		/**
		 * Set on every bind, so that onKey can tell when this holder is the last item.
		 */
		public int position;
		public final WeakReference<ImageView> logo;
		/**
		 * Null for the all-channels entry at position 0.
		 */
		public Program channel;

		public ChannelHolder(ChannelAdapter adapter, final View itemView) {
			super(itemView);
			this.adapter = new WeakReference<>(adapter);
			logo = new WeakReference<>(itemView.findViewById(R.id.channelLogo));
			itemView.setOnClickListener(this);
			itemView.setOnKeyListener(this);
		}

		@Override
		public void onClick(View view) {
			adapter.get().host.updateRecordingListHeader(channel);
		}

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// With 10 channels there are 11 items, so the last one sits at position 10. A down
			// press there is consumed so that focus stays in the list. This check ignores the
			// action, so both the press and the release are eaten.
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && position == adapter.get().channels.size()) {
				return true;
			}
			// Only the first key-down counts, so holding right does not fire the hide repeatedly.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
					adapter.get().host.hideRecordingChannelList();
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Construtor.
	 */
	public ChannelAdapter(VideoFragment host) {
		this.host = host;
		this.channels = host.host.getChannelLoader().channelList;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recording_channel, parent, false);
		return new ChannelHolder(this, view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final ChannelHolder channelHolder = (ChannelHolder)holder;
		channelHolder.position = position;
		// Clearing the channel here stops a reused holder from keeping the channel it showed
		// before.
		if (position == 0) {
			channelHolder.channel = null;
			channelHolder.logo.get().setImageBitmap(BitmapFactory.decodeResource(host.getResources(), R.drawable.icon_channel));
		} else {
			// Shifts by one because position 0 is taken by the all-channels entry.
			channelHolder.channel = channels.get(position - 1);
			channelHolder.logo.get().setImageURI(host.host.getChannelLoader().getLogoUri(channelHolder.channel));
		}
	}

	@Override
	public int getItemCount() {
		return channels.size() + 1;
	}
}

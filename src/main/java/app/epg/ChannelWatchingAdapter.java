/*
 * Shows the recently watched channels as a list of logos and switches playback to the channel that
 * is tapped. The adapter takes its first list from the channel loader and registers itself as a
 * loader listener. Later recent-list changes swap in the new list on the handler's thread and
 * redraw the whole list. Each holder keeps the channel it was last bound to, so a click can hide
 * the button pane and hand that channel to the player controller.
 */
package app.epg;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.teltania.iptv.R;
import app.player.VideoFragment;
import app.channel.ChannelLoader;
import app.epg.model2.Channel;
import app.epg.model2.Program;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChannelWatchingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ChannelLoader.ChannelListener {

    /**
     * The handler is bound to the looper of the thread that builds the adapter, so listener
     * callbacks are replayed on that thread before the list is touched.
     */
    public final Handler handler = new Handler();
    public final VideoFragment host;

    public List<Program> channels;

    public ChannelWatchingAdapter(VideoFragment host) {
        this.host = host;
        // The adapter keeps the loader's list object itself rather than a copy, and reads it
        // directly for item count and binding.
        this.channels = host.host.getChannelLoader().getRecentChannels();
        host.host.getChannelLoader().addListener(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelWatchingHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_watching, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChannelWatchingHolder channelHolder = (ChannelWatchingHolder) holder;
        // The channel is stored on the holder here because onClick reads it later; a recycled
        // holder always plays whatever was bound to it last.
        channelHolder.channel = channels.get(position);
        channelHolder.logoRef.get().setImageURI(host.host.getChannelLoader().getLogoUri(channelHolder.channel));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onChannelsLoaded(List<Program> channels, List<Program> radioChannels, List<Channel> groups) {
        // nothing
    }

    @Override
    public void onChannelUpdated(Program channel) {
        // nothing
    }

    @Override
    public void onRecentChanged(List<Program> recentChannels) {
        handler.post(() -> {
            // The whole list reference is replaced and then fully redrawn, so no item-level change
            // tracking is needed.
            this.channels = recentChannels;
            notifyDataSetChanged();
        });
    }

    public static class ChannelWatchingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The holder refers to its adapter and logo view only through weak references.
         */
        public final WeakReference<ChannelWatchingAdapter> adapterRef;
        public final WeakReference<ImageView> logoRef;

        public Program channel;

        public ChannelWatchingHolder(ChannelWatchingAdapter adapter, View view) {
            super(view);
            adapterRef = new WeakReference<>(adapter);
            logoRef = new WeakReference<>(view.findViewById(R.id.channelWatchingLogo));
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The button pane is hidden before the current item changes.
            adapterRef.get().host.hideButtonsPane();
            adapterRef.get().host.playerController.setCurrentItem(channel);
        }
    }
}

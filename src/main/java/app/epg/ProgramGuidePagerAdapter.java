/*
 * Runs a channel pager that wraps around: with n channels it reports n + 2 pages, where the extra
 * first page shows the last channel and the extra last page shows the first. Each page shows a
 * channel's number, name, genre and logo, plus its current and next programme with times,
 * age-rating icon and progress. The channel loader pushes new lists through the handler, and the
 * overridden notifyDataSetChanged raises a flag so that getItemPosition rebinds pages that survive
 * the change. Pages are identified by the channel they hold, so a channel that drops out of the
 * list gets its page removed.
 */
package app.epg;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import br.com.teltania.iptv.R;
import app.player.VideoFragment;
import app.channel.ChannelLoader;
import app.epg.model2.Channel;
import app.epg.model2.Program;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ProgramGuidePagerAdapter extends PagerAdapter implements ChannelLoader.ChannelListener {

    /**
     * Times are shown as 24-hour hours and minutes in the device locale, for example a start of
     * 21:30 and an end of 22:15.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public final Handler handler = new Handler();
    public final Context context;
    public final VideoFragment host;

    public List<Program> channels = new ArrayList<>();
    /**
     * This is true only for the duration of notifyDataSetChanged, and getItemPosition reads it to
     * decide whether to rebind.
     */
    public boolean updating = false;

    public ProgramGuidePagerAdapter(VideoFragment host) {
        context = host.getContext();
        this.host = host;
        host.host.getChannelLoader().addListener(this);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // the first and last pages wrap around to the last and first channel
        int index;
        // With 3 channels the pages are 0 to 4: page 0 maps to index 2, page 4 maps to index 0,
        // and page 2 maps to index 1.
        if (position == 0) {
            index = channels.size() - 1;
        } else if (position == channels.size() + 1) {
            index = 0;
        } else {
            index = position - 1;
        }

        // With no channels, a bare Object is returned and no view is added to the container.
        if (channels.size() == 0 || channels.size() < index) {
            return new Object();
        }

        Program channel = channels.get(index);
        View viewItem = host.getLayoutInflater().inflate(R.layout.item_channel, container, false);
        bindPage(viewItem, channel);
        container.addView(viewItem);
        // The holder, not the view, is the page key, and isViewFromObject matches it back to its
        // view.
        return new ChannelPageHolder(viewItem, channel);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ChannelPageHolder pageHolder = (ChannelPageHolder) object;
        container.removeView(pageHolder.view);
    }

    @Override
    public int getItemPosition(Object object) {
        ChannelPageHolder pageHolder = (ChannelPageHolder) object;
        // Pages are looked up by the channel they hold, using the list's indexOf, so the page
        // follows its channel when the order changes.
        int index = channels.indexOf(pageHolder.channel);
        if (index >= 0) {
            if (updating) {
                bindPage(pageHolder.view, pageHolder.channel);
            }
            // The interior position is reported, so a wrap page holding the same channel also
            // reports that channel's interior position.
            return index + 1;
        } else {
            // A channel that is no longer in the list makes the pager remove its page.
            return POSITION_NONE;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((ChannelPageHolder) object).view == view;
    }

    @Override
    public int getCount() {
        // The two extra wrap pages exist only when there is at least one channel; an empty list
        // gives zero pages.
        return channels.size() > 0 ? channels.size() + 2 : 0;
    }

    /**
     * Fills the current-programme section, then the next-programme section, then the channel
     * header. A missing programme blanks its section and removes its click listener, so a reused
     * view shows no stale data.
     */
    public final void bindPage(View viewItem, Program channel) {
        ConstraintLayout programContainer = viewItem.findViewById(R.id.programContainer);
        TextView channelNumber = viewItem.findViewById(R.id.channelNumber);
        TextView channelName = viewItem.findViewById(R.id.channelName);
        TextView channelGenre = viewItem.findViewById(R.id.channelGenre);
        ImageView programAge = viewItem.findViewById(R.id.programAge);
        TextView programTitle = viewItem.findViewById(R.id.programTitle);
        TextView programTimeStart = viewItem.findViewById(R.id.progressStart);
        TextView programTimeEnd = viewItem.findViewById(R.id.progressEnd);
        ProgressBar seekBar = viewItem.findViewById(R.id.seekBar);

        int progressPercent = 0;
        app.epg.model.Program program = channel.currentProgram();
        if (program != null) {
            // Tapping a programme section opens the synopsis for that programme.
            programContainer.setOnClickListener(v -> host.synopsisPresenter.show(program));
            programAge.setBackground(null);
            // The drawable is found by name, "icon_rating_" plus the lowercased age rating label.
            // getIdentifier returns 0 when no drawable has that name.
            programAge.setImageResource(context.getResources().getIdentifier("icon_rating_" + program.ageRatingLabel.toLowerCase(), "drawable", context.getPackageName()));
            // When parental control does not allow the programme, a restricted placeholder is
            // shown instead of its title.
            programTitle.setText(host.host.parentalControl().isAllowed(program) ? program.title : host.getString(R.string.program_restricted));
            programTimeStart.setText(timeFormat.format(new Date(program.startTime)));
            programTimeEnd.setText(timeFormat.format(new Date(program.endTime)));
            // The progress bar stays at 0 when there is no current programme.
            progressPercent = program.getProgressPercent();
        } else {
            programContainer.setOnClickListener(null);
            programAge.setBackgroundResource(R.drawable.age_empty);
            programAge.setImageBitmap(null);
            programTitle.setText(R.string.program_unavailable);
            programTimeStart.setText(R.string.empty_time);
            programTimeEnd.setText(R.string.empty_time);
        }
        seekBar.setProgress(progressPercent);

        ConstraintLayout nextProgramContainer = viewItem.findViewById(R.id.nextProgramContainer);
        ImageView nextProgramAge = viewItem.findViewById(R.id.nextProgramAge);
        TextView nextProgramTitle = viewItem.findViewById(R.id.nextProgramTitle);
        TextView nextTimeStart = viewItem.findViewById(R.id.nextProgressStart);
        TextView nextTimeEnd = viewItem.findViewById(R.id.nextProgressEnd);

        app.epg.model.Program nextProgram = channel.getNextNode();
        if (nextProgram != null) {
            nextProgramContainer.setOnClickListener(v -> host.synopsisPresenter.show(nextProgram));
            nextProgramAge.setBackground(null);
            nextProgramAge.setImageResource(context.getResources().getIdentifier("icon_rating_" + nextProgram.ageRatingLabel.toLowerCase(), "drawable", context.getPackageName()));
            nextProgramTitle.setText(host.host.parentalControl().isAllowed(nextProgram) ? nextProgram.title : host.getString(R.string.program_restricted));
            nextTimeStart.setText(timeFormat.format(new Date(nextProgram.startTime)));
            nextTimeEnd.setText(timeFormat.format(new Date(nextProgram.endTime)));
        } else {
            nextProgramContainer.setOnClickListener(null);
            nextProgramAge.setBackgroundResource(R.drawable.age_empty);
            nextProgramAge.setImageBitmap(null);
            nextProgramTitle.setText(host.getString(R.string.program_unavailable));
            nextTimeStart.setText(host.getString(R.string.empty_time));
            nextTimeEnd.setText(host.getString(R.string.empty_time));
        }

        ImageView channelLogo = viewItem.findViewById(R.id.channelLogo);
        // Tapping the logo plays this page's channel directly, while tapping the programme areas
        // only opens a synopsis.
        channelLogo.setOnClickListener(v -> host.playerController.setCurrentItem(channel));
        channelNumber.setText(channel.number);
        channelName.setText(channel.name);
        channelGenre.setText(host.translateLabel(channel.genre));
        channelLogo.setImageURI(host.host.getChannelLoader().getLogoUri(channel));
    }

    @Override
    public void onChannelsLoaded(List<Program> channels, List<Program> radioChannels, List<Channel> groups) {
        handler.post(() -> {
            // Only the TV list is used; the radio and group lists are ignored.
            this.channels = channels;
            notifyDataSetChanged();
        });
    }

    @Override
    public void onChannelUpdated(Program channel) {
        // nothing
    }

    @Override
    public void onRecentChanged(List<Program> recentChannels) {
        // nothing
    }

    // existing pages are rebound in getItemPosition while this flag is set
    @Override
    public void notifyDataSetChanged() {
        // The flag has to be cleared after the super call, so that later position queries don't
        // rebind pages again.
        updating = true;
        super.notifyDataSetChanged();
        updating = false;
    }

    /**
     * Maps a pager position back to a channel. With 3 channels, itemAt(1) gives channels[0] and
     * itemAt(3) gives channels[2], while the wrap pages 0 and 4 give null.
     */
    public Program itemAt(int position) {
        return position > 0 && channels.size() > position - 1 ? channels.get(position - 1) : null;
    }

    /**
     * Pairs an inflated page view with the channel it shows; the channel serves as the page's
     * identity in getItemPosition.
     */
    public class ChannelPageHolder {
        public final View view;
        public final Program channel;

        public ChannelPageHolder(View view, Program channel) {
            this.view = view;
            this.channel = channel;
        }
    }
}

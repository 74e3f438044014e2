/*
 * Builds the channel column of a programme guide as an outer pager whose pages each hold six
 * channel rows, a date label and a nested pager of hour pages supplied by EpgPagerAdapter. The
 * channel list comes from the host's channel loader and is filtered by group in setChannels, which
 * runs again when the loader delivers new channels or, in the favourites group, when a favourite
 * changes; each run marks every live page invalid so the pager rebuilds it. With more than one
 * page of channels, a virtual copy of the last page sits before the first and a copy of the first
 * after the last, so paging wraps, and loadPage relabels holders when one of those copies is
 * selected. All nested hour pagers share one timeOffset, kept in step through onPageSelected, and
 * selectChannel is only called for the holder at currentPage while loadPage and onHidden clear the
 * others.
 */
package app.epg;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.teltania.iptv.R;
import app.player.VideoFragment;
import app.channel.ChannelLoader;
import app.epg.model2.Channel;
import app.epg.model2.Program;
import app.glide.BitrateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Acts as the listener for every row and every nested hour pager it creates, so each callback
 * first works out where the event came from, usually by matching holder.position against
 * currentPage.
 */
public final class EpgChannelAdapter extends PagerAdapter implements View.OnClickListener, ViewPager.OnPageChangeListener,
        View.OnKeyListener, View.OnFocusChangeListener, View.OnLongClickListener, ChannelLoader.ChannelListener {

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * adapter; loader callbacks go through it before touching views.
     */
    public final Handler mainHandler = new Handler();

    /**
     * One holder per page the outer pager keeps alive, virtual wrap-around copies included. Loops
     * over it run inside synchronized (holders) because a synchronized list guards single calls,
     * not iteration.
     */
    public final List<PageHolder> holders = Collections.synchronizedList(new ArrayList<PageHolder>());
    /**
     * Pixel sizes and colours read once in the constructor and reused for every page built in
     * instantiateItem.
     */
    public final int channelPadding, logoPadding, channelNameSize, channelNumberSize, channelWidth, timeHeight, timeTextSize,
            numberColor, nameColor;

    /**
     * Rows per page; also the weight sum of each channel column, so every row takes one sixth of
     * its height.
     */
    public final int channelsPerPage = 6;
    public final VideoFragment host;
    /**
     * Filtered channel list, guarded by its own monitor in setChannels, pageOf, columnOfChannel
     * and channelAt.
     */
    public final List<Program> channels = new ArrayList<Program>();
    /**
     * pageCount includes the two virtual pages when there is more than one real page. timeOffset
     * is the item index shared by all nested hour pagers, counted in hours from now, with 0 as the
     * earliest.
     */
    public int pageCount, timeOffset = 0;
    /**
     * EPG active
     */
    public boolean resumed = false;
    /**
     * Group filter.
     */
    public String timeLabel, groupFilter = "ALL_CHANNELS";
    public EpgPagerAdapter.ChannelPage programListener;
    /**
     * Position in this outer pager, virtual positions included, of the page treated as on screen.
     */
    public int currentPage;
    /**
     * Set by onPageJump so the next loadPage focuses the first row regardless of direction.
     */
    public boolean skipFocusOnSelect = false;
    /**
     * Row index to focus in the next loadPage, or -1 for none; it takes priority over
     * direction-based focus and is reset after use.
     */
    public int pendingFocusChild = -1;
    /**
     * Row of the channel that last gained focus; used to put focus back after the grid is rebuilt
     * or the hour changes.
     */
    public RelativeLayout focusedView;

    /**
     * Detaches the page and drops its listeners, logo bitmaps, tags and view references, leaving
     * the removed views holding no reference back to this adapter or the Program objects; removing
     * the holder from holders keeps later loops from touching views no longer shown.
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        final PageHolder holder = (PageHolder) object;
        container.removeView(holder.container);
        // Remove all listeners & references to other views
        holder.container.setTag(null);
        holder.container.removeAllViews();
        holder.container = null;
        for (int i = 0; i < holder.channelList.getChildCount(); i++) {
            final View channel = holder.channelList.getChildAt(i);
            final ImageView logo = channel.findViewById(R.id.channelLogo);
            if (logo != null) {
                logo.setImageBitmap(null);
            }
            channel.setOnKeyListener(null);
            channel.setOnClickListener(null);
            channel.setOnFocusChangeListener(null);
            channel.setTag(null);
        }
        holder.channelList.removeAllViews();
        holder.channelList = null;
        holder.programPager.removeAllViews();
        // Each nested pager got this adapter as page-change listener in instantiateItem; without
        // removal a destroyed pager could still report hour changes.
        holder.programPager.removeOnPageChangeListener(EpgChannelAdapter.this);
        holder.programPager = null;
        holder.programAdapter = null;
        holder.timeView = null;
        holders.remove(holder);
    }

    /**
     * Ties the views of one outer page to the block of channels it shows and to its pager
     * position. loadPage can relabel position, and valid set to false makes getItemPosition drop
     * the page.
     */
    public class PageHolder {
        public LinearLayout channelList;
        public EpgPagerAdapter programAdapter;
        public RelativeLayout container;
        public ViewPager programPager;
        public TextView timeView;
        public int column, position;
        public boolean valid = true;

        public PageHolder(final RelativeLayout container, final LinearLayout channelList, final EpgPagerAdapter programAdapter,
                          final ViewPager programPager, final TextView timeView, final int column, final int position) {
            this.container = container;
            this.channelList = channelList;
            this.programAdapter = programAdapter;
            this.programPager = programPager;
            this.timeView = timeView;
            this.column = column;
            this.position = position;
            // Storing the holder as the container's tag is what isViewFromObject relies on to
            // match views to holders.
            this.container.setTag(this);
        }

    }

    /**
     * Reads sizes and colours, builds the date label for the current time, loads the current
     * channel list and then registers for loader updates.
     */
    public EpgChannelAdapter(final VideoFragment host) {
        super();
        channelPadding = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelPanePadding);
        logoPadding = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelLogoPadding);
        channelNameSize = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelNameSize);
        channelNumberSize = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelNumberSize);
        channelWidth = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelWidth);
        timeHeight = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelTimeHeight);
        timeTextSize = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelTimeSize);
        numberColor = ContextCompat.getColor(host.getContext(), R.color.epg_channel_number);
        nameColor = ContextCompat.getColor(host.getContext(), R.color.epg_channel_name);
        timeLabel = BitrateFormatter.dayMonthFormat.format(new Date());
        // Capitalises the first letter of the formatted date; substring(0, 1) requires that string
        // to be non-empty.
        timeLabel = timeLabel.substring(0, 1).toUpperCase() + timeLabel.substring(1);
        // No-break spaces and non-breaking hyphens keep the single-line label from breaking at
        // those characters.
        timeLabel = timeLabel.replace(' ', '\u00A0').replace('-', '\u2011');
        this.host = host;
        setChannels(host.host.getChannelLoader().getChannels());
        host.host.getChannelLoader().addListener(this);
    }

    /**
     * Filter the supplied channels by the current group and recalculate the number of pages
     *
     * @param channels
     *            the list of channels to display
     */
    public final void setChannels(List<Program> channels) {
        // A null list leaves the current channels, page count and pages untouched.
        if (channels == null) {
            return;
        }
        // The list is locked because channelAt, pageOf and columnOfChannel read it under
        // the same lock.
        synchronized (this.channels) {
            this.channels.clear();
            for (final Program channel : channels) {
                // ALL_CHANNELS keeps every channel, FAVORITES keeps those flagged favourite, and
                // any other value keeps channels whose genre equals the filter.
                if (groupFilter.equals("ALL_CHANNELS") || (groupFilter.equals("FAVORITES") && channel.isFavorite)
                        || groupFilter.equals(channel.genre)) {
                    this.channels.add(channel);
                }
            }
            // Real pages, rounded up: 14 channels give ceil(14 / 6) = 3, and no channels give 0.
            pageCount = (int) Math.ceil(this.channels.size() / ((double) channelsPerPage));
        }
        // With 3 real pages this makes 5 positions, 0 to 4; a single real page or an empty list
        // ends at 1, so an empty group still shows one page of padding rows.
        if (pageCount > 1) {
            // Add 2 pages for last/first channel combinations
            pageCount += 2;
        } else {
            pageCount = 1;
        }
        // Force all existing pages to be recreated
        synchronized (holders) {
            for (PageHolder holder : holders) {
                holder.valid = false;
            }
        }
        // The pager then calls getItemPosition, which returns POSITION_NONE for every invalidated
        // holder, so each page is destroyed and built again from the new list.
        notifyDataSetChanged();
    }

    /**
     * Marks the guide inactive so pages built later do not start their programme adapters, and
     * stops every page, not only the current one.
     */
    public void onHidden() {
        resumed = false;
        // Stop updating programs on all pages
        synchronized (holders) {
            for (PageHolder holder : holders) {
                holder.programAdapter.clearPages();
            }
        }
    }

    /**
     * Hides the current page's channel column and date label while the category pane is open;
     * INVISIBLE keeps their layout space, so the hour pager placed beside the label does not move.
     */
    public void onCategoriesShown() {
        synchronized (holders) {
            for (PageHolder holder : holders) {
                if (holder.position == currentPage) {
                    holder.channelList.setVisibility(View.INVISIBLE);
                    holder.timeView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Refresh the program data and program adapters on the current page
     */
    public void updateClock() {
        synchronized (holders) {
            for (PageHolder holder : holders) {
                // updateCurrentTime is asked of every holder, but only the current page rebuilds
                // its rows.
                if (holder.programAdapter.updateCurrentTime()) {
                    if (holder.position == currentPage) {
                        // The rows were laid out for the old window; they are rebuilt for the new one. Focus on a
                        // programme goes to its channel first, as on an hour change, so it is not lost with the row.
                        if (focusedView != null && holder.programPager.hasFocus()) {
                            focusedView.requestFocus();
                        }
                        holder.programAdapter.clearPages();
                        holder.programAdapter.selectChannel(timeOffset);
                    }
                }
            }
        }
    }

    /**
     * Only the current page restarts; the others stay cleared until loadPage selects them.
     */
    public void onShown() {
        resumed = true;
        // Start updating programs on current page
        synchronized (holders) {
            for (PageHolder holder : holders) {
                if (holder.position == currentPage) {
                    holder.programAdapter.selectChannel(timeOffset);
                }
            }
        }
    }

    /**
     * Reverses onCategoriesShown for the same page.
     */
    public void onCategoriesHidden() {
        synchronized (holders) {
            for (PageHolder holder : holders) {
                if (holder.position == currentPage) {
                    holder.channelList.setVisibility(View.VISIBLE);
                    holder.timeView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Only channel rows carry a Program tag and a click listener; this switches playback to
        // the tapped channel and closes the grid.
        if (v.getTag() != null && v.getTag() instanceof Program) {
            host.playerController.setCurrentItem((Program) v.getTag());
            host.hideChannelGrid(false);
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
            // Stores the row the Program points to, which loadPage keeps pointing at the current
            // page's copy of that row.
            focusedView = ((Program) v.getTag()).rowView;
        }
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Only key-down events are handled; every other action returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_PROG_RED:
            // These three key codes are handled alike; on a padding row the tag check fails and
            // the key is left unconsumed.
            case 1177:
                // Verify this is actually a program
                if (v.getTag() != null && v.getTag() instanceof Program) {
                    // Toggle favorite
                    host.host.getChannelLoader().toggleFavoriteAsync((Program) v.getTag());
                    return true;
                }
                break;
            // At the earliest time offset, a left press leaves the grid and opens the host's
            // category pane instead of paging back.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (timeOffset == 0) {
                    host.showChannelCategoryPane();
                    return true;
                }
                // Step back one hour page
                synchronized (holders) {
                    for (PageHolder holder : holders) {
                        if (holder.position == currentPage) {
                            // Clamped at item 0; the resulting page change reaches onPageSelected,
                            // which moves every other hour pager to the same offset.
                            holder.programPager.setCurrentItem(Math.max(0, holder.programPager.getCurrentItem() - 1), false);
                        }
                    }
                }
                // The left key is consumed even when no holder matched, so while timeOffset is
                // above 0 it never goes to default focus handling.
                return true;
            // If only one page exists wrap focus DOWN
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Every page has exactly six children, channel rows or padding. Example: with 4
                // channels there is one page of 4 rows and 2 padding rows, and down on the sixth
                // child, a padding row, returns to row 0.
                if (pageCount == 1) {
                    synchronized (holders) {
                        for (PageHolder holder : holders) {
                            if (holder.position == currentPage) {
                                // If the channel that currently has focus is the last channel
                                if (v == holder.channelList.getChildAt(holder.channelList.getChildCount() - 1)) {
                                    // Focus the first
                                    holder.channelList.getChildAt(0).requestFocus();
                                    return true;
                                }
                            }
                        }
                    }
                }
                break;
            // If only one page exists wrap focus UP
            case KeyEvent.KEYCODE_DPAD_UP:
                // Mirror of the down case: up on row 0 jumps to the sixth child, even when it is
                // padding.
                if (pageCount == 1) {
                    synchronized (holders) {
                        for (PageHolder holder : holders) {
                            if (holder.position == currentPage) {
                                // If the channel that currently has focus is the first channel
                                if (v == holder.channelList.getChildAt(0)) {
                                    // Focus the last
                                    holder.channelList.getChildAt(holder.channelList.getChildCount() - 1).requestFocus();
                                    return true;
                                }
                            }
                        }
                    }
                }
                break;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean onLongClick(final View v) {
        // Long press toggles favourite like the red key; returning true stops the press from also
        // counting as a click.
        if (v.getTag() != null && v.getTag() instanceof Program) {
            // Toggle favorite
            host.host.getChannelLoader().toggleFavoriteAsync((Program) v.getTag());
            return true;
        }
        return false;
    }

    /**
     * Called with the newly selected outer position. The focus choice compares it with currentPage
     * before currentPage is updated, so +1 and -1 mean a move to the next or previous page; it
     * then relabels wrap-around copies and starts the programme adapter of the new page while
     * stopping all others.
     */
    public void loadPage(final int position) {
        if (pendingFocusChild != -1) {
            synchronized (holders) {
                for (PageHolder holder : holders) {
                    if (holder.position == position) {
                        // The holder at this position must already exist; the saved row index is
                        // used once and cleared below.
                        holder.channelList.getChildAt(pendingFocusChild).requestFocus();
                    }
                }
            }
            pendingFocusChild = -1;
        } else if (skipFocusOnSelect || position == currentPage + 1) {
            skipFocusOnSelect = false;
            // Moving right: focus the first channel
            synchronized (holders) {
                for (PageHolder holder : holders) {
                    if (holder.position == position) {
                        holder.channelList.getChildAt(0).requestFocus();
                    }
                }
            }
        } else if (position == currentPage - 1) {
            // Moving left: focus the last channel
            synchronized (holders) {
                for (PageHolder holder : holders) {
                    if (holder.position == position) {
                        holder.channelList.getChildAt(holder.channelList.getChildCount() - 1).requestFocus();
                    }
                }
            }
        }
        currentPage = position;
        // The channel block the new position shows, used to find the other holder showing the same
        // block.
        final int column = pageForPosition(this.currentPage);
        // Rewrite positions of extra virtual pages in order to maintain pages needed for wrapping
        if (pageCount > 1 && (position == 0 || position == pageCount - 1)) {
            synchronized (holders) {
                for (PageHolder holder : holders) {
                    if (holder.column == column) {
                        // Rewrite current page
                        if (holder.position == position) {
                            // Example with pageCount 5: selecting position 0, which shows block 2,
                            // relabels that holder to position 3 and invalidates the holder that
                            // was at 3; selecting 4, which shows block 0, relabels it to 1.
                            holder.position = position == 0 ? pageCount - 2 : 1;
                        } else {
                            holder.valid = false;
                        }
                    }
                }
            }
            // Makes the pager re-read positions through getItemPosition, moving the relabelled
            // holder and rebuilding the invalidated one.
            notifyDataSetChanged();
        }
        // Notify adapters of hidden/visible pages
        synchronized (holders) {
            for (PageHolder holder : holders) {
                if (holder.position == currentPage) {
                    // Start updating programs on current page
                    holder.programAdapter.selectChannel(timeOffset);
                    // Its rows are the ones focus returns to; a wrap-around copy may have taken them
                    for (int i = 0; i < holder.channelList.getChildCount(); i++) {
                        if (holder.channelList.getChildAt(i).getTag() instanceof Program) {
                            ((Program) holder.channelList.getChildAt(i).getTag()).rowView = (RelativeLayout) holder.channelList.getChildAt(i);
                        }
                    }
                } else {
                    // Stop updating programs on non-current pages
                    holder.programAdapter.clearPages();
                }
            }
        }
    }

    /**
     * Holders whose valid flag is false are dropped and rebuilt. Otherwise a holder keeps its
     * stored position, which loadPage may have rewritten to move it off a virtual page.
     */
    @Override
    public int getItemPosition(final Object object) {
        final PageHolder holder = (PageHolder) object;
        // Pages marked for reload are recreated
        if (!holder.valid) {
            return POSITION_NONE;
        }
        // A single page always sits at position 0
        if (pageCount == 1) {
            return 0;
        }
        return holder.position;
    }

    /**
     * Receives page changes from every nested hour pager, so the argument is an hour offset, not
     * an outer position. The equality check ends the chain: moving the other pagers below fires
     * this method again with the same offset, which then does nothing.
     */
    @Override
    public void onPageSelected(final int timeOffset) {
        if (timeOffset != this.timeOffset) {
            this.timeOffset = timeOffset;
            final Calendar timeWithOffset = Calendar.getInstance();
            // Example: at 22:30 with offset 3 the label is formatted for 01:30, so it shows the
            // next day's date.
            timeWithOffset.add(Calendar.HOUR, this.timeOffset);
            timeLabel = BitrateFormatter.dayMonthFormat.format(timeWithOffset.getTime());
            timeLabel = timeLabel.substring(0, 1).toUpperCase() + timeLabel.substring(1);
            timeLabel = timeLabel.replace(' ', '\u00A0').replace('-', '\u2011');
            synchronized (holders) {
                for (PageHolder holder : holders) {
                    // Move timeline
                    holder.programPager.setCurrentItem(this.timeOffset, false);
                    // Refresh epg
                    if (holder.position == currentPage) {
                        // Focus on the right time
                        if (focusedView != null) {
                            // Focus goes back to the channel row before the programme rows are
                            // reloaded for the new offset.
                            focusedView.requestFocus();
                        }
                        holder.programAdapter.selectChannel(timeOffset);
                        // Only the current page's label changes; other pages keep their text until
                        // rebuilt.
                        holder.timeView.setText(timeLabel);
                    }
                }
            }
        }
    }

    /**
     * All program pagers are reset to the shared offset before focus moves to the given row on the
     * current page.
     * A channel no longer in the list (-1) gives row 0.
     */
    public void focusPosition(final int child) {
        synchronized (holders) {
            for (PageHolder holder : holders) {
                // Make sure the time is correct
                holder.programPager.setCurrentItem(this.timeOffset, false);
                // Refresh epg
                if (holder.position == currentPage) {
                    // Example: with the focused channel at list index 13 the row is 13 % 6 = 1,
                    // the second row; -1 becomes row 0.
                    holder.channelList.getChildAt(Math.max(child, 0)).requestFocus();
                }
            }
        }
    }

    /**
     * A null or unchanged filter returns early, so pages are rebuilt only when the group actually
     * changes.
     */
    public void setGroupFilter(String value) {
        if (value == null || value.equals(groupFilter)) {
            return;
        }
        groupFilter = value;
        setChannels(host.host.getChannelLoader().getChannels());
    }

    /**
     * Return the number of pages
     *
     * @return pageCount
     */
    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Posted to mainHandler, so views are only touched on its looper, whichever thread the loader
     * reports from.
     */
    @Override
    public void onChannelUpdated(Program channel) {
        // Handle favorites
        mainHandler.post(() -> {
            if (groupFilter.equals("FAVORITES")) {
                // refresh channels
                int child = columnOfChannel(channel);
                setChannels(host.host.getChannelLoader().getChannels());
                focusPosition(child);
            } else {
                // Sync/update favorites only
                synchronized (holders) {
                    for (PageHolder holder : holders) {
                        for (int child = 0; child < holder.channelList.getChildCount(); child++) {
                            // Outside the favourites group the list stays the same, so only the
                            // favourite icon is toggled on rows tagged with this channel, in every
                            // live page including wrap-around copies.
                            if (channel.equals(holder.channelList.getChildAt(child).getTag())) {
                                holder.channelList.getChildAt(child).findViewById(R.id.favoriteIcon).setVisibility(channel.isFavorite ? View.VISIBLE : View.INVISIBLE);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onRecentChanged(List<Program> recent) {
    }

    @Override
    public void onChannelsLoaded(List<Program> channels, List<Program> radioChannels, List<Channel> groups) {
        mainHandler.post(() -> {
            // The row of the focused channel is taken from the old list before it is replaced; it
            // stays 0 when nothing has had focus, and -1 for a vanished channel becomes row 0 in
            // focusPosition.
            int child = 0;
            if (focusedView != null) {
                child = columnOfChannel((Program) focusedView.getTag());
            }
            setChannels(channels);
            focusPosition(child);
        });
    }

    /**
     * Maps an outer position to a block of channels. Example with pageCount 5 (3 real blocks): 0
     * to 2, 1 to 0, 2 to 1, 3 to 2, 4 to 0; with a single page every position gives 0.
     */
    public final int pageForPosition(final int position) {
        // Take into account hidden virtual positions
        int column = 0;
        if (pageCount > 1 && position != pageCount - 1) {
            column = position == 0 ? pageCount - 3 : position - 1;
        }
        return column;
    }

    /**
     * Example with 14 channels and pageCount 5: index 13 gives 13 / 6 + 1 = 3.17, truncated to 3,
     * whose block is 2. Returns 0 with one page and -1 for a channel outside the filtered list.
     */
    public int pageOf(Program channel) {
        if (pageCount == 1) {
            // Only 1 page
            return 0;
        }
        synchronized (channels) {
            if (channels.contains(channel)) { // +1 skips the leading virtual page
                return (int) ((double) channels.indexOf(channel) / (double) channelsPerPage + 1);
            }
            return -1;
        }
    }

    /**
     * Gives the row within its page, not a page number; -1 when the channel is not in the filtered
     * list.
     */
    public int columnOfChannel(Program channel) {
        synchronized (channels) {
            if (channels.contains(channel)) {
                return channels.indexOf(channel) % channelsPerPage;
            }
            return -1;
        }
    }

    /**
     * Returns null for any index at or past the end, which instantiateItem turns into a padding
     * row.
     */
    public Program channelAt(int position) {
        synchronized (channels) {
            if (channels.size() > position) {
                return channels.get(position);
            } else {
                return null;
            }
        }
    }

    /**
     * PageHolder sets itself as its container's tag, so a view matches an object when both carry
     * the same position. Relabelling a holder's position in loadPage keeps this match.
     */
    @Override
    public boolean isViewFromObject(final View v, final Object object) {
        return ((PageHolder) object).position == ((PageHolder) v.getTag()).position;
    }

    /**
     * Builds one outer page: a date label at the top left, the channel column below it and the
     * nested hour pager to its right filling the rest, then records them in a PageHolder. Rows
     * come from block pageForPosition(position), six slots starting at column * 6.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final int column = pageForPosition(position);
        final EpgPagerAdapter programAdapter = new EpgPagerAdapter(host, this, column, channelsPerPage);
        // Make a pane for all children
        final RelativeLayout pane = new RelativeLayout(container.getContext());
        // Time label
        final TextView timeView = new TextView(pane.getContext());
        timeView.setLayoutParams(new RelativeLayout.LayoutParams(channelWidth, timeHeight));
        timeView.setBackgroundResource(R.drawable.program_container_background);
        timeView.setPadding(channelPadding, 0, channelPadding, 0);
        timeView.setId(R.id.channelEPGSpace);
        timeView.setMaxLines(1);
        timeView.setEllipsize(TruncateAt.END);
        timeView.setTextColor(numberColor);
        timeView.setTypeface(null, Typeface.BOLD);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize);
        timeView.setGravity(Gravity.CENTER_VERTICAL);
        timeView.setText(timeLabel);
        // Channel list below the time label
        final RelativeLayout.LayoutParams channelsParams = new RelativeLayout.LayoutParams(channelWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        channelsParams.addRule(RelativeLayout.BELOW, R.id.channelEPGSpace);
        final LinearLayout channelPane = new LinearLayout(pane.getContext());
        channelPane.setLayoutParams(channelsParams);
        channelPane.setId(R.id.channelEPGChannels);
        channelPane.setOrientation(LinearLayout.VERTICAL);
        channelPane.setSoundEffectsEnabled(false);
        // Each row below has height 0 and weight 1, so with this weight sum every slot gets an
        // equal share, whether it holds a channel or padding.
        channelPane.setWeightSum(channelsPerPage);
        // Program pager right of the channel list
        final LayoutParams programsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        programsParams.addRule(RelativeLayout.RIGHT_OF, R.id.channelEPGSpace);
        final ViewPager programsPane = new ViewPager(pane.getContext());
        programsPane.setLayoutParams(programsParams);
        programsPane.setId(R.id.channelEPGPrograms);
        programsPane.setAdapter(programAdapter);
        // Initialize with the current time
        programsPane.setCurrentItem(this.timeOffset, false);
        // Sync offsets to above
        programsPane.addOnPageChangeListener(this);
        for (int i = 0; i < channelsPerPage; i++) {
            // Example: block 2 covers list indexes 12 to 17; with 14 channels slots 12 and 13 are
            // channels and the other four are padding.
            final int channelPosition = column * channelsPerPage + i;
            final Program channel = channelAt(channelPosition);
            if (channel != null) {
                // Make a main item container for each visible channel
                final RelativeLayout channelRow = new RelativeLayout(channelPane.getContext());
                channelRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
                channelRow.setBackgroundResource(R.drawable.selector_program_container_clickable);
                channelRow.setGravity(Gravity.CENTER_VERTICAL);
                channelRow.setTag(channel);
                channelRow.setOnClickListener(this);
                channelRow.setOnLongClickListener(this);
                channelRow.setOnFocusChangeListener(this);
                channelRow.setOnKeyListener(this);
                channelRow.setFocusable(true);
                // The last page built for a channel wins here, which is why loadPage points
                // rowView back at the current page's row.
                channel.rowView = channelRow;
                // Place child items in fixed positions
                // Channel logo
                final RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                final ImageView iconView = new ImageView(channelRow.getContext());
                iconView.setLayoutParams(iconParams);
                iconView.setId(R.id.channelLogo);
                iconView.setBackgroundResource(R.drawable.epg_channel_logo);
                iconView.setPadding(logoPadding, logoPadding, logoPadding, logoPadding);
                iconView.setScaleType(ScaleType.FIT_CENTER);
                iconView.setAdjustViewBounds(true);
                iconView.setImageURI(host.host.getChannelLoader().getLogoUri(channel));
                iconView.setFocusable(false);
                // Channel number
                final RelativeLayout.LayoutParams numberParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                numberParams.addRule(RelativeLayout.RIGHT_OF, R.id.channelLogo);
                numberParams.setMargins(channelPadding, channelPadding, channelPadding, 0);
                final TextView numberView = new TextView(channelRow.getContext());
                numberView.setLayoutParams(numberParams);
                numberView.setId(R.id.channelNumber);
                numberView.setTypeface(null, Typeface.BOLD);
                numberView.setIncludeFontPadding(false);
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, channelNumberSize);
                numberView.setTextColor(numberColor);
                numberView.setText(channel.number);
                // Favorite icon
                final RelativeLayout.LayoutParams favoriteParams = new RelativeLayout.LayoutParams(channelNameSize, channelNameSize);
                favoriteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                favoriteParams.setMargins(channelPadding, channelPadding, channelPadding, 0);
                final ImageView favoriteView = new ImageView(channelRow.getContext());
                favoriteView.setLayoutParams(favoriteParams);
                favoriteView.setId(R.id.favoriteIcon);
                favoriteView.setImageResource(R.drawable.icon_favorites);
                // Visibility starts from the channel's flag; onChannelUpdated later toggles it in
                // place.
                favoriteView.setVisibility(channel.isFavorite ? View.VISIBLE : View.INVISIBLE);
                favoriteView.setScaleType(ScaleType.CENTER_INSIDE);
                favoriteView.setAlpha(0.6f);
                // Channel name
                final RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                nameParams.addRule(RelativeLayout.RIGHT_OF, R.id.channelLogo);
                nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                nameParams.setMargins(channelPadding, 0, channelPadding, channelPadding);
                final TextView nameView = new TextView(channelRow.getContext());
                nameView.setLayoutParams(nameParams);
                nameView.setId(R.id.channelName);
                nameView.setMaxLines(1);
                nameView.setEllipsize(TruncateAt.END);
                nameView.setIncludeFontPadding(false);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, channelNameSize);
                nameView.setTextColor(nameColor);
                // Spaces become no-break spaces, as in the date label.
                nameView.setText(channel.name.replace(' ', '\u00A0'));
                channelRow.addView(iconView);
                channelRow.addView(numberView);
                channelRow.addView(nameView);
                channelRow.addView(favoriteView);
                channelPane.addView(channelRow);
            } else {
                // Empty slots get a focusable padding view with the key listener, so the up and
                // down wrapping in onKey also works from them; with no focus-change listener,
                // focusedView keeps the last real channel row.
                final View padding = new View(channelPane.getContext());
                padding.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
                padding.setBackgroundResource(R.drawable.selector_program_container_focusable);
                padding.setFocusable(true);
                padding.setOnKeyListener(this);
                channelPane.addView(padding);
            }
        }
        pane.addView(timeView);
        pane.addView(channelPane);
        pane.addView(programsPane);
        container.addView(pane);
        // Add a mapping for object -> view
        final PageHolder holder = new PageHolder(pane, channelPane, programAdapter, programsPane, timeView, column, position);
        holders.add(holder);
        // A page built while the guide is shown and already current starts its programme updates
        // at once; otherwise loadPage or onShown starts it.
        if (resumed && position == currentPage) {
            programAdapter.selectChannel(timeOffset);
        }
        return holder;
    }

    /**
     * Makes the next loadPage focus the first row of the new page, whatever its distance from the
     * current one.
     */
    public void onPageJump() {
        skipFocusOnSelect = true;
    }
}

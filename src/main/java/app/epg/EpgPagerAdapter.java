/*
 * Builds the pages of a program guide grid for one group of channels. The adapter's pageIndex
 * picks columnCount consecutive channels from the controller, and each pager position is one hour
 * counted from currentTime, the present rounded down to ten minutes. instantiateItem lays out a
 * time header plus one row per channel and registers a ChannelPage in channelPages, a synchronized
 * list that clearPages, updateCurrentTime and selectChannel walk under its lock. Program cells are
 * filled lazily: only the page set as the controller's programListener loads, either at once
 * through selectChannel or, when no page exists yet, when instantiateItem creates the remembered
 * position. Within a row, each program's width weight is its number of minutes inside the page's
 * hour.
 */
package app.epg;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import br.com.teltania.iptv.R;
import app.player.VideoFragment;
import app.epg.model.Program;
import app.epg.model2.Channel;
import app.glide.BitrateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EpgPagerAdapter extends PagerAdapter {

    public final Handler handler = new Handler();

    public final VideoFragment host;
    public final EpgChannelAdapter controller;

    /**
     * Pixel sizes and colors are read once from resources in the constructor and reused for every
     * view built.
     */
    public final int columnCount, pageIndex, channelPadding, timeTextSize, ageIconSize, titleTextSize, indicatorMargin, timeHeight, timeColor, titleColor, startColor;

    public Calendar currentTime;

    public final List<ChannelPage> channelPages = Collections.synchronizedList(new ArrayList<ChannelPage>());

    /**
     * selectedPosition is -1 when no load is pending; pageCount starts at Integer.MAX_VALUE so the
     * pager can move forward without limit, and 0 makes getItemPosition report every page as gone.
     */
    public int selectedPosition = -1, pageCount = Integer.MAX_VALUE;

    public EpgPagerAdapter(VideoFragment host, EpgChannelAdapter controller, int pageIndex, int columnCount) {
        this.host = host;
        this.controller = controller;
        this.columnCount = columnCount;
        this.pageIndex = pageIndex;
        channelPadding = this.host.getResources().getDimensionPixelOffset(R.dimen.epgChannelPanePadding);
        timeTextSize = this.host.getResources().getDimensionPixelOffset(R.dimen.epgChannelTimeSize);
        ageIconSize = this.host.getResources().getDimensionPixelOffset(R.dimen.epgProgramAgeSize);
        titleTextSize = this.host.getResources().getDimensionPixelOffset(R.dimen.epgProgramTitleSize);
        indicatorMargin = this.host.getResources().getDimensionPixelOffset(R.dimen.epgProgramIndicatorMargin);
        timeHeight = this.host.getResources().getDimensionPixelOffset(R.dimen.epgChannelTimeHeight);
        timeColor = ContextCompat.getColor(this.host.getContext(), R.color.epg_time);
        titleColor = ContextCompat.getColor(this.host.getContext(), R.color.program_title);
        startColor = ContextCompat.getColor(this.host.getContext(), R.color.program_start);
        currentTime = Calendar.getInstance();
        currentTime.set(Calendar.MINUTE, (currentTime.get(Calendar.MINUTE) / 10) * 10); // ex: 25 to 20
        // Seconds and milliseconds are zeroed too, so compareTo in updateCurrentTime finds equal
        // values anywhere inside the same ten-minute slot.
        currentTime.set(Calendar.SECOND, 0);
        currentTime.set(Calendar.MILLISECOND, 0);
    }

    // number of pages
    @Override
    public int getCount() {
        return pageCount;
    }

    // builds the page for the given hour offset
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RelativeLayout rowLayout = new RelativeLayout(container.getContext());
        RelativeLayout.LayoutParams timeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, timeHeight);
        LinearLayout timeLayout = new LinearLayout(rowLayout.getContext());
        timeLayout.setLayoutParams(timeLayoutParams);
        timeLayout.setId(R.id.epgProgramTime);
        timeLayout.setOrientation(LinearLayout.HORIZONTAL);
        timeLayout.setBackgroundResource(R.drawable.program_container_background);
        RelativeLayout.LayoutParams programsLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        programsLayoutParams.addRule(RelativeLayout.BELOW, R.id.epgProgramTime);
        LinearLayout programsLayout = new LinearLayout(rowLayout.getContext());
        programsLayout.setLayoutParams(programsLayoutParams);
        programsLayout.setOrientation(LinearLayout.VERTICAL);
        // The weight sum equals the row count and each channel row takes weight 1, so the rows
        // share the height equally.
        programsLayout.setWeightSum(columnCount);
        for (int i = 0; i < columnCount; i++) {
            // Channels are indexed across groups: with columnCount 5 and pageIndex 2 the rows show
            // channels 10 to 14. The result becomes the row tag, and loadPrograms skips a null
            // one.
            app.epg.model2.Program channel = controller.channelAt((columnCount * pageIndex) + i);
            LinearLayout channelLayout = new LinearLayout(programsLayout.getContext());
            channelLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            channelLayout.setOrientation(LinearLayout.HORIZONTAL);
            channelLayout.setBackgroundResource(R.drawable.selector_program_container_focusable);
            // 60 matches the minute weights addPrograms gives its children, so one minute takes
            // one sixtieth of the row.
            channelLayout.setWeightSum(60);
            channelLayout.setTag(channel);
            programsLayout.addView(channelLayout);
        }
        rowLayout.addView(timeLayout);
        rowLayout.addView(programsLayout);
        container.addView(rowLayout);
        setTime(timeLayout, position);
        ChannelPage channelPage = new ChannelPage(pageIndex, position, rowLayout, programsLayout);
        channelPages.add(channelPage);
        // A load that selectChannel requested before any page existed is honored here once, then
        // cleared.
        if (this.selectedPosition == position) {
            this.selectedPosition = -1;
            this.controller.programListener = channelPage;
            channelPage.loadPrograms();
        }
        return channelPage;
    }

    public final void setTime(LinearLayout timeLayout, int position) {
        // Cloned so the shared currentTime is not moved.
        Calendar pageTime = (Calendar) currentTime.clone();
        pageTime.add(Calendar.HOUR, position);
        // Old labels are removed first because updateCurrentTime calls this again on headers that
        // are already filled.
        timeLayout.removeAllViews();
        // The weights 0.5, five times 1 and 0.5 add up to 6, so each unit is ten minutes of the
        // 60-minute row below and label i is centered on minute 10 times (i+1). For currentTime
        // 14:20 and position 2 the labels read 16:30, 16:40, 16:50, 17:00 and 17:10, formatted by
        // timeFormat.
        timeLayout.setWeightSum(6f);
        View leadingSpacer = new View(timeLayout.getContext());
        leadingSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
        timeLayout.addView(leadingSpacer);
        for (int i = 0; i < 5; i++) {
            pageTime.add(Calendar.MINUTE, 10);
            TextView textView = new TextView(timeLayout.getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            textView.setPadding(channelPadding, 0, channelPadding, 0);
            textView.setTextColor(timeColor);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize);
            textView.setText(BitrateFormatter.timeFormat.format(pageTime.getTime()));
            textView.setGravity(Gravity.CENTER);
            timeLayout.addView(textView);
        }
        View trailingSpacer = new View(timeLayout.getContext());
        trailingSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
        timeLayout.addView(trailingSpacer);
    }

    // removes a page
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page's views go along with its list entry, which is found through
        // ChannelPage.equals.
        container.removeView(((ChannelPage) object).rowLayout);
        channelPages.remove(object);
    }

    // whether the view belongs to the page object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because the ChannelPage constructor tags its rowLayout with itself.
        return object.equals(view.getTag());
    }

    // page position, POSITION_NONE when there are no pages
    @Override
    public int getItemPosition(Object object) {
        return pageCount == 0 ? POSITION_NONE : ((ChannelPage) object).position;
    }

    /**
     * Strips the program cells from every live page and marks each one unloaded, so its next
     * loadPrograms builds them again. The list's own lock is held, which keeps the synchronized
     * add and remove from instantiateItem and destroyItem out during the loop.
     */
    public void clearPages() {
        synchronized (channelPages) {
            for (ChannelPage channelPage : channelPages) {
                channelPage.clearPrograms();
            }
        }
    }

    /**
     * Recomputes the ten-minute slot and, only when it has moved, relabels the header of each live
     * page for that page's own position; program cells are left untouched. Returns whether the
     * slot changed.
     */
    public boolean updateCurrentTime() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MINUTE, (now.get(Calendar.MINUTE) / 10) * 10); // ex: 25 to 20
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (this.currentTime.compareTo(now) != 0) {
            this.currentTime = now;
            synchronized (channelPages) {
                for (ChannelPage channelPage : channelPages) {
                    setTime((LinearLayout) channelPage.rowLayout.findViewById(R.id.epgProgramTime), channelPage.position);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Ignored unless the controller is resumed. The page at that position becomes the controller's
     * programListener, which loadPrograms requires, and its load is posted to the handler so it
     * runs after the current call. With no pages yet, the position is saved for instantiateItem.
     */
    public void selectChannel(int position) {
        if (controller.resumed) {
            synchronized (channelPages) {
                if (channelPages.size() == 0) {
                    selectedPosition = position;
                }
                for (ChannelPage channelPage : channelPages) {
                    if (channelPage.position == position) {
                        this.controller.programListener = channelPage;
                        handler.post(() -> channelPage.loadPrograms());
                    }
                }
            }
        }
    }

    public class ChannelPage implements View.OnFocusChangeListener, View.OnClickListener, View.OnKeyListener {

        /**
         * pageIndex and position together identify a page in equals.
         */
        public final int pageIndex, position;

        public final RelativeLayout rowLayout;

        public final LinearLayout programsLayout;

        public ChannelPage(int pageIndex, int position, RelativeLayout rowLayout, LinearLayout programsLayout) {
            this.pageIndex = pageIndex;
            this.position = position;
            this.rowLayout = rowLayout;
            this.programsLayout = programsLayout;
            this.rowLayout.setTag(this);
        }

        /**
         * Also serves as the lock for loadPrograms and clearPrograms, so one page is never filled
         * and emptied at the same time.
         */
        public final AtomicBoolean loaded = new AtomicBoolean(false);

        public final void loadPrograms() {
            synchronized (loaded) {
                // Skips a page that is already filled or is no longer the controller's
                // programListener, for example when a posted load runs after the selection has
                // moved on.
                if (!loaded.get() && equals(controller.programListener)) {
                    List<List<Program>> programsPerChannel = new ArrayList<>(columnCount);
                    // The window is the page's hour in epoch milliseconds: position 2 from 14:20
                    // spans 16:20 to 17:20.
                    long startTime = currentTime.getTimeInMillis() + position * 3600000, endTime = startTime + 3600000;
                    int index = columnCount * pageIndex;
                    for (int i = 0; i < columnCount; i++) {
                        List<Program> programs = new ArrayList<>();
                        app.epg.model2.Program channel = controller.channelAt(index);
                        if (channel != null) {
                            Program program = channel.currentProgram();
                            // Walks the channel's linked programs forward from its current one and
                            // stops at the first that starts at or after the window end. Only
                            // those ending after the window start, and so overlapping it, are
                            // kept.
                            while (program != null && program.startTime < endTime) {
                                if (program.endTime > startTime) {
                                    programs.add(program);
                                }
                                program = program.nextProgram;
                            }
                        }
                        // An empty list is still added so that list index i stays aligned with row
                        // i.
                        programsPerChannel.add(i, programs);
                        index++;
                    }
                    // Times reach addPrograms as whole minutes since the epoch.
                    addPrograms(programsPerChannel, startTime / 1000 / 60, endTime / 1000 / 60);
                    loaded.set(true);
                }
            }
        }

        public final void clearPrograms() {
            synchronized (loaded) {
                if (loaded.get()) {
                    for (int i = 0; i < columnCount; i++) {
                        LinearLayout channelLayout = (LinearLayout) programsLayout.getChildAt(i);
                        // The focusable background comes back because addPrograms removes it once
                        // cells are in place.
                        channelLayout.setBackgroundResource(R.drawable.selector_program_container_focusable);
                        channelLayout.removeAllViews();
                    }
                    loaded.set(false);
                }
            }
        }

        /**
         * Pages match by pageIndex and position rather than identity; channelPages.remove and the
         * programListener checks rely on this.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ChannelPage) {
                ChannelPage channelPage = (ChannelPage) obj;
                return channelPage.pageIndex == pageIndex && channelPage.position == position;
            }
            return false;
        }

        /**
         * Fills row i from list i, with all times in minutes. For a window of 600 to 660, a
         * program from 570 to 620 gets weight 20 and sets filledUntil to 620. One from 630 to 690
         * then gets a spacer of 10 and weight 30, and filledUntil becomes 690, so no trailing
         * spacer is added and the weights total 60.
         */
        public final void addPrograms(List<List<Program>> programsPerChannel, long startTime, long endTime) {
            for (int i = 0; i < programsPerChannel.size(); i++) {
                LinearLayout channelLayout = (LinearLayout) programsLayout.getChildAt(i);
                // filledUntil tracks the minute up to which the row is filled; gaps before a program
                // and after the last one become focusable spacers weighted by their minutes.
                long filledUntil = startTime;
                for (Program program : programsPerChannel.get(i)) {
                    long programStart = program.startTime / 1000 / 60, programEnd = program.endTime / 1000 / 60;
                    // Programs already over at the window start add nothing.
                    if (programEnd > startTime) {
                        if (filledUntil < programStart) {
                            View spaceView = new View(channelLayout.getContext());
                            spaceView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, programStart - filledUntil));
                            spaceView.setBackgroundResource(R.drawable.selector_program_container_focusable);
                            spaceView.setFocusable(true);
                            // Spacers carry the channel as their tag, the same as their row.
                            spaceView.setTag(channelLayout.getTag());
                            channelLayout.addView(spaceView);
                        }
                        RelativeLayout programView = new RelativeLayout(channelLayout.getContext());
                        // The width is clipped to the window on both sides.
                        programView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Math.min(programEnd, endTime) - Math.max(programStart, startTime)));
                        programView.setBackgroundResource(R.drawable.selector_program_container_clickable);
                        programView.setTag(program);
                        // Only program cells get the key, click and focus listeners; spacers are
                        // focusable without them.
                        programView.setOnKeyListener(this);
                        programView.setOnClickListener(this);
                        programView.setOnFocusChangeListener(this);
                        programView.setFocusable(true);
                        programView.setGravity(Gravity.CENTER_VERTICAL);
                        RelativeLayout.LayoutParams ageIconParams = new RelativeLayout.LayoutParams(ageIconSize, ageIconSize);
                        ageIconParams.setMargins(indicatorMargin, 0, 0, 0);
                        ImageView ageIconView = new ImageView(programView.getContext());
                        ageIconView.setLayoutParams(ageIconParams);
                        ageIconView.setId(R.id.programAge);
                        ageIconView.setMinimumWidth(ageIconSize);
                        ageIconView.setMinimumHeight(ageIconSize);
                        // The rating icon is looked up by name from the program's ageRatingLabel,
                        // lowercased; an unmatched name yields resource id 0.
                        ageIconView.setImageResource(host.getResources().getIdentifier("icon_rating_" + program.ageRatingLabel.toLowerCase(), "drawable", host.getContext().getPackageName()));
                        ageIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.programAge);
                        titleLayoutParams.setMargins(indicatorMargin, 0, indicatorMargin, 0);
                        TextView titleView = new TextView(programView.getContext());
                        titleView.setLayoutParams(titleLayoutParams);
                        titleView.setId(R.id.programTitle);
                        titleView.setMaxLines(1);
                        titleView.setEllipsize(TextUtils.TruncateAt.END);
                        titleView.setIncludeFontPadding(false);
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                        titleView.setTextColor(titleColor);
                        // Parental control decides between the real title and the restricted text;
                        // the start time below is shown either way.
                        titleView.setText(host.host.parentalControl().isAllowed(program) ? program.title : host.getString(R.string.program_restricted));
                        RelativeLayout.LayoutParams startLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        startLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.programAge);
                        startLayoutParams.addRule(RelativeLayout.BELOW, R.id.programTitle);
                        startLayoutParams.setMargins(indicatorMargin, 0, indicatorMargin, 0);
                        TextView startView = new TextView(programView.getContext());
                        startView.setLayoutParams(startLayoutParams);
                        startView.setId(R.id.programStart);
                        startView.setMaxLines(1);
                        startView.setIncludeFontPadding(false);
                        startView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                        startView.setTextColor(startColor);
                        // Shows the program's full start, even when the cell is clipped at the
                        // window start.
                        startView.setText(BitrateFormatter.timeFormat.format(new Date(program.startTime)));
                        programView.addView(ageIconView);
                        programView.addView(titleView);
                        programView.addView(startView);
                        channelLayout.addView(programView);
                        // filledUntil takes the unclipped end, so it can pass endTime and suppress
                        // the trailing spacer.
                        filledUntil = programEnd;
                    }
                }
                if (filledUntil < endTime) {
                    View spaceView = new View(channelLayout.getContext());
                    spaceView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, endTime - filledUntil));
                    spaceView.setBackgroundResource(R.drawable.selector_program_container_focusable);
                    spaceView.setFocusable(true);
                    spaceView.setTag(channelLayout.getTag());
                    channelLayout.addView(spaceView);
                }
                // The row's own background is dropped once it is filled, since its children now
                // draw their selectors.
                channelLayout.setBackground(null);
            }
        }

        /**
         * Keeps the controller's focusedView on the row view of the channel that owns the focused
         * cell. A program cell reaches it through its channel, and a tag of the channel type holds
         * it directly.
         */
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && v.getTag() != null) {
                if (v.getTag() instanceof Program) {
                    controller.focusedView = ((Program)v.getTag()).channel.rowView;
                } else if (v.getTag() instanceof app.epg.model2.Program){
                    controller.focusedView = ((app.epg.model2.Program)v.getTag()).rowView;
                }
            }
        }

        public void onClick(View v) {
            // A click on a program cell opens its synopsis.
            if (v.getTag() != null && v.getTag() instanceof Program) {
                host.synopsisPresenter.show((Program)v.getTag());
            }
        }

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // KEYCODE_PROG_RED and F1 open the program on key down only, consuming
            // the event.
            if (v.getTag() != null && v.getTag() instanceof Program && event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_F1 || keyCode == KeyEvent.KEYCODE_PROG_RED)) {
                host.synopsisPresenter.show((Program) v.getTag());
                return true;
            }
            return false;
        }
    }
}

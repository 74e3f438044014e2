package app.channel;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.epg.model.Program;
import app.epg.model.ProgramDetails;
import app.epg.model.RecordedProgram;
import app.glide.BitrateFormatter;
import app.player.VideoFragment;
import br.com.teltania.iptv.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.Calendar;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a program's synopsis and fills the host fragment's synopsis pane. The request runs on
 * the ApiClient pool; all view work is posted through handler.
 */
public class SynopsisPresenter {
    public final VideoFragment host;
    public final Handler handler;

    public SynopsisPresenter(VideoFragment host) {
        // A no-argument Handler binds to the looper of the constructing thread. Construct this on
        // the main thread so the posted view updates run there.
        this.handler = new Handler();
        this.host = host;
    }

    /**
     * A null program is ignored. direction is null here, so "target" is sent as an empty string.
     */
    public void show(Program program) {
        if (program != null)
            showAdjacent(program, null);
    }

    /**
     * The server resolves which program to return from channel, start and target. target is passed
     * through as given.
     */
    public final void showAdjacent(Program program, String direction) {
        ApiClient.Request request = this.host.host.getApiClient().newRequest("channel_get_synopsis");
        request.addParam("channelId", program.channel.id);
        request.addParam("start", program.startTime);
        request.addParam("target", direction);
        request.sendAsync(json -> {
            // optString yields "" for a missing status. Any failed reply leaves the screen
            // untouched.
            if (json != null && "success".equals(json.optString("status"))) {
                try {
                    JSONObject record = json.getJSONObject("record");
                    // programs that already ended are served as recordings
                    Program shown = record.getLong("end") < System.currentTimeMillis() ? new RecordedProgram(program.channel, record.getString("recordingId"), record.getLong("start"), record.getLong("end"), record.getString("title"), record.getString("titleComplement"), record.getString("rating"), record.getString("iconUrl")) : new Program(program.channel, record.getLong("start"), record.getLong("end"), record.getString("title"), record.getString("titleComplement"), record.getString("rating"));
                    // details.program is the recording when the program has ended. Any missing
                    // field throws before anything is posted, so the pane is never partly filled.
                    ProgramDetails details = new ProgramDetails(shown, record.getLong("start"), record.getLong("end"), (float) record.getDouble("starRating"), record.getString("title"), record.getString("titleComplement"), record.getString("originalTitle"), record.getString("rating"), record.getString("category"), record.getString("description"), record.getString("country"), record.getString("productionYear"), record.getString("director"), record.getString("actors"), record.getString("iconUrl"));
                    handler.post(() -> {
                        // Parental control is checked on the UI thread, when the details are
                        // displayed.
                        boolean userAgeAllowed = this.host.host.parentalControl().isAllowed(details.program);
                        VideoFragment videofragment = this.host;
                        videofragment.pendingOverlay = false;
                        // pendingOverlay is set only when the visible pager shows an item other
                        // than the one playing.
                        if (videofragment.channelPagerContainer.getVisibility() == View.VISIBLE) {
                            app.epg.model2.Program pagerChannel = videofragment.programPagerAdapter.itemAt(videofragment.channelIndex);
                            if (pagerChannel != null && !pagerChannel.equals(videofragment.playerController.getCurrentItem()))
                                videofragment.pendingOverlay = true;
                        }

                        if (videofragment.parentalControlContainer != null) {
                            videofragment.parentalControlContainer.startAnimation(videofragment.fadeOut);
                            videofragment.parentalControlContainer.setVisibility(View.GONE);
                        }

                        videofragment.hideNewMessageIcon();
                        videofragment.hideChannelNumberPane(false);
                        videofragment.hideChannelPager(true, true);
                        // Only when the pane is not yet visible: remember the focus and hide the
                        // pane underneath. Showing an adjacent program then keeps the original
                        // return focus. Priority is recording list, then EPG, then buttons.
                        if (videofragment.synopsisPane == null || videofragment.synopsisPane.getVisibility() != View.VISIBLE) {
                            videofragment.synopsisReturnFocus = videofragment.rootLayout.findFocus();
                            if (videofragment.recordingListPane != null && videofragment.recordingListPane.getVisibility() == View.VISIBLE) {
                                videofragment.activePane = videofragment.recordingListPane;
                            } else if (videofragment.epgContainer.getVisibility() == View.VISIBLE) {
                                videofragment.activePane = videofragment.epgContainer;
                            } else if (videofragment.buttonsPane.getVisibility() == View.VISIBLE) {
                                videofragment.activePane = videofragment.buttonsPane;
                            } else {
                                videofragment.activePane = null;
                            }
                            if (videofragment.activePane != null) {
                                if (videofragment.activePane.getVisibility() == View.VISIBLE) {
                                    videofragment.activePane.startAnimation(videofragment.fadeOut);
                                    videofragment.activePane.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Inflated once and reused for every synopsis. It is added hidden so the
                        // fade-in below runs on first display.
                        if (videofragment.synopsisPane == null) {
                            videofragment.synopsisPane = (ConstraintLayout)videofragment.getLayoutInflater().inflate(R.layout.container_synopsis, videofragment.rootLayout, false);
                            videofragment.synopsisPane.setOnTouchListener(new app.player.TouchListener(videofragment, Objects.requireNonNull(videofragment.getContext())));
                            videofragment.synopsisPane.setVisibility(View.GONE);
                            videofragment.synopsisPane.findViewById(R.id.synopsisClose).setOnClickListener(view -> videofragment.onSynopsisClose(view));
                            videofragment.rootLayout.addView(videofragment.synopsisPane);
                            videofragment.synopsisPane.findViewById(R.id.synopsisPlay).setOnClickListener(view -> videofragment.onSynopsisPlay(view));
                            ((TextView)videofragment.synopsisPane.findViewById(R.id.synopsisHeaderClock)).setText(videofragment.clockViews.getFirst().getText());
                            // The new clock is seeded with the first clock's current text, then
                            // placed at the head of clockViews.
                            videofragment.clockViews.addFirst(videofragment.synopsisPane.findViewById(R.id.synopsisHeaderClock));
                        }

                        // The pane's tag holds the details currently displayed.
                        videofragment.synopsisPane.setTag(details);
                        TextView synopsisHeaderTitle = videofragment.synopsisPane.findViewById(R.id.headerTitle);
                        TextView programTypeView = videofragment.synopsisPane.findViewById(R.id.programType);
                        ImageView synopsisChannelLogo = videofragment.synopsisPane.findViewById(R.id.channelLogo);
                        ProgressBar synopsisProgressBar = videofragment.synopsisPane.findViewById(R.id.synopsisProgressBar);
                        RatingBar synopsisRatingBar = videofragment.synopsisPane.findViewById(R.id.ratingBar);
                        ImageView synopsisPosterImageView = videofragment.synopsisPane.findViewById(R.id.synopsisIcon);
                        ImageView synopsisChannelIcon = videofragment.synopsisPane.findViewById(R.id.synopsisChannelIcon);
                        TextView synopsisTitle = videofragment.synopsisPane.findViewById(R.id.title);
                        TextView synopsisDateTextView = videofragment.synopsisPane.findViewById(R.id.date);
                        TextView synopsisTimeTextView = videofragment.synopsisPane.findViewById(R.id.time);
                        TextView synopsisCategory = videofragment.synopsisPane.findViewById(R.id.category);
                        TextView synopsisSynopsis = videofragment.synopsisPane.findViewById(R.id.synopsis);
                        TextView actorsView = videofragment.synopsisPane.findViewById(R.id.actors);
                        TextView directorView = videofragment.synopsisPane.findViewById(R.id.director);
                        TextView countryView = videofragment.synopsisPane.findViewById(R.id.country);
                        TextView yearView = videofragment.synopsisPane.findViewById(R.id.year);
                        ImageView ageRatingView = videofragment.synopsisPane.findViewById(R.id.age);
                        synopsisHeaderTitle.setText(String.format("%s %s", details.program.channel.number, details.program.channel.name));
                        // Label order: recording, then not yet started (next, later on, tomorrow
                        // or soon), otherwise live.
                        if (details.isRecorded()) {
                            programTypeView.setText(R.string.recording);
                        } else if (!details.hasStarted()) {
                            app.epg.model2.Program channel = details.program.channel;
                            Program nextProgram = channel.getNextNode();
                            // "Next" requires an exact start-time match with the channel's next
                            // node.
                            if (nextProgram != null && nextProgram.startTime == details.startTime) {
                                programTypeView.setText(R.string.next);

                            } else {
                                Calendar start = Calendar.getInstance();
                                start.setTimeInMillis(details.startTime);
                                // 23:59:59.999 today in local time. A start at 22:00 today is
                                // "later on"; a start at 01:00 tomorrow falls through to the
                                // tomorrow check.
                                Calendar endOfToday = Calendar.getInstance();
                                endOfToday.set(Calendar.HOUR_OF_DAY, 23);
                                endOfToday.set(Calendar.MINUTE, 59);
                                endOfToday.set(Calendar.SECOND, 59);
                                endOfToday.set(Calendar.MILLISECOND, 999);

                                if (endOfToday.getTimeInMillis() > start.getTimeInMillis()) {
                                    programTypeView.setText(R.string.later_on);
                                } else {
                                    Calendar endOfTomorrow = Calendar.getInstance();
                                    endOfTomorrow.set(Calendar.HOUR_OF_DAY, 23);
                                    endOfTomorrow.set(Calendar.MINUTE, 59);
                                    endOfTomorrow.set(Calendar.SECOND, 59);
                                    endOfTomorrow.set(Calendar.MILLISECOND, 999);
                                    // The day is added after the time fields are set, giving
                                    // 23:59:59.999 tomorrow. add() rolls over month and year ends.
                                    // Anything later is "soon".
                                    endOfTomorrow.add(Calendar.DATE, 1);

                                    if (endOfTomorrow.getTimeInMillis() > start.getTimeInMillis()) {
                                        programTypeView.setText(R.string.tomorrow);
                                    } else {
                                        programTypeView.setText(R.string.soon);
                                    }
                                }
                            }
                        } else {
                            programTypeView.setText(R.string.live);
                        }

                        synopsisProgressBar.setProgress(details.program.getProgressPercent());
                        synopsisChannelLogo.setImageURI(videofragment.host.getChannelLoader().getLogoUri(details.program.channel));
                        synopsisChannelIcon.setImageURI(videofragment.host.getChannelLoader().getLogoUri(details.program.channel));
                        synopsisChannelIcon.setVisibility(View.VISIBLE);
                        // The poster is loaded only when the age check passes and an image URL
                        // exists.
                        if (userAgeAllowed && details.getImageUrl() != null)
                            Glide.with(videofragment.getActivity()).load(details.getImageUrl()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).listener(new app.player.ImageLoadListener(videofragment, synopsisChannelIcon)).into(synopsisPosterImageView);

                        String synopsisDate = BitrateFormatter.fullDateFormat.format(details.startTime);
                        // Capitalizes only the first character of the formatted date.
                        String capitalizedDate = synopsisDate.substring(0, 1).toUpperCase() + synopsisDate.substring(1);
                        synopsisRatingBar.setRating(details.starRating);
                        // The pane is reused, so any line limit or ellipsis from a previous
                        // synopsis is cleared before the new text is set.
                        synopsisSynopsis.setMaxLines(Integer.MAX_VALUE);
                        synopsisSynopsis.setEllipsize(null);
                        // Restricted programs hide both title and description behind the same
                        // placeholder.
                        if (userAgeAllowed) {
                            synopsisTitle.setText(details.title);
                            synopsisSynopsis.setText(details.description);
                        } else {
                            synopsisTitle.setText(R.string.program_restricted);
                            synopsisSynopsis.setText(R.string.program_restricted);
                        }

                        synopsisSynopsis.getViewTreeObserver().addOnGlobalLayoutListener(new app.player.LayoutListener(videofragment, synopsisSynopsis));
                        synopsisDateTextView.setText(capitalizedDate);
                        synopsisTimeTextView.setText(String.format("%s - %s.", BitrateFormatter.timeFormat.format(details.startTime), BitrateFormatter.timeFormat.format(details.endTime)));
                        synopsisCategory.setText(details.genre);
                        actorsView.setText(details.actors);
                        directorView.setText(details.director);
                        countryView.setText(details.country);
                        yearView.setText(details.year);

                        Resources resources = videofragment.getResources();
                        Context context = videofragment.getContext();
                        // The drawable is looked up by name, e.g. label "14" resolves
                        // "icon_rating_14". getIdentifier returns 0 when no such drawable exists.
                        int ratingIconId = resources.getIdentifier("icon_rating_" + details.ageRatingLabel.toLowerCase(), "drawable", context.getPackageName());
                        ageRatingView.setImageResource(ratingIconId);

                        videofragment.refreshSynopsisButton(details);
                        // Fades in only when hidden, so paging through adjacent programs does not
                        // replay the animation.
                        if (videofragment.synopsisPane.getVisibility() != View.VISIBLE) {
                            videofragment.synopsisPane.startAnimation(videofragment.fadeIn);
                            videofragment.synopsisPane.setVisibility(View.VISIBLE);
                            videofragment.synopsisPane.bringToFront();
                        }

                        // The play button takes focus on every display, including adjacent-program
                        // updates.
                        videofragment.synopsisPane.findViewById(R.id.synopsisPlay).requestFocus();
                    });
                } catch (JSONException ignored) {
                }
            }
        });
    }
}

package app.channel;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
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

public class SynopsisPresenter {
    public final VideoFragment host;
    public final Handler handler;

    public SynopsisPresenter(VideoFragment host) {
        this.handler = new Handler();
        this.host = host;
    }

    public void show(Program Program) {
        if (Program != null)
            showAdjacent(Program, null);
    }

    public final void showAdjacent(Program startTime, String playlist) {
        ApiClient.Request request = this.host.host.getApiClient().newRequest("channel_get_synopsis");
        request.addParam("channelId", startTime.channel.channelNumber);
        request.addParam("start", startTime.startTime);
        request.addParam("target", playlist);
        request.sendAsync(json -> {
            if (json != null && "success".equals(json.optString("status"))) {
                try {
                    JSONObject jSONObject = json.getJSONObject("record");
                    // programs that already ended are served as recordings
                    Program Program = jSONObject.getLong("end") < System.currentTimeMillis() ? new RecordedProgram(startTime.channel, jSONObject.getString("recordingId"), jSONObject.getLong("start"), jSONObject.getLong("end"), jSONObject.getString("title"), jSONObject.getString("titleComplement"), jSONObject.getString("rating"), jSONObject.getString("iconUrl")) : new Program(startTime.channel, jSONObject.getLong("start"), jSONObject.getLong("end"), jSONObject.getString("title"), jSONObject.getString("titleComplement"), jSONObject.getString("rating"));
                    ProgramDetails ProgramDetails = new ProgramDetails(Program, jSONObject.getLong("start"), jSONObject.getLong("end"), (float) jSONObject.getDouble("starRating"), jSONObject.getString("title"), jSONObject.getString("titleComplement"), jSONObject.getString("originalTitle"), jSONObject.getString("rating"), jSONObject.getString("category"), jSONObject.getString("description"), jSONObject.getString("country"), jSONObject.getString("productionYear"), jSONObject.getString("director"), jSONObject.getString("actors"), jSONObject.getString("iconUrl"));
                    handler.post(() -> {
                        boolean userAgeAllowed = this.host.host.parentalControl().isAllowed(ProgramDetails.program);
                        VideoFragment videofragment = this.host;
                        videofragment.pendingOverlay = false;
                        if (videofragment.channelPagerContainer.getVisibility() == View.VISIBLE) {
                            app.epg.model2.Program channel2 = videofragment.programPagerAdapter.itemAt(videofragment.channelIndex);
                            if (channel2 != null && !channel2.equals(videofragment.playerController.getCurrentItem()))
                                videofragment.pendingOverlay = true;
                        }

                        ViewGroup viewGroup = videofragment.parentalControlContainer;
                        if (viewGroup != null) {
                            viewGroup.startAnimation(videofragment.fadeOut);
                            videofragment.parentalControlContainer.setVisibility(View.GONE);
                        }

                        videofragment.hideNewMessageIcon();
                        videofragment.hideChannelNumberPane(false);
                        videofragment.hideChannelPager(true, true);
                        if (videofragment.synopsisPane == null || videofragment.synopsisPane.getVisibility() != View.VISIBLE) {
                            videofragment.synopsisReturnFocus = videofragment.rootLayout.findFocus();
                            RelativeLayout recordingListPane = videofragment.recordingListPane;
                            if (recordingListPane != null && recordingListPane.getVisibility() == View.VISIBLE) {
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

                        if (videofragment.synopsisPane == null) {
                            videofragment.synopsisPane = (ConstraintLayout)videofragment.getLayoutInflater().inflate(R.layout.container_synopsis, videofragment.rootLayout, false);
                            videofragment.synopsisPane.setOnTouchListener(new app.player.TouchListener(videofragment, Objects.requireNonNull(videofragment.getContext())));
                            videofragment.synopsisPane.setVisibility(View.GONE);
                            videofragment.synopsisPane.findViewById(R.id.synopsisClose).setOnClickListener(view -> videofragment.onSynopsisClose(view));
                            videofragment.rootLayout.addView(videofragment.synopsisPane);
                            videofragment.synopsisPane.findViewById(R.id.synopsisPlay).setOnClickListener(view -> videofragment.onSynopsisPlay(view));
                            ((TextView)videofragment.synopsisPane.findViewById(R.id.synopsisHeaderClock)).setText(videofragment.clockViews.getFirst().getText());
                            videofragment.clockViews.addFirst(videofragment.synopsisPane.findViewById(R.id.synopsisHeaderClock));
                        }

                        videofragment.synopsisPane.setTag(ProgramDetails);
                        TextView synopsisHeaderTitle = videofragment.synopsisPane.findViewById(R.id.headerTitle);
                        TextView textView2 = videofragment.synopsisPane.findViewById(R.id.programType);
                        ImageView synopsisChannelLogo = videofragment.synopsisPane.findViewById(R.id.channelLogo);
                        ProgressBar synopsisProgressBar = videofragment.synopsisPane.findViewById(R.id.synopsisProgressBar);
                        RatingBar synopsisRatingBar = videofragment.synopsisPane.findViewById(R.id.ratingBar);
                        ImageView synopsisPosterImageView = videofragment.synopsisPane.findViewById(R.id.synopsisIcon);
                        ImageView synopsisChannelIcon = videofragment.synopsisPane.findViewById(R.id.synopsisChannelIcon);
                        TextView synopsisTitle2 = videofragment.synopsisPane.findViewById(R.id.title);
                        TextView synopsisDateTextView = videofragment.synopsisPane.findViewById(R.id.date);
                        TextView synopsisTimeTextView = videofragment.synopsisPane.findViewById(R.id.time);
                        TextView synopsisCategory = videofragment.synopsisPane.findViewById(R.id.category);
                        TextView synopsisSynopsis = videofragment.synopsisPane.findViewById(R.id.synopsis);
                        TextView textview10 = videofragment.synopsisPane.findViewById(R.id.actors);
                        TextView textview11 = videofragment.synopsisPane.findViewById(R.id.director);
                        TextView textview12 = videofragment.synopsisPane.findViewById(R.id.country);
                        TextView textview13 = videofragment.synopsisPane.findViewById(R.id.year);
                        ImageView imageview = videofragment.synopsisPane.findViewById(R.id.age);
                        synopsisHeaderTitle.setText(String.format("%s %s", ProgramDetails.program.channel.title, ProgramDetails.program.channel.subtitle));
                        if (ProgramDetails.isRecorded()) {
                            textView2.setText(R.string.recording);
                        } else if (!ProgramDetails.hasStarted()) {
                            app.epg.model2.Program channel = ProgramDetails.program.channel;
                            Program node = channel.getNextNode();
                            if (node != null && node.startTime == ProgramDetails.startTime) {
                                textView2.setText(R.string.next);

                            } else {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(ProgramDetails.startTime);
                                Calendar calendar2 = Calendar.getInstance();
                                calendar2.set(Calendar.HOUR_OF_DAY, 23);
                                calendar2.set(Calendar.MINUTE, 59);
                                calendar2.set(Calendar.SECOND, 59);
                                calendar2.set(Calendar.MILLISECOND, 999);

                                if (calendar2.getTimeInMillis() > calendar.getTimeInMillis()) {
                                    textView2.setText(R.string.later_on);
                                } else {
                                    Calendar calendar3 = Calendar.getInstance();
                                    calendar3.set(Calendar.HOUR_OF_DAY, 23);
                                    calendar3.set(Calendar.MINUTE, 59);
                                    calendar3.set(Calendar.SECOND, 59);
                                    calendar3.set(Calendar.MILLISECOND, 999);
                                    calendar3.add(Calendar.DATE, 1);

                                    if (calendar3.getTimeInMillis() > calendar.getTimeInMillis()) {
                                        textView2.setText(R.string.tomorrow);
                                    } else {
                                        textView2.setText(R.string.soon);
                                    }
                                }
                            }
                        } else {
                            textView2.setText(R.string.live);
                        }

                        synopsisProgressBar.setProgress(ProgramDetails.program.getProgressPercent());
                        synopsisChannelLogo.setImageURI(videofragment.host.getChannelLoader().getLogoUri(ProgramDetails.program.channel));
                        synopsisChannelIcon.setImageURI(videofragment.host.getChannelLoader().getLogoUri(ProgramDetails.program.channel));
                        synopsisChannelIcon.setVisibility(View.VISIBLE);
                        if (userAgeAllowed && ProgramDetails.getImageUrl() != null)
                            Glide.with(videofragment.getActivity()).load(ProgramDetails.getImageUrl()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).listener(new app.player.ImageLoadListener(videofragment, synopsisChannelIcon)).into(synopsisPosterImageView);

                        String synopsisDate = BitrateFormatter.fullDateFormat.format(ProgramDetails.startTime);
                        String synopsisDate2 = synopsisDate.substring(0, 1).toUpperCase() + synopsisDate.substring(1);
                        synopsisRatingBar.setRating(ProgramDetails.rating);
                        synopsisSynopsis.setMaxLines(Integer.MAX_VALUE);
                        synopsisSynopsis.setEllipsize(null);
                        if (userAgeAllowed) {
                            synopsisTitle2.setText(ProgramDetails.title);
                            synopsisSynopsis.setText(ProgramDetails.cast);
                        } else {
                            synopsisTitle2.setText(R.string.program_restricted);
                            synopsisSynopsis.setText(R.string.program_restricted);
                        }

                        synopsisSynopsis.getViewTreeObserver().addOnGlobalLayoutListener(new app.player.LayoutListener(videofragment, synopsisSynopsis));
                        synopsisDateTextView.setText(synopsisDate2);
                        synopsisTimeTextView.setText(String.format("%s - %s.", BitrateFormatter.timeFormat.format(ProgramDetails.startTime), BitrateFormatter.timeFormat.format(ProgramDetails.endTime)));
                        synopsisCategory.setText(ProgramDetails.genre);
                        textview10.setText(ProgramDetails.language);
                        textview11.setText(ProgramDetails.country);
                        textview12.setText(ProgramDetails.director);
                        textview13.setText(ProgramDetails.year);

                        Resources resources = videofragment.getResources();
                        Context context = videofragment.getContext();
                        int identifier = resources.getIdentifier("icon_rating_" + ProgramDetails.episodeLabel.toLowerCase(), "drawable", context.getPackageName());
                        imageview.setImageResource(identifier);

                        videofragment.refreshSynopsisButton(ProgramDetails);
                        if (videofragment.synopsisPane.getVisibility() != View.VISIBLE) {
                            videofragment.synopsisPane.startAnimation(videofragment.fadeIn);
                            videofragment.synopsisPane.setVisibility(View.VISIBLE);
                            videofragment.synopsisPane.bringToFront();
                        }

                        videofragment.synopsisPane.findViewById(R.id.synopsisPlay).requestFocus();
                    });
                } catch (JSONException ignored) {
                }
            }
        });
    }
}

/*
 * Runs a TV-style video player screen. It builds the player and its overlay panes, routes
 * remote-control keys, taps and swipes to them, and keeps visibility, focus and clocks consistent
 * as panes open and close. Most views are looked up once in onCreateView, while the recording
 * list, menu and parental control pane are inflated on demand and set back to null when removed,
 * so a null field means that pane is closed. Overlays with a clock push it onto the front of
 * clockViews and pop it on close, and refreshClock writes only the front one. One pendingAction,
 * run by pinVerifier after a four-digit PIN, serves both the blocking pane and the menu's PIN
 * prompts; showMenu and closeMenu save and restore it around the menu. Delayed hides (channel
 * pager, typed channel number, info message) are Runnables on one Handler that are removed before
 * being posted again.
 */
package app.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.recyclerview.widget.DefaultItemAnimator;

import br.com.teltania.core.view.BitrateGraph;
import br.com.teltania.core.view.VerticalViewPager;
import br.com.teltania.iptv.R;

import app.player.api.ApiMethods;
import app.epg.model.Announcement;
import app.epg.model2.Program;
import app.epg.model.ProgramDetails;
import app.epg.model.RecordedProgram;
import app.player.data.SynopsisReminderHelper;
import app.epg.model2.Channel;
import app.epg.model2.ScheduleEntry;
import app.epg.ChannelAdapter;
import app.epg.ChannelWatchingAdapter;
import app.epg.DeviceAdapter;
import app.epg.EpgChannelAdapter;
import app.epg.EpgPagerAdapter2;
import app.epg.MessageAdapter;
import app.epg.ProgramGuidePagerAdapter;
import app.epg.RecordingAdapter;
import app.gesture.SwipeTouchListener;
import app.player2.ParentalControl;
import app.player2.PlayerController;
import app.player2.TrackSelectionHelper;
import app.channel.ApiClient;
import app.channel.AuthManager;
import app.channel.ChannelLoader;
import app.channel.SynopsisPresenter;
import app.glide.BitrateFormatter;
import app.util.StringUtil;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the video player and its overlays: channel pager, buttons pane, channel guide,
 * recording list, synopsis, menu and parental control.
 */
public class VideoFragment extends Fragment implements ViewPager.OnPageChangeListener, ChannelLoader.ChannelListener {
    /**
     * Set in onAttach from getActivity(). Every call to the account, channel loader, message
     * loader, API client and parental control goes through it, so most methods assume the fragment
     * is attached.
     */
    public AppActivity host;
    /**
     * Created near the end of onCreateView around the PlayerView. Click listeners set up earlier
     * in that method read this field only when clicked, so they already see the instance by then.
     */
    public PlayerController playerController;
    /**
     * Created last in onCreateView. refreshSynopsisButton asks it whether a future program has a
     * reminder, and onSynopsisPlay adds or removes reminders through it.
     */
    public SynopsisReminderHelper reminderHelper;
    public SynopsisPresenter synopsisPresenter;
    /**
     * The private "Setup" preferences. lastChannel, originalAudio, subtitleActive and
     * videoPreference are read and written through this object.
     */
    public SharedPreferences settings;

    /**
     * Loaded once in onCreateView and shared by many views. Panes that need an end-of-animation
     * callback (guide, menu, synopsis, recording list, program list) load a fresh Animation
     * instead, because a listener set on one of these shared instances would fire for every view
     * that uses it.
     */
    public Animation fadeIn;
    public Animation fadeOut;
    public Animation slideInBottom;
    public Animation slideOutBottom;
    public Animation slideInLeft;
    public Animation slideOutLeft;

    /**
     * Error text set by handleMediaError. onItemChanged and updateBufferingState hide it again.
     */
    public TextView mediaMessage;
    public TextView timeDisplay;
    /**
     * The channel number being typed, always three characters with leading zeros (for example
     * "075"). Visible only while a number is being entered.
     */
    public TextView channelDisplay;
    /**
     * Short notice shown by showOverlayMessage and faded out 3 s later by hideInfoMessageTask.
     */
    public TextView infoMessage;
    public TextView infoAudio;
    public TextView infoSubtitle;
    /**
     * Spinner shown while waitingForStream is set for a non-radio item. The parental control pane
     * and the media error messages hide it.
     */
    public ProgressBar bufferingIndicator;

    /**
     * Hidden by BACK through hideBitratePane, which also clears the graph so it starts empty the
     * next time it is shown.
     */
    public RelativeLayout bitratePane;
    public BitrateGraph bitrateGraph;
    public TextView bitrateResolution;

    /**
     * Root that on-demand panes are added to and removed from. Its isInTouchMode() decides whether
     * the recording channel list slides or just appears.
     */
    public ConstraintLayout rootLayout;
    /**
     * Shown by updateNewMessageIndicator and hidden by hideNewMessageIcon. A click opens the menu
     * on its messages tab.
     */
    public ConstraintLayout newMessageIcon;
    public TextView newMessageCount;

    /**
     * Pages are the channel list shifted by one: a channel at index i sits on page i + 1, and the
     * first and last pages are the wrap-around copies handled in showPlaybackControls.
     */
    public ViewPager channelPager;
    public RelativeLayout channelPagerContainer;
    /**
     * Rebound through notifyDataSetChanged whenever the clock ticks, the parental control pane
     * opens or closes, or blocking options change, so its pages show current programs and
     * restrictions.
     */
    public ProgramGuidePagerAdapter programPagerAdapter;

    /**
     * Playback buttons pane. Its visibility is the main switch in key handling: most D-pad
     * handlers do nothing while it is visible, so focus moves between its buttons.
     */
    public LinearLayout buttonsPane;
    /**
     * Shown instead of channelPager inside channelPagerContainer while a recording plays. It holds
     * the seek bar and the transport buttons.
     */
    public ConstraintLayout recordingPane;

    /**
     * Non-null only while the recording list exists. showRecordingList builds it together with the
     * fields down to recordingAdapter, and hideRecordingList sets them all back to null.
     */
    public RelativeLayout recordingListPane;
    public RelativeLayout recordingChannelListContainer;
    public RecyclerView recordingChannelList;
    public RecyclerView recordingList;
    /**
     * Four-column grid; the adapter's scroll listener receives it to decide when to load more.
     */
    public GridLayoutManager recordingLayoutManager;
    public ChannelAdapter recordingChannelAdapter;
    public RecordingAdapter recordingAdapter;

    /**
     * The channel guide is part of the layout and is only shown or hidden, never removed. Its
     * visibility makes isNavigationAllowed false.
     */
    public RelativeLayout epgContainer;
    /**
     * Category column of the guide. While it is open, the radio grid is shifted right by the
     * channel column width.
     */
    public RelativeLayout epgChannelCategoryContainer;
    public LinearLayout epgChannelCategory;
    /**
     * Both guide pagers start on page 1. Code that resets them also moves them to page 1, and
     * their page listeners load a page once it has settled.
     */
    public VerticalViewPager channelEpgPager;
    public VerticalViewPager radioPager;
    public EpgChannelAdapter epgChannelAdapter;
    public EpgPagerAdapter2 radioAdapter;

    /**
     * Null when the menu is closed. While it slides out it is GONE but still non-null until its
     * animation ends; closeMenu and showMenu rely on both states.
     */
    public RelativeLayout menuPane;
    /**
     * Its tag holds the ProgramDetails on display. The D-pad handlers, refreshClock and
     * onSynopsisPlay cast that tag without a null check while the pane is visible.
     */
    public ViewGroup synopsisPane;
    /**
     * Removed and set to null at the end of its slide-out in hideProgramListPane.
     */
    public LinearLayout programListPane;

    /**
     * Non-null while content is blocked behind the PIN. parentalControlContainer is the part faded
     * out while other panes cover the screen and faded back when they close.
     */
    public ConstraintLayout parentalControlPane;
    public ConstraintLayout parentalControlContainer;
    /**
     * PIN keypad of the blocking pane. It is shown only together with the buttons pane, and its
     * visibility also stops D-pad channel changes.
     */
    public LinearLayout parentalControlNumericPad;
    /**
     * These views point either at the blocking pane or at the menu's PIN page. showMenu rebinds
     * them to the menu, and closeMenu points them back at the blocking pane if it exists.
     */
    public TextView parentalControlBlockedText;
    public TextView parentalControlDigit1;
    public TextView parentalControlDigit2;
    public TextView parentalControlDigit3;
    public TextView parentalControlDigit4;

    /**
     * The buttons pane hidden by showChannelGrid, shown again by hideChannelGrid(true). It is
     * cleared whenever the guide closes.
     */
    public View paneToRestore;
    /**
     * Focused view inside the buttons pane when the guide opened; hideChannelGrid gives it focus
     * back after restoring the pane.
     */
    public View focusBeforeButtons;
    /**
     * Focus inside the guide before the category column opened. Choosing a different category
     * clears it, so the guide's first item is focused instead.
     */
    public View focusBeforeEpg;
    /**
     * Pane and focus that hideSynopsisPane(true) restores when the synopsis closes. Both are
     * cleared there in every case.
     */
    public View activePane;
    public View synopsisReturnFocus;

    /**
     * Run by pinVerifier after a PIN is accepted. A non-null value makes handleDigitKey send
     * digits to the PIN instead of channel tuning.
     */
    public Runnable pendingAction;
    /**
     * The blocking pane's action, parked while the menu's PIN prompts use pendingAction. closeMenu
     * puts it back.
     */
    public Runnable savedPendingAction;
    /**
     * First entry of the new PIN, held until the confirmation prompt compares it with the second
     * entry.
     */
    public String pendingPin;

    // Clocks that are refreshed; the first one is the one on top.
    public final LinkedList<TextView> clockViews = new LinkedList<>();
    /**
     * Last page selected in channelPager, set by onPageSelected. showChannelGrid treats 0, the
     * copy page, as no focused channel.
     */
    public int channelIndex = 0;
    /**
     * Last settled page of the guide pager; a page is loaded only when the pager settles on a page
     * other than this one.
     */
    public int channelPagePosition = 0;
    public int radioPagePosition = 0;
    /**
     * Unforced hide, so the pager stays on screen while nothing is playing. resetOverlayTimeout
     * posts it 5 s out.
     */
    public final Runnable hideChannelPagerTask = () -> hideChannelPager(false, true);
    /**
     * Fires 3 s after the last digit and tunes to the typed number unless it is "000".
     */
    public final Runnable hideChannelNumberTask = () -> hideChannelNumberPane(true);
    public final Runnable hideInfoMessageTask = this::hideInfoMessage;
    /**
     * Carries every delayed and posted task of the fragment. onDestroy drops all of them at once
     * with removeCallbacksAndMessages(null).
     */
    public final Handler handler = new Handler();
    /**
     * True while the user drags the seek bar, so updateSeekBar does not move the thumb under the
     * finger.
     */
    public boolean seekTracking = false;
    /**
     * Gates every automatic re-showing of the pager, buttons pane, parental container and message
     * icon. While false, a tap on the clear video goes to host.onVideoTapped.
     */
    public boolean overlaysEnabled = false;
    /**
     * True while the user moves the channel pager by hand (D-pad left/right or drag).
     * showPlaybackControls then leaves the pager where it is instead of snapping it back to the
     * playing channel.
     */
    public boolean browsingPager = false;
    /**
     * Tag of the category chosen in the guide; "RADIO" switches the guide to the radio pager.
     */
    public String selectedCategory = "ALL_CHANNELS";
    /**
     * When set, hideSynopsisPane(true) shows the playback controls instead of restoring
     * activePane.
     */
    public boolean pendingOverlay = false;

    // Time of the last key pressed, used to cancel continuous keypresses.
    public long lastKeyTime = 0L;

    // keyCode of the last key pressed, used to cancel continuous keypresses.
    public int lastKeyCode = 0;

    // Shows how long the PIN entry stays blocked after too many failed attempts.
    public final Runnable blockedCountdown = new Runnable() {
        // Runs only while the blocked text view is bound. Each tick posts itself again 1 s later
        // until the remaining time reaches zero, and then hides the text.
        @Override
        public void run() {
            if (parentalControlBlockedText != null) {
                ParentalControl parentalControl = host.parentalControl();
                int countdown;
                // Lockout lasts 60 s after the last failure once three have piled up. Example:
                // three failures, the last one 15 s ago, gives (lastAttemptTime + 60000 - now) /
                // 1000 = 45 s shown; with fewer than three failures nothing is shown.
                if (parentalControl.failedAttempts >= 3L) {
                    countdown = (int) (parentalControl.lastAttemptTime + 60000L - System.currentTimeMillis()) / 1000;
                } else {
                    countdown = 0;
                }

                if (countdown > 0) {
                    parentalControlBlockedText.setText(String.format(getString(R.string.parental_control_blocked), countdown));
                    parentalControlBlockedText.setVisibility(View.VISIBLE);
                    parentalControlBlockedText.postDelayed(blockedCountdown, 1000L);
                } else {
                    parentalControlBlockedText.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Digits typed so far, from zero to four. Cleared after each verification and whenever the
     * blocking pane or a prompt opens.
     */
    public final StringBuilder pinEntry = new StringBuilder();
    /**
     * False for the new-PIN and confirmation prompts of the menu. Any four digits are then
     * accepted, and the action reads what was typed.
     */
    public boolean passwordRequired = true;

    // Runnable that verifies the complete PIN.
    public final Runnable pinVerifier = () -> {
        // handlePinDigit posts this 500 ms after the fourth digit. A shorter entry does nothing,
        // and the buffer is kept.
        if (pinEntry.length() == 4) {
            boolean accepted = true;

            // Without the password requirement, accepted stays true and no request is sent.
            if (passwordRequired) {
                ParentalControl parentalControl = host.parentalControl();
                String pin = pinEntry.toString();
                accepted = false;

                // While locked out, no request is sent and the attempt is not counted, but the
                // entry still counts as rejected, so the digits are cleared and the countdown
                // shown.
                if (!parentalControl.isLockedOut()) {
                    // The PIN is validated by the server with PARENTAL_CONTROL_VALIDATE. Only a
                    // JSON status of "success" accepts it; a null response or a missing status
                    // counts as a failure.
                    ApiClient.Request request = parentalControl.host.getApiClient().newRequest(ApiMethods.PARENTAL_CONTROL_VALIDATE);
                    request.addParam("password", pin);
                    JSONObject response = request.sendAndWait();
                    if (response != null) {
                        try {
                            if ("success".equals(response.getString("status"))) {
                                parentalControl.failedAttempts = 0L;
                                parentalControl.lastAttemptTime = 0L;
                                accepted = true;
                            }
                        } catch (JSONException ignored) {
                        }
                    }

                    // Example: failures at 0 s, 10 s and 25 s count 1, 2 and 3, because each comes
                    // within 20 s of the one before. A later failure more than 20 s after the
                    // previous one starts again at 1.
                    if (!accepted) {
                        // Failures less than 20 seconds apart add up.
                        if (parentalControl.lastAttemptTime + 20000L > System.currentTimeMillis()) {
                            parentalControl.failedAttempts += 1L;
                        } else {
                            parentalControl.failedAttempts = 1L;
                        }
                        parentalControl.lastAttemptTime = System.currentTimeMillis();
                    }
                }
            }

            if (accepted) {
                // The action is read into a local before it runs because it may replace
                // pendingAction itself, as the change-PIN flow does when it opens the confirmation
                // prompt.
                Runnable action = pendingAction;
                if (action != null) {
                    action.run();
                }
            } else {
                // On rejection the stars are cleared and the countdown restarted, so a new lockout
                // shows at once.
                parentalControlDigit1.setText("");
                parentalControlDigit2.setText("");
                parentalControlDigit3.setText("");
                parentalControlDigit4.setText("");
                parentalControlBlockedText.post(blockedCountdown);
            }

            // Cleared only after the action has run. Actions that need the typed digits, such as
            // the first step of the PIN change, must copy them before returning.
            pinEntry.setLength(0);
        }
    };
    /**
     * Read by updateBufferingState to choose between the spinner and a plain view, or to forward
     * the state to the radio adapter.
     */
    public boolean waitingForStream = false;
    /**
     * Recorded by showMenu. closeMenu brings the buttons pane back only if it was visible when the
     * menu opened.
     */
    public boolean buttonsWereVisible = false;

    // Update text and visibility of "new messages" icon.
    @SuppressLint("StringFormatInvalid")
    public final void updateNewMessageIndicator() {
        // The icon appears only alongside the channel pager or the buttons pane. It is updated
        // only when it is not already visible, so its text is set once as it fades in. Example: 1
        // unread gives the singular string, 3 gives the plural string formatted with 3.
        if (overlaysEnabled && ((channelPagerContainer.getVisibility() == View.VISIBLE) || (buttonsPane.getVisibility() == View.VISIBLE))) {
            int newMessageQty = host.getMessageLoader().unreadCount;

            if (newMessageQty > 0 && newMessageIcon.getVisibility() != View.VISIBLE) {
                if (newMessageQty == 1) {
                    newMessageCount.setText(R.string.new_message);
                } else {
                    newMessageCount.setText(getString(R.string.new_messages, newMessageQty));
                }
                newMessageIcon.startAnimation(fadeIn);
                newMessageIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDetach() {
        // Lifecycle callback; the superclass method runs first.
        super.onDetach();

        // host is null when getActivity() returned null in onAttach.
        if (host != null) {
            host.setVideoFragment(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // refreshClock also rebinds the pager and guide clocks, refreshes the synopsis progress
        // and calls playerController.update().
        refreshClock();

        // Start playing the last selected item
        playerController.loadCurrentItem();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback pauses through setPlayWhenReady(false) rather than stopping, and onResume
        // reloads the current item.
        playerController.setPlayWhenReady(false);

        // If the user was asked for password and cancelled, it should be asked again later.
        host.parentalControl().authorized = false;
    }

    // Open the recording channel selector.
    public void showRecordingChannelList() {
        // Does nothing until the recording list exists.
        if (recordingChannelListContainer != null) {
            // The channel list has one extra row before the channels, so a channel at index 4 is
            // row 5. A null or unknown channel gives indexOf -1, which selects row 0.
            int currentPosition = recordingChannelAdapter.channels.indexOf(recordingAdapter.channel) + 1;
            recordingChannelList.scrollToPosition(currentPosition);
            // Focus is requested 200 ms after scrolling, once the row is likely laid out. If its
            // holder is still not bound by then, focus stays where it was.
            handler.postDelayed(() -> {
                RecyclerView.ViewHolder holder = recordingChannelList.findViewHolderForAdapterPosition(currentPosition);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
            }, 200L);

            recordingChannelListContainer.setVisibility(View.VISIBLE);

            // The slide-in only plays in touch mode; with a remote control the list just appears.
            if (rootLayout.isInTouchMode()) {
                recordingChannelListContainer.startAnimation(slideInLeft);
            }
        }
    }

    /**
     * The list is built only when none exists, so a second call while it is open or sliding out
     * does nothing.
     */
    public final void showRecordingList() {
        PlayerController.PlaybackItem currentItem = playerController.getCurrentItem();

        if (recordingListPane == null) {
            // The buttons pane and the parental container are hidden here; hideRecordingList(true)
            // brings them back.
            hideNewMessageIcon();
            buttonsPane.startAnimation(fadeOut);
            buttonsPane.setVisibility(View.GONE);

            if (parentalControlContainer != null) {
                parentalControlContainer.startAnimation(fadeOut);
                parentalControlContainer.setVisibility(View.GONE);
            }

            // A live channel lists its own recordings, and a recording lists its channel's. A
            // channel without catch-up is replaced by null, and updateRecordingListHeader then
            // shows the continue-watching list.
            Program channel = currentItem instanceof Program ? (Program) currentItem : currentItem instanceof RecordedProgram ? ((RecordedProgram) currentItem).channel : null;
            if (channel != null && !channel.hasCatchUp) {
                channel = null;
            }

            // Inflated with rootLayout only for its layout parameters and added to it later with
            // addView.
            recordingListPane = (RelativeLayout) getLayoutInflater().inflate(R.layout.container_recording_list, rootLayout, false);

            recordingListPane.findViewById(R.id.recordingListClose).setOnClickListener(v -> hideRecordingList(true));
            recordingListPane.findViewById(R.id.recordingListClose).setFocusable(false);
            recordingListPane.findViewById(R.id.header).setOnClickListener(v -> {
                if (recordingChannelListContainer != null) {
                    if (recordingChannelListContainer.getVisibility() != View.VISIBLE) {
                        showRecordingChannelList();
                    } else {
                        hideRecordingChannelList();
                    }
                }
            });

            // Add the clock to the update list.
            ((TextView) recordingListPane.findViewById(R.id.recordingListClock)).setText(clockViews.getFirst().getText());
            // The new clock is seeded with the current top clock's text before it is pushed, so it
            // shows the time until the next refreshClock.
            clockViews.addFirst(recordingListPane.findViewById(R.id.recordingListClock));
            recordingChannelListContainer = recordingListPane.findViewById(R.id.recordingChannelListContainer);
            recordingChannelList = recordingListPane.findViewById(R.id.recordingChannelList);
            recordingList = recordingListPane.findViewById(R.id.recordingListContainer);
            recordingChannelListContainer.setOnClickListener(v -> hideRecordingChannelList());

            // Prepare recording list and recording channel list.
            recordingLayoutManager = new GridLayoutManager(Objects.requireNonNull(getContext()), 4);
            // The adapter is created before the scroll listener, which needs both the adapter and
            // the layout manager to load further pages.
            recordingAdapter = new RecordingAdapter(this);

            recordingList.setHasFixedSize(true);
            recordingList.setPreserveFocusAfterLayout(true);
            recordingList.setLayoutManager(recordingLayoutManager);
            recordingList.setItemAnimator(new DefaultItemAnimator());
            recordingList.addOnScrollListener(new RecordingAdapter.ScrollListener(recordingAdapter, recordingLayoutManager));
            recordingList.setAdapter(recordingAdapter);

            recordingChannelAdapter = new ChannelAdapter(this);
            recordingChannelList.setAdapter(recordingChannelAdapter);
            recordingChannelList.setHasFixedSize(true);
            recordingChannelList.setPreserveFocusAfterLayout(true);
            recordingChannelList.setLayoutManager(new GridLayoutManager(getContext(), 1));
            recordingChannelList.setItemAnimator(new DefaultItemAnimator());

            // The pane is added before it is animated and focused. updateRecordingListHeader then
            // sets the channel and loads page 0.
            rootLayout.addView(recordingListPane);

            recordingListPane.startAnimation(slideInBottom);
            recordingListPane.requestFocus();
            updateRecordingListHeader(channel);
        }
    }

    // Advance subtitle selection.
    public final void cycleSubtitleTrack() {
        PlayerController controller = playerController;

        // Does nothing until the player has reported its tracks.
        if (controller.trackInfo.get() != null) {
            controller.notifyTrackChange = true;

            TrackSelectionHelper helper = controller.trackSelection;

            // Select the next subtitle option; -1 turns subtitles off.
            if (helper.textTrackCount > 0) {
                // Cycles through the subtitle tracks and then "off". Example with 2 tracks: -1 →
                // (1 % 3) - 1 = 0, 0 → 1, 1 → (3 % 3) - 1 = -1.
                helper.selectedTextIndex = ((helper.selectedTextIndex + 2) % (helper.textTrackCount + 1)) - 1;

                // The same index is applied to every text group.
                for (TrackSelectionHelper.Category category : helper.textGroups) {
                    TrackSelectionHelper.Category.applyOverride(category, helper.selectedTextIndex);
                }
            }

            // Update the subtitle label.
            controller.applySubtitleSelection(controller.trackSelection.getSelectedTextIndex(), controller.trackSelection.getTextLabel());
        }
    }

    public void refreshClock() {
        // Global Clock
        String now = BitrateFormatter.timeFormat.format(new Date());
        // timeDisplay is refreshed on its own; only the front entry of clockViews, the clock of
        // the topmost overlay, is written.
        timeDisplay.setText(now);

        // Banner Clock
        clockViews.getFirst().setText(now);

        // Rebinding the pager refreshes its program times and progress on each clock tick.
        programPagerAdapter.notifyDataSetChanged();

        if (epgChannelAdapter != null) {
            epgChannelAdapter.updateClock();
        }

        if (radioAdapter != null) {
            radioAdapter.updateClock();
        }

        // Synopsis
        if (synopsisPane != null && synopsisPane.getVisibility() == View.VISIBLE) {
            // The tag is the ProgramDetails on display. Rechecking the button lets a future
            // program turn from "reminder" to "watch" once its start time passes.
            ProgramDetails details = (ProgramDetails) synopsisPane.getTag();

            if (details != null) {
                ((ProgressBar) synopsisPane.findViewById(R.id.synopsisProgressBar)).setProgress(details.program.getProgressPercent());

                refreshSynopsisButton(details);
            }
        }
        playerController.update();
    }

    // Hide the playback controls panel (if visible).
    public void hideButtonsPane() {
        if (buttonsPane.getVisibility() == View.VISIBLE) {
            // The PIN keypad is hidden together with the buttons; showButtonsPane brings it back.
            if (parentalControlNumericPad != null) {
                parentalControlNumericPad.setVisibility(View.GONE);
            }

            buttonsPane.startAnimation(slideOutBottom);
            buttonsPane.setVisibility(View.GONE);

            // When nothing is playing, the channel pager replaces the buttons so some controls
            // stay on screen. showPlaybackControls calls this method again, but the buttons are
            // already GONE by then, so the call returns at once.
            if (overlaysEnabled && !playerController.isPlaying()) {
                showPlaybackControls(true);
            } else {
                hideNewMessageIcon();
            }
        }
    }

    // Play, add a reminder or remove a reminder, depending on the synopsis button state.
    public void onSynopsisPlay(View v) {
        if (synopsisPane != null) {
            // The tag is set by refreshSynopsisButton: "play" for started programs and recordings,
            // "insert" or "delete" for future ones.
            if ("play".equals(synopsisPane.findViewById(R.id.synopsisPlay).getTag())) {
                app.epg.model.Program program = ((ProgramDetails) synopsisPane.getTag()).program;
                // A recording is played as itself, any other program by tuning to its live
                // channel.
                playerController.setCurrentItem(program instanceof RecordedProgram ? (RecordedProgram) program : program.channel);

                // Both panes close without transitions, so no earlier pane is restored over the
                // new playback.
                hideSynopsisPane(false);
                hideRecordingList(false);
            } else if ("insert".equals(synopsisPane.findViewById(R.id.synopsisPlay).getTag())) {
                reminderHelper.addReminder((ProgramDetails) synopsisPane.getTag());
            } else if ("delete".equals(synopsisPane.findViewById(R.id.synopsisPlay).getTag())) {
                reminderHelper.removeReminder((ProgramDetails) synopsisPane.getTag());
            }
        }
    }

    // Handle menu option click, show the selected pane and hide the others.
    public final void onMenuButtonClick(View view) {
        // Every tab click refreshes the account data before the panes are switched.
        host.account().refresh();
        // Every option closes the new device pane, whose code is then no longer polled.
        host.account().stopHashThread();

        // Buttons
        menuPane.findViewById(R.id.menuButtonAudio).setSelected(view.getId() == R.id.menuButtonAudio);
        menuPane.findViewById(R.id.menuButtonSubtitle).setSelected(view.getId() == R.id.menuButtonSubtitle);
        menuPane.findViewById(R.id.menuButtonVideo).setSelected(view.getId() == R.id.menuButtonVideo);
        menuPane.findViewById(R.id.menuButtonParentalControl).setSelected(view.getId() == R.id.menuButtonParentalControl);
        menuPane.findViewById(R.id.menuButtonMessages).setSelected(view.getId() == R.id.menuButtonMessages);
        menuPane.findViewById(R.id.menuButtonMyDevices).setSelected(view.getId() == R.id.menuButtonMyDevices);
        menuPane.findViewById(R.id.menuButtonMyAccount).setSelected(view.getId() == R.id.menuButtonMyAccount);

        // Panes.
        menuPane.findViewById(R.id.menuPaneAudio).setVisibility(view.getId() == R.id.menuButtonAudio ? View.VISIBLE : View.GONE);
        menuPane.findViewById(R.id.menuPaneSubtitle).setVisibility(view.getId() == R.id.menuButtonSubtitle ? View.VISIBLE : View.GONE);
        menuPane.findViewById(R.id.menuPaneVideo).setVisibility(view.getId() == R.id.menuButtonVideo ? View.VISIBLE : View.GONE);
        menuPane.findViewById(R.id.menuPaneParentalControlPassword).setVisibility(view.getId() == R.id.menuButtonParentalControl ? View.VISIBLE : View.GONE);
        menuPane.findViewById(R.id.menuPaneMessages).setVisibility(view.getId() == R.id.menuButtonMessages ? View.VISIBLE : View.GONE);
        menuPane.findViewById(R.id.menuPaneMyDevices).setVisibility(view.getId() == R.id.menuButtonMyDevices ? View.VISIBLE : View.GONE);
        menuPane.findViewById(R.id.menuPaneMyAccount).setVisibility(view.getId() == R.id.menuButtonMyAccount ? View.VISIBLE : View.GONE);

        // Sub-pages are always hidden, so a tab click lands on the tab's main page. BACK relies on
        // this when it clicks My Devices to leave the new-device page.
        menuPane.findViewById(R.id.menuPaneParentalControlOptions).setVisibility(View.GONE);
        menuPane.findViewById(R.id.menuPaneNewDevice).setVisibility(View.GONE);
        menuPane.findViewById(R.id.menuPaneViewMessage).setVisibility(View.GONE);
        menuPane.findViewById(R.id.menuPaneMyAccountChangePassword).setVisibility(View.GONE);

        // Parental control options are only shown after the PIN is verified.
        if (view.getId() == R.id.menuButtonParentalControl) {
            // Requires the menu's PIN views, which showMenu has already bound. The options page
            // appears only after the server accepts the PIN.
            showParentalControlPrompt(() -> {
                showParentalControlOptions();

                // Focus back to the button.
                menuPane.findViewById(R.id.menuButtonParentalControl).requestFocus();
            }, true, R.string.parental_control);
        } else if (view.getId() == R.id.menuButtonMessages) {
            ((GridView) menuPane.findViewById(R.id.messagesGrid)).setSelection(0);
        } else if (view.getId() == R.id.menuButtonMyDevices) {
            ((DeviceAdapter) ((GridView) menuPane.findViewById(R.id.myDevicesGrid)).getAdapter()).refresh();
            ((GridView) menuPane.findViewById(R.id.myDevicesGrid)).setSelection(0);
        } else if (view.getId() == R.id.menuButtonMyAccount) {
            ((TextView) menuPane.findViewById(R.id.myAccountName)).setText(host.account().accountName);
            ((TextView) menuPane.findViewById(R.id.myAccountUsername)).setText(host.account().username);
            // Requires a macAddress of at least 12 characters, or substring throws. Example:
            // "0011AABBCCDD" is shown as "0011.AABB.CCDD".
            AuthManager account = host.account();
            ((TextView) menuPane.findViewById(R.id.myAccountSerial)).setText(
                    account.macAddress.substring(0, 4) + "." + account.macAddress.substring(4, 8) + "." + account.macAddress.substring(8, 12));
            ((TextView) menuPane.findViewById(R.id.myAccountVersion)).setText(host.account().versionName);

            ((TextView) menuPane.findViewById(R.id.menuMyAccountMessage)).setText("");

            // Changing the password needs a non-empty username, and logout is disabled for
            // hardware-authenticated accounts.
            String username = host.account().username;
            menuPane.findViewById(R.id.menuButtonChangePassword).setEnabled(username != null && username.length() > 0);
            menuPane.findViewById(R.id.menuButtonLogout).setEnabled(!host.account().hasHardwareAuth);
        }

        view.requestFocus();
    }

    /**
     * Handles the remote control keys.
     *
     * @param event
     *         KeyEvent to be processed
     *
     * @return true if the event was processed.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns true when the key was handled here; false lets the activity or the focused view
        // handle it.
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // Swallow fast repeats of the same key, except for digits, delete, OK and volume.
        if ((action == KeyEvent.ACTION_DOWN) && (lastKeyCode == keyCode) && (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9) && keyCode != KeyEvent.KEYCODE_DEL
                && keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && lastKeyTime != 0L && (new Date().getTime() - lastKeyTime < 300L)) {
            // Every ACTION_UP clears lastKeyCode, so only repeated DOWN events of a held key reach
            // this point. A swallowed event does not update lastKeyTime, so a held arrow passes
            // about once every 300 ms: repeats arriving every 50 ms are dropped until 300 ms after
            // the last accepted one. The repeat is swallowed while a synopsis exists, while the
            // recording list's channel column exists but is hidden, or while no pane is open.
            if (synopsisPane != null) {
                return true;
            }
            if ((recordingChannelListContainer != null && recordingChannelListContainer.getVisibility() != View.VISIBLE)
                    || isNavigationAllowed()) {
                return true;
            }
        }

        // Shorter cooldown while the channel guide or the recording channel list is open.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (lastKeyCode == keyCode) && keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && lastKeyTime != 0L && (new Date().getTime() - lastKeyTime < 100L)) {
            // The 100 ms window also covers digits and DEL, and applies only while the guide or
            // the recording channel column is open.
            if (epgContainer.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (recordingChannelListContainer != null && recordingChannelListContainer.getVisibility() == View.VISIBLE) {
                return true;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            lastKeyCode = 0;
            lastKeyTime = 0L;
        } else {
            // Only accepted DOWN events are recorded; the checks above compare against these
            // values.
            lastKeyCode = keyCode;
            lastKeyTime = new Date().getTime();
        }

        // Long presses are left to the default handling.
        if (event.isLongPress()) {
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            // OK acts on release and only when the buttons pane is hidden; with the buttons shown
            // the method returns false and the focused button handles the key.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && (event.getRepeatCount() == 0)
                    && (buttonsPane.getVisibility() != View.VISIBLE)) {
                if ((channelDisplay != null) && (channelDisplay.getVisibility() == View.VISIBLE)) {
                    tuneToChannelNumber();
                    return true;
                }

                // With the pager up on a live channel, OK tunes to the focused page's channel if
                // it differs from the playing one, and otherwise opens the buttons pane.
                if ((channelPagerContainer.getVisibility() == View.VISIBLE) && playerController.isLiveChannel()) {
                    // channelIndex is the pager page, set by the page-change callback onPageSelected.
                    Program focusedItem = programPagerAdapter.itemAt(channelIndex);

                    // Tune to the focused channel if it is not the one playing, else show the buttons pane.
                    if ((focusedItem != null) && (!focusedItem.equals(playerController.getCurrentItem()))) {
                        playerController.setCurrentItem(focusedItem);

                        browsingPager = false;
                        return true;
                    }

                    showButtonsPane();
                    return true;
                }

                if (isVideoUnobstructed()) {
                    showPlaybackControls(true);
                    return true;
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Order of BACK: typed number; the bitrate pane when nothing covers the video;
                // synopsis; program list. With the pager hidden: buttons, menu sub-page or menu,
                // guide category or guide, recording channel column or list, else unhandled. With
                // the pager up: it closes while playing. The remaining cases fall through to
                // host.exitVideo: clear video without the bitrate pane, or the pager up while
                // nothing plays.
                case KeyEvent.KEYCODE_BACK:
                    if (event.getRepeatCount() != 0) {
                        return false;
                    }

                    if (channelDisplay != null && channelDisplay.getVisibility() == View.VISIBLE) {
                        hideChannelNumberPane(false);
                        return true;
                    }

                    if (isVideoUnobstructed()) {
                        if (bitratePane.getVisibility() == View.VISIBLE) {
                            hideBitratePane();
                            return true;
                        }
                    } else {
                        if (synopsisPane != null && synopsisPane.getVisibility() == View.VISIBLE) {
                            hideSynopsisPane(true);
                            return true;
                        }

                        if (programListPane != null && programListPane.getVisibility() == View.VISIBLE) {
                            hideProgramListPane();
                            return true;
                        }

                        if (channelPagerContainer.getVisibility() != View.VISIBLE) {
                            if (buttonsPane.getVisibility() == View.VISIBLE) {
                                hideButtonsPane();
                                return true;
                            }

                            // Each sub-page is left through the click of its own back control, so
                            // the same code path runs as for a click.
                            if (menuPane != null) {
                                // Some of the menu options have sub pages. Go back to the option first.
                                if (menuPane.findViewById(R.id.menuPaneViewMessage).getVisibility() == View.VISIBLE) {
                                    menuPane.findViewById(R.id.messageBack).performClick();
                                } else if (menuPane.findViewById(R.id.menuPaneMyAccountChangePassword).getVisibility() == View.VISIBLE) {
                                    menuPane.findViewById(R.id.menuButtonChangePasswordBack).performClick();
                                } else if (menuPane.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE) {
                                    menuPane.findViewById(R.id.menuButtonMyDevices).performClick();
                                } else {
                                    closeMenu();
                                }
                                return true;
                            }

                            if (epgContainer.getVisibility() == View.VISIBLE) {
                                if (epgChannelCategoryContainer.getVisibility() == View.VISIBLE) {
                                    hideChannelCategoryPane();
                                } else {
                                    hideChannelGrid(true);
                                }
                                return true;
                            }

                            if ((recordingListPane != null) && (recordingListPane.getVisibility() == View.VISIBLE)) {
                                if (recordingChannelListContainer.getVisibility() == View.VISIBLE) {
                                    hideRecordingChannelList();
                                } else {
                                    hideRecordingList(true);
                                }
                                return true;
                            }

                            return false;
                        }

                        // If the player is playing, close the channel pager.
                        if (playerController.isPlaying()) {
                            hideChannelPager(false, true);
                            return true;
                        }
                    }

                    host.exitVideo();
                    return true;
                // DEL removes a PIN digit only while the blocking pane exists; the menu's PIN page
                // relies on its own back button.
                case KeyEvent.KEYCODE_DEL:
                    if (parentalControlPane != null) {
                        handlePinDigit('<');
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_MENU:
                    if (event.getRepeatCount() == 0) {
                        if (menuPane == null) {
                            showMenu();
                        } else {
                            closeMenu();
                        }
                        return true;
                    }
                    return false;
                // Play and play/pause act only on recordings; for live channels the key is left
                // unhandled.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (event.getRepeatCount() == 0 && playerController.isRecording()) {
                        playerController.togglePause();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_F2:
                case KeyEvent.KEYCODE_F5:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    // Toggles the guide. It closes only when an item is loaded and not stopped;
                    // otherwise it stays open, since isNavigationAllowed is false while it is
                    // visible.
                    if (event.getRepeatCount() == 0) {
                        if ((epgContainer.getVisibility() == View.VISIBLE) && (playerController.getCurrentItem() != null) && !playerController.isStopped()) {
                            hideChannelGrid(true);
                            return true;
                        }

                        if (isNavigationAllowed()) {
                            showChannelGrid();
                            return true;
                        }
                    }
                    return false;
                // Key code 1184, F3 and the yellow key all cycle the audio track.
                case 1184:
                case KeyEvent.KEYCODE_F3:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    if ((event.getRepeatCount() == 0) && isNavigationAllowed()) {
                        cycleAudioTrack();
                        return true;
                    }
                    return false;
                // For recordings the key is consumed even when already paused. When playing, it
                // pauses and seeks to 0.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (event.getRepeatCount() == 0 && playerController.isRecording()) {
                        PlayerController controller = playerController;
                        if (controller.isPlaying() && controller.isRecording()) {
                            controller.player.setPlayWhenReady(false);
                            controller.seekTo(0L);
                        }
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                    if (event.getRepeatCount() == 0 && playerController.isRecording()) {
                        playerController.rewind();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                    if (event.getRepeatCount() == 0 && playerController.isRecording()) {
                        playerController.fastForward();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    // Inside the guide, channel up moves one page up; elsewhere it plays the next
                    // item. Channel down mirrors this.
                    if ((epgContainer.getVisibility() == View.VISIBLE) && epgChannelCategoryContainer.getVisibility() != View.VISIBLE) {
                        epgChannelAdapter.onPageJump();
                        channelEpgPager.setCurrentItem(channelEpgPager.getCurrentItem() - 1, false);
                        return true;
                    }

                    if (isNavigationAllowed()) {
                        browsingPager = false;
                        playerController.playNext();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if ((epgContainer.getVisibility() == View.VISIBLE) && epgChannelCategoryContainer.getVisibility() != View.VISIBLE) {
                        epgChannelAdapter.onPageJump();
                        channelEpgPager.setCurrentItem(channelEpgPager.getCurrentItem() + 1, false);
                        return true;
                    }

                    if (isNavigationAllowed()) {
                        browsingPager = false;
                        playerController.playPrevious();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // The digit character is the offset from KEYCODE_0, so KEYCODE_7 gives '7'.
                    // Digit keys are always consumed.
                    handleDigitKey((char) ('0' + (keyCode - KeyEvent.KEYCODE_0)));
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    return onDpadUp();
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return onDpadDown();
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return onDpadLeft();
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return onDpadRight();
                // Record opens the recording list, and only for live channels.
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                    if ((event.getRepeatCount() == 0) && playerController.isLiveChannel()) {
                        showRecordingList();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_F1:
                case KeyEvent.KEYCODE_INFO:
                case KeyEvent.KEYCODE_PROG_RED:
                    if (event.getRepeatCount() == 0) {
                        if ((synopsisPane != null) && (synopsisPane.getVisibility() == View.VISIBLE)) {
                            hideSynopsisPane(true);
                            return true;
                        }

                        if (isNavigationAllowed()) {
                            showSynopsis();
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_F4:
                case KeyEvent.KEYCODE_F6:
                case KeyEvent.KEYCODE_PROG_BLUE:
                    if ((event.getRepeatCount() == 0) && isNavigationAllowed()) {
                        cycleSubtitleTrack();
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        return false;
    }

    // Fill the channel category pane of the channel guide.
    public final void updateChannelCategories(List<Channel> groups) {
        epgChannelCategory.removeAllViews();
        // Three fixed categories plus one per group share the weight. Example: 5 groups give a
        // weight sum of 8.
        epgChannelCategory.setWeightSum(groups.size() + 3);
        addCategoryView("RADIO", R.id.channelCategoryFirst, R.drawable.icon_radio);
        addCategoryView("ALL_CHANNELS", View.NO_ID, R.drawable.icon_channel_grid);
        addCategoryView("FAVORITES", View.NO_ID, R.drawable.icon_favorites);

        for (int i = 0; i < groups.size(); i++) {
            // The last group gets the id that the first category's up-focus points at, so focus
            // wraps. With no groups, no view has that id.
            addCategoryView(groups.get(i).name, (i == groups.size() - 1) ? R.id.channelCategoryLast : View.NO_ID, 0);
        }
    }

    public void onDeviceCodeExpired(String code) {
        // Only the code currently displayed (stored as the image tag) counts; expiry of an older
        // code is ignored. The error is shown through a handler post.
        if (menuPane != null && menuPane.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE && code.equals(menuPane.findViewById(R.id.deviceActivationCode).getTag())) {
            int messageName = R.string.code_expired;
            handler.post(() -> showDeviceActivationError(messageName));
        }
    }

    // Show the device activation code as a QR code.
    public void showDeviceQrCode(String code) {
        if (menuPane != null) {
            ImageView image = menuPane.findViewById(R.id.deviceActivationCode);
            // The code is drawn pixel by pixel into a 200 × 200 bitmap. If encoding throws, the
            // bitmap is left undrawn but is still shown and tagged.
            Bitmap bm = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

            QRCodeWriter writer = new QRCodeWriter();
            try {
                BitMatrix matrix = writer.encode(code, BarcodeFormat.QR_CODE, 200, 200);

                for (int i = 0; i < matrix.getWidth(); i++) {
                    for (int j = 0; j < matrix.getHeight(); j++) {
                        bm.setPixel(i, j, matrix.get(i, j) ? Color.BLACK : Color.WHITE);
                    }
                }
            } catch (WriterException ignored) {
            }

            // The tag lets onDeviceLinked and onDeviceCodeExpired recognise this code.
            image.setTag(code);
            image.setImageBitmap(bm);
        }
    }

    // Hide the channel guide.
    public void hideChannelGrid(boolean restorePane) {
        if (epgContainer.getVisibility() == View.VISIBLE) {
            // The category column is closed first, so its margin and focus state are reset for the
            // next opening.
            hideChannelCategoryPane();

            // A player that is stopped, or that never reported tracks (for example, the guide was
            // opened with nothing playing), is stopped outright.
            if (playerController.isStopped() || playerController.trackInfo.get() == null) {
                playerController.stop();
            }

            // A fresh animation is used so that epgChannelAdapter.onHidden runs only after this
            // slide finishes.
            Animation slideOutBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);

            slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    epgChannelAdapter.onHidden();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            epgContainer.startAnimation(slideOutBottom);
            epgContainer.setVisibility(View.GONE);

            if (overlaysEnabled) {
                // With restorePane, the buttons pane hidden by showChannelGrid returns with its
                // former focus. Otherwise, when nothing plays, the pager is shown.
                if (restorePane && (paneToRestore != null)) {
                    paneToRestore.startAnimation(fadeIn);
                    paneToRestore.setVisibility(View.VISIBLE);

                    if (focusBeforeButtons != null) {
                        focusBeforeButtons.requestFocus();
                    }
                } else if (!playerController.isPlaying()) {
                    showPlaybackControls(true);
                }

                if (parentalControlContainer != null) {
                    parentalControlContainer.startAnimation(fadeIn);
                    parentalControlContainer.setVisibility(View.VISIBLE);
                }

                updateNewMessageIndicator();
            }

            // Cleared even when overlays are disabled, so a stale pane is never restored by a
            // later guide close.
            paneToRestore = null;
            focusBeforeButtons = null;
        }
    }

    // Show the channel pager or the recording pane for the current item.
    public final void showPlaybackControls(boolean active) {
        // active true also moves the pager to the playing channel. onPlaybackControlsRequested,
        // refreshAudioState and refreshSubtitleState pass false, which only refreshes labels and
        // visibility.
        PlayerController.PlaybackItem viewingProgram = playerController.getCurrentItem();

        // Needs overlays enabled, a non-radio item and no open pane; otherwise nothing changes,
        // not even the timer.
        if (overlaysEnabled && (viewingProgram != null) && !viewingProgram.isRadio() && isNavigationAllowed()) {
            hideButtonsPane();

            // Spaces become non-breaking so the labels do not wrap.
            infoAudio.setText(playerController.audioLabel().replace(' ', '\u00a0'));
            PlayerController controller = playerController;
            infoSubtitle.setText(controller.translateTrackLabel(controller.subtitleTrackLabel).replace(' ', '\u00a0'));

            if (viewingProgram instanceof Program) {
                recordingPane.setVisibility(View.GONE);
                channelPager.setVisibility(View.VISIBLE);

                // Move the pager to the current channel unless the user is browsing it.
                if (active && !browsingPager) {
                    // A channel not in the pager list gives indexOf -1, which selects copy page 0.
                    int nextPosition = programPagerAdapter.channels.indexOf(viewingProgram) + 1;

                    // Wrap-around: from the first real page (1) going to the last channel, uses
                    // copy page 0 so the pager moves left by one. With count = 12, page 1 and next 10
                    // → 0.
                    if ((channelPager.getCurrentItem() == 1) && (nextPosition == programPagerAdapter.getCount() - 2)) {
                        nextPosition = 0;
                    } else if ((channelPager.getCurrentItem() == programPagerAdapter.getCount() - 2) && (nextPosition == 1)) {
                        // The mirror case: with count = 12, page 10 going to page 1 moves to copy
                        // page 11, one step right.
                        nextPosition = programPagerAdapter.getCount() - 1;
                    }

                    channelPager.setCurrentItem(nextPosition, false);
                }
            } else if (viewingProgram instanceof RecordedProgram) {
                // For recordings the pane is filled on every call, so elapsed time, play/pause
                // icon and seek position stay current.
                ImageView programImage = recordingPane.findViewById(R.id.channelLogo);
                ImageView ageIcon = recordingPane.findViewById(R.id.programAge);
                TextView programTitle = recordingPane.findViewById(R.id.programTitle);
                TextView timeInitial = recordingPane.findViewById(R.id.progressStart);
                TextView timeFinal = recordingPane.findViewById(R.id.progressEnd);

                ChannelLoader loader = host.getChannelLoader();
                app.epg.model.Program recording = (RecordedProgram) viewingProgram;

                programImage.setImageURI(loader.getLogoUri(recording.channel));
                // Titles of content that parental control does not allow are replaced by the
                // restricted string.
                programTitle.setText(host.parentalControl().isAllowed(viewingProgram) ? recording.title : getString(R.string.program_restricted));
                // The rating icon is looked up by name, "icon_rating_" plus the lowercased label;
                // getIdentifier returns 0 when no such drawable exists.
                ageIcon.setImageResource(getResources().getIdentifier("icon_rating_" + recording.ageRatingLabel.toLowerCase(), "drawable", getContext().getPackageName()));

                timeInitial.setText(playerController.getElapsedText());
                timeFinal.setText(playerController.getDurationText());

                ImageView imagePause = recordingPane.findViewById(R.id.recordPause);
                SeekBar seekBar = recordingPane.findViewById(R.id.seekBar);

                imagePause.setImageResource(playerController.isPlaying() ? R.drawable.icon_player_pause : R.drawable.icon_player_play);
                seekBar.setProgress((int) (playerController.getProgress() * 100.0F));

                // Focus goes to the buttons-pane button only when the pane was not already on
                // screen, so a refresh does not take focus away from the user.
                if ((channelPagerContainer.getVisibility() != View.VISIBLE) || (recordingPane.getVisibility() != View.VISIBLE)) {
                    recordingPane.findViewById(R.id.showButtonsPane).requestFocus();
                }

                channelPager.setVisibility(View.GONE);
                recordingPane.setVisibility(View.VISIBLE);
            }

            // The container slides in only when it was hidden and nothing else covers the video;
            // otherwise its content is updated in place.
            if (isVideoUnobstructed()) {
                channelPagerContainer.startAnimation(slideInBottom);
                channelPagerContainer.setVisibility(View.VISIBLE);
            }

            updateNewMessageIndicator();

            // Reset the timers.
            resetOverlayTimeout();
        }
    }

    public void updateResolutionLabel() {
        bitrateResolution.setText(playerController.resolutionLabel);
    }

    public void refreshMessages() {
        if (menuPane != null) {
            // The adapter refresh is posted to the adapter's own handler rather than run here.
            MessageAdapter messageAdapter = (MessageAdapter) ((GridView) menuPane.findViewById(R.id.messagesGrid)).getAdapter();
            messageAdapter.handler.post(() -> messageAdapter.refresh());
        }

        // With unread messages the indicator may appear; with none it is hidden.
        if (host.getMessageLoader().unreadCount > 0) {
            updateNewMessageIndicator();
        } else {
            hideNewMessageIcon();
        }
    }

    // Advance audio selection.
    public final void cycleAudioTrack() {
        PlayerController controller = playerController;

        // Does nothing until the player has reported its tracks.
        if (controller.trackInfo.get() != null) {
            controller.notifyTrackChange = true;

            TrackSelectionHelper helper = controller.trackSelection;

            if (helper.audioTrackCount > 0) {
                // Wraps around the audio tracks. Example with 3 tracks: index 2 → (2 + 1) % 3 = 0.
                helper.selectedAudioIndex = (helper.selectedAudioIndex + 1) % helper.audioTrackCount;

                for (TrackSelectionHelper.Category category : helper.audioGroups) {
                    TrackSelectionHelper.Category.applyOverride(category, helper.selectedAudioIndex);
                }
            }

            controller.applyAudioSelection(controller.trackSelection.getSelectedAudioIndex(), controller.trackSelection.getAudioLabel());
        }
    }

    public final boolean onDpadDown() {
        // All four D-pad handlers act only while neither the buttons pane nor the PIN keypad is
        // visible, leaving focus movement to those panes.
        if ((buttonsPane.getVisibility() != View.VISIBLE) && ((parentalControlNumericPad == null) || (parentalControlNumericPad.getVisibility() != View.VISIBLE))) {
            // With no pane open, down plays the previous item; swipes reach this through
            // handleSwipeDown.
            if (isNavigationAllowed()) {
                browsingPager = false;

                playerController.playPrevious();
                return true;
            }

            if ((synopsisPane != null) && (synopsisPane.getVisibility() == View.VISIBLE)) {
                // Show the synopsis of the next channel that has a current program.
                Program channel = ((ProgramDetails) synopsisPane.getTag()).program.channel;
                Program nextChannel;

                // Walks the circular next links until it finds a channel with a current program.
                // If none has one, the walk stops at the channel just before the start, without
                // reaching the start again, and passes on that channel's current program.
                for (nextChannel = channel.next; nextChannel.currentProgram() == null && !nextChannel.next.equals(channel); nextChannel = nextChannel.next) {
                }

                synopsisPresenter.show(nextChannel.currentProgram());
                return true;
            }
        }

        return false;
    }

    public final boolean onDpadLeft() {
        if ((buttonsPane.getVisibility() != View.VISIBLE) && ((parentalControlNumericPad == null) || (parentalControlNumericPad.getVisibility() != View.VISIBLE))) {
            // On a recording with the video clear, left rewinds.
            if (isVideoUnobstructed() && playerController.isRecording()) {
                playerController.rewind();
                return true;
            }

            // A recording list with no rows yet hands left to the channel column.
            if ((recordingListPane != null) && (recordingList.getChildCount() == 0)) {
                showRecordingChannelList();
                return true;
            }

            if ((synopsisPane != null) && (synopsisPane.getVisibility() == View.VISIBLE)) {
                synopsisPresenter.showAdjacent(((ProgramDetails) synopsisPane.getTag()).program, "previous");
                return true;
            }

            if (isNavigationAllowed() && playerController.isLiveChannel()) {
                if (isVideoUnobstructed()) {
                    showPlaybackControls(true);
                }

                // browsingPager keeps later refreshes from snapping the pager back. Each
                // setCurrentItem triggers onPageSelected, which records channelIndex and restarts
                // the hide timer.
                browsingPager = true;
                channelPager.setCurrentItem(channelPager.getCurrentItem() - 1, false);
                return true;
            }

            // On recordings with no pane open, left only restarts the hide timer and is reported
            // as unhandled.
            if (isNavigationAllowed() && playerController.isRecording()) {
                resetOverlayTimeout();
            }
        }

        return false;
    }

    public final boolean onDpadRight() {
        if ((buttonsPane.getVisibility() != View.VISIBLE) && ((parentalControlNumericPad == null) || (parentalControlNumericPad.getVisibility() != View.VISIBLE))) {
            // On a recording with the video clear, right fast-forwards; the rest mirrors
            // onDpadLeft without the recording-list case.
            if (isVideoUnobstructed() && playerController.isRecording()) {
                playerController.fastForward();
                return true;
            }

            if ((synopsisPane != null) && (synopsisPane.getVisibility() == View.VISIBLE)) {
                synopsisPresenter.showAdjacent(((ProgramDetails) synopsisPane.getTag()).program, "next");
                return true;
            }

            if (isNavigationAllowed() && playerController.isLiveChannel()) {
                if (isVideoUnobstructed()) {
                    showPlaybackControls(true);
                }

                browsingPager = true;
                channelPager.setCurrentItem(channelPager.getCurrentItem() + 1, false);
                return true;
            }

            if (isNavigationAllowed() && playerController.isRecording()) {
                resetOverlayTimeout();
            }
        }

        return false;
    }

    public final boolean onDpadUp() {
        if ((buttonsPane.getVisibility() != View.VISIBLE) && ((parentalControlNumericPad == null) || (parentalControlNumericPad.getVisibility() != View.VISIBLE))) {
            // With no pane open, up plays the next item; the synopsis case walks the previous
            // links the same way onDpadDown walks the next ones.
            if (isNavigationAllowed()) {
                browsingPager = false;

                playerController.playNext();
                return true;
            }

            if ((synopsisPane != null) && (synopsisPane.getVisibility() == View.VISIBLE)) {
                // Show the synopsis of the previous channel that has a current program.
                Program channel = ((ProgramDetails) synopsisPane.getTag()).program.channel;
                Program previousChannel;

                for (previousChannel = channel.previous; previousChannel.currentProgram() == null && !previousChannel.previous.equals(channel); previousChannel = previousChannel.previous) {
                }

                synopsisPresenter.show(previousChannel.currentProgram());
                return true;
            }
        }

        return false;
    }

    // Show the player buttons pane.
    public final void showButtonsPane() {
        // The pager is hidden by force while the message icon stays.
        hideChannelPager(true, false);

        PlayerController.PlaybackItem currentItem = playerController.getCurrentItem();

        // Start over is offered only on live channels that have start-over or catch-up.
        if (!(currentItem instanceof RecordedProgram)) {
            Program channel = (Program) currentItem;
            if (channel.hasStartOver || channel.hasCatchUp) {
                buttonsPane.findViewById(R.id.buttonsPaneStartOver).setVisibility(View.VISIBLE);
            } else {
                buttonsPane.findViewById(R.id.buttonsPaneStartOver).setVisibility(View.GONE);
            }
        } else {
            buttonsPane.findViewById(R.id.buttonsPaneStartOver).setVisibility(View.GONE);
        }

        // While content is blocked, the PIN keypad comes up together with the buttons.
        if (parentalControlNumericPad != null) {
            showParentalControlPad();
        }

        buttonsPane.startAnimation(slideInBottom);
        buttonsPane.setVisibility(View.VISIBLE);

        buttonsPane.findViewById(R.id.buttonsPaneBack).requestFocus();
    }

    // Show the channel guide.
    public final void showChannelGrid() {
        if (epgContainer == null || epgContainer.getVisibility() != View.VISIBLE) {
            PlayerController.PlaybackItem destItem;
            // When the pager is up on a real page, the guide opens on the channel focused there,
            // which may differ from the one playing.
            if (channelIndex > 0 && channelPagerContainer != null && channelPagerContainer.getVisibility() == View.VISIBLE) {
                destItem = programPagerAdapter.itemAt(channelIndex);
            } else {
                destItem = playerController.getCurrentItem();
            }

            // Remember the buttons pane and its focus so they can be restored.
            if (buttonsPane.getVisibility() == View.VISIBLE) {
                focusBeforeButtons = rootLayout.findFocus();
                paneToRestore = buttonsPane;
            }

            // The buttons pane and its focus were saved just above, so they can be hidden now and
            // restored by hideChannelGrid(true).
            if (parentalControlContainer != null) {
                parentalControlContainer.startAnimation(fadeOut);
                parentalControlContainer.setVisibility(View.GONE);
            }

            if (paneToRestore != null && paneToRestore.getVisibility() == View.VISIBLE) {
                paneToRestore.startAnimation(fadeOut);
                paneToRestore.setVisibility(View.GONE);
            }

            // Every other overlay is closed first. closeMenu is harmless when no menu is open.
            hideNewMessageIcon();
            hideChannelNumberPane(false);
            hideSynopsisPane(false);
            hideProgramListPane();
            hideChannelPager(true, true);
            closeMenu();

            if (radioPager.getVisibility() == View.VISIBLE) {
                radioAdapter.focusPosition(0);
            } else if (destItem != null) {
                // A recording is located in the guide through its channel.
                Program playingChannel = destItem instanceof Program ? (Program) destItem : ((RecordedProgram) destItem).channel;
                int page = epgChannelAdapter.pageOf(playingChannel);
                int position = epgChannelAdapter.columnOfChannel(playingChannel);

                // A channel missing from the current category filter gives -1, and the guide falls
                // back to the top of page 1.
                if ((page >= 0) && (position >= 0)) {
                    // Focus the channel that is playing.
                    if (channelEpgPager.getCurrentItem() == page) {
                        epgChannelAdapter.focusPosition(position);
                    } else {
                        // When the channel is on another page, the position is left in
                        // pendingFocusChild for the adapter, and the pager is moved without
                        // animation.
                        epgChannelAdapter.pendingFocusChild = position;
                        channelEpgPager.setCurrentItem(page, false);
                    }
                } else if (channelEpgPager.getCurrentItem() != 1) {
                    // Page 1 is the first page of channels, as set in onCreateView.
                    epgChannelAdapter.pendingFocusChild = 0;
                    channelEpgPager.setCurrentItem(1, false);
                } else {
                    epgChannelAdapter.focusPosition(0);
                }
            } else if (channelEpgPager.getCurrentItem() != 1) {
                // Not playing anything, go to the first page and focus on top.
                epgChannelAdapter.pendingFocusChild = 0;
                channelEpgPager.setCurrentItem(1, false);
            } else {
                epgChannelAdapter.focusPosition(0);
            }

            // A fresh animation so that epgChannelAdapter.onShown runs only once the slide has
            // finished.
            Animation slideInBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);

            slideInBottom.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    epgChannelAdapter.onShown();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            this.epgContainer.startAnimation(slideInBottom);
            this.epgContainer.setVisibility(View.VISIBLE);
        }
    }

    // Release the player.
    @Override
    public void onDestroy() {
        // Releases the player: stops it and frees its components, surface and listeners.
        super.onDestroy();

        SimpleExoPlayer player = playerController.player;
        player.release();

        // The fragment and its adapters stop listening to the channel list, and what the fragment
        // still had posted is dropped.
        host.getChannelLoader().listeners.clear();
        // Clearing every ChannelLoader listener also drops listeners registered by others, not
        // just this fragment.
        handler.removeCallbacksAndMessages(null);
    }

    // Show the channel category pane.
    public void showChannelCategoryPane() {
        if (epgChannelCategoryContainer.getVisibility() != View.VISIBLE) {
            // Saved so hideChannelCategoryPane can put the focus back.
            focusBeforeEpg = rootLayout.findFocus();
            epgChannelAdapter.onCategoriesShown();

            // Shift the radio grid to the right.
            ((RelativeLayout.LayoutParams) radioPager.getLayoutParams()).leftMargin = getResources().getDimensionPixelOffset(R.dimen.epgChannelWidth);
            // The radio grid moves right by the channel column width so the categories do not
            // cover it; hideChannelCategoryPane resets the margin to 0.
            radioPager.requestLayout();

            epgChannelCategoryContainer.setVisibility(View.VISIBLE);

            // Focus the current category.
            String category = selectedCategory;

            for (int i = 0; i < epgChannelCategory.getChildCount(); i++) {
                View child = epgChannelCategory.getChildAt(i);

                // Tags are the category names set by addCategoryView. If none matches
                // selectedCategory, focus stays where it was.
                if (child.getTag().equals(category)) {
                    child.requestFocus();
                    return;
                }
            }
        }
    }

    public void onProgramListItemClick(View view) {
        // The clicked view's tag is the program; playback tunes to its channel, not to the program
        // itself.
        playerController.setCurrentItem(((app.epg.model.Program) view.getTag()).channel);

        hideProgramListPane();
    }

    // Show the channel of the recording list and load its recordings.
    public void updateRecordingListHeader(Program item) {
        if (recordingListPane != null) {
            ImageView channelLogo = recordingListPane.findViewById(R.id.recordingListChannelLogo);

            // null selects the continue-watching list, the only one that shows the remove hint.
            if (item == null) {
                channelLogo.setImageResource(R.drawable.icon_channel);
                ((TextView) recordingListPane.findViewById(R.id.recordingListChannelName)).setText(getString(R.string.continue_watching));
                recordingListPane.findViewById(R.id.recordingListInfoRemove).setVisibility(View.VISIBLE);
            } else {
                channelLogo.setImageURI(host.getChannelLoader().getLogoUri(item));
                ((TextView) recordingListPane.findViewById(R.id.recordingListChannelName)).setText(String.format("%s %s", item.number, item.name));
                recordingListPane.findViewById(R.id.recordingListInfoRemove).setVisibility(View.GONE);
            }

            // The adapter gets its channel and an empty list before loadPage(0), so the first page
            // is fetched for this channel. The channel column is closed afterwards.
            recordingAdapter.channel = item;
            recordingAdapter.recordings = new ArrayList<>();
            recordingAdapter.totalCount = -1;
            recordingAdapter.resetRecordings();
            recordingAdapter.loadPage(0);

            hideRecordingChannelList();
        }
    }

    public void updateSubtitleLabel(Boolean notify) {
        // May be called while the fragment is not attached; nothing is touched then.
        if (isAdded()) {
            PlayerController controller = playerController;
            String subtitleLabel = controller.translateTrackLabel(controller.subtitleTrackLabel);
            infoSubtitle.setText(subtitleLabel.replace(' ', '\u00a0'));

            // The pager already shows the label, so the notice appears only while it is hidden.
            if (notify && channelPagerContainer.getVisibility() != View.VISIBLE) {
                showOverlayMessage(String.format("%s: %s", getResources().getString(R.string.subtitle), subtitleLabel));
            }
        }
    }

    public final boolean handleDigitKey(char digit) {
        // Any pending PIN action, from the blocking pane or a menu prompt, takes the digits.
        if (pendingAction != null) {
            handlePinDigit(digit);
            return true;
        }

        // With the menu open and no PIN pending, digits are consumed and ignored.
        if (menuPane == null) {
            // Hide everything the user may be seeing.
            hideChannelPager(true, true);
            hideButtonsPane();
            hideRecordingList(false);
            hideChannelGrid(false);
            hideSynopsisPane(false);
            hideProgramListPane();

            StringBuilder newDigits;

            if (channelDisplay.getVisibility() == View.VISIBLE) {
                // A number is being typed; keep it without leading zeros.
                String currentNumberString = channelDisplay.getText().toString();
                // Leading zeros are stripped from the displayed number. Example: "075" gives "75";
                // "000" does not match, so typing starts over.
                Matcher m = Pattern.compile("^0*([1-9][0-9]*)$").matcher(currentNumberString);
                String foundNumber = m.find() ? m.group(1) : null;

                newDigits = foundNumber != null ? new StringBuilder(foundNumber) : new StringBuilder();
            } else {
                newDigits = new StringBuilder();
            }

            // Channel numbers have 3 digits at most.
            if (newDigits.length() < 3) {
                newDigits.append(digit);
            }

            // Typed leading zeros never count. Example: "0", "0", "5" shows "000", "000", "005";
            // "7", "5", "3" shows "007", "075", "753" and tunes at once.
            boolean complete = newDigits.length() == 3;

            while (newDigits.length() < 3) {
                newDigits.insert(0, "0");
            }

            channelDisplay.setText(newDigits.toString());
            channelDisplay.setVisibility(View.VISIBLE);

            // The 3 s timer restarts on each digit; when it fires, hideChannelNumberTask tunes to
            // the number shown.
            handler.removeCallbacks(hideChannelNumberTask);
            handler.postDelayed(hideChannelNumberTask, 3000L);

            if (complete) {
                tuneToChannelNumber();
            }
        }

        return true;
    }

    public void onItemChanged(PlayerController.PlaybackItem previousItem, PlayerController.PlaybackItem currentItem) {
        // Any channel change ends manual pager browsing.
        browsingPager = false;

        mediaMessage.setVisibility(View.GONE);

        // The radio adapter is told which station stopped and which started.
        if ((previousItem != null) && previousItem.isRadio()) {
            if (radioAdapter != null) {
                radioAdapter.onChannelStopped((Program) previousItem);
            }
        }

        if (currentItem != null) {
            if (currentItem.isRadio()) {
                if (radioAdapter != null) {
                    radioAdapter.onChannelStarted((Program) currentItem);
                }
            } else {
                // Adult channels are not saved as the last channel for next start.
                if (currentItem instanceof Program && !currentItem.isAdult()) {
                    // The number is what onChannelsLoaded looks up on the next start.
                    settings.edit().putString("lastChannel", ((Program) currentItem).number).apply();
                }

                // New video items bring up the pager unless the buttons pane is showing.
                if (buttonsPane.getVisibility() == View.GONE) {
                    showPlaybackControls(true);
                }
            }
        }
    }

    @Override
    public void onChannelsLoaded(List<Program> channels, List<Program> recent, List<Channel> groups) {
        // A recording that is playing is kept; a channel missing from both lists is replaced.
        PlayerController.PlaybackItem channelToPlay = playerController.getCurrentItem();

        // Tune to a channel if nothing valid is playing.
        if ((channelToPlay == null) || ((channelToPlay instanceof Program) && (!channels.contains(channelToPlay) && !recent.contains(channelToPlay)))) {
            // Fallback order: channel id from the launch, then the saved last channel number, then
            // the lowest number in channelsByNumber. Each step runs only if the previous one found
            // nothing.
            if (host.launchChannelId() > 0) {
                channelToPlay = host.getChannelLoader().findChannelById(host.launchChannelId());
            }

            if (channelToPlay == null) {
                String lastChannelNumber = settings.getString("lastChannel", null);

                if (lastChannelNumber != null) {
                    channelToPlay = host.getChannelLoader().findChannelByNumber(lastChannelNumber);
                }
            }

            if (channelToPlay == null) {
                // firstEntry gives the lowest key of the sorted map, or null when no channels
                // exist; the null is posted as well.
                Map.Entry<String, Program> first = host.getChannelLoader().channelsByNumber.firstEntry();
                channelToPlay = first != null ? first.getValue() : null;
            }

            final PlayerController.PlaybackItem finalChannel = channelToPlay;

            // The chosen item is set in a later handler message rather than inside this callback.
            handler.post(() -> playerController.setCurrentItem(finalChannel));
        }

        // The guide categories are rebuilt on every load, through the handler.
        handler.post(() -> updateChannelCategories(host.getChannelLoader().getChannelGroups()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        synopsisPresenter = new SynopsisPresenter(this);

        // Preferences are opened before any view code that reads settings can run.
        settings = getContext().getSharedPreferences("Setup", Context.MODE_PRIVATE);

        fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        slideInBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        slideOutBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        slideInLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);

        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.fragment_video, container, false);

        mediaMessage = layout.findViewById(R.id.mediaMessage);
        newMessageIcon = layout.findViewById(R.id.newMessageIcon);
        newMessageCount = layout.findViewById(R.id.newMessageCount);

        bitratePane = layout.findViewById(R.id.bitratePane);
        bitrateGraph = layout.findViewById(R.id.bitrateGraph);
        bitrateResolution = layout.findViewById(R.id.bitratePaneResolutionValue);

        rootLayout = layout.findViewById(R.id.videoFragmentRoot);

        timeDisplay = layout.findViewById(R.id.timeDisplay);
        // The guide clock is the bottom of the clock stack; overlays push theirs on top of it.
        clockViews.addFirst(layout.findViewById(R.id.channelGridClock));
        channelDisplay = layout.findViewById(R.id.channelDisplay);
        infoMessage = layout.findViewById(R.id.infoMessage);

        bufferingIndicator = layout.findViewById(R.id.buffering);

        channelPagerContainer = layout.findViewById(R.id.channelPagerContainer);
        channelPager = layout.findViewById(R.id.channelPager);

        channelEpgPager = layout.findViewById(R.id.channelEPGPager);
        radioPager = layout.findViewById(R.id.radioPager);

        recordingPane = layout.findViewById(R.id.recordingPane);

        infoAudio = layout.findViewById(R.id.infoAudio);
        infoSubtitle = layout.findViewById(R.id.infoSubtitle);

        epgContainer = layout.findViewById(R.id.epgContainer);
        epgChannelCategoryContainer = layout.findViewById(R.id.epgChannelCategoryContainer);
        epgChannelCategory = layout.findViewById(R.id.epgChannelCategory);

        // The icon opens the menu and clicks its Messages tab, which the menu has just created.
        newMessageIcon.setOnClickListener(v -> {
            showMenu();

            menuPane.findViewById(R.id.menuButtonMessages).performClick();
        });

        // Reset so the first settled page of each pager triggers a load.
        channelPagePosition = 0;
        radioPagePosition = 0;

        epgChannelAdapter = new EpgChannelAdapter(this);

        channelEpgPager.addOnPageChangeListener(new VerticalViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A page is loaded once the scroll has settled (offset 0) on a page other than the
                // last loaded one.
                if ((positionOffset == 0.0F) && (position != channelPagePosition)) {
                    channelPagePosition = position;

                    epgChannelAdapter.loadPage(position);
                }
            }
        });

        channelEpgPager.setAdapter(epgChannelAdapter);
        channelEpgPager.setCurrentItem(1, false);

        epgChannelCategoryContainer.setOnClickListener(v -> hideChannelCategoryPane());

        // Posted, so it runs after onCreateView has returned.
        handler.post(() -> updateChannelCategories(host.getChannelLoader().getChannelGroups()));

        radioAdapter = new EpgPagerAdapter2(this);

        radioPager.setAdapter(radioAdapter);

        radioPager.addOnPageChangeListener(new VerticalViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if ((positionOffset == 0.0F) && (position != radioPagePosition)) {
                    radioPagePosition = position;

                    radioAdapter.loadPage(position);
                }
            }
        });

        radioPager.setCurrentItem(1, false);

        // Last watched channel list.
        RecyclerView channelList = layout.findViewById(R.id.channelLastWatchedGrid);
        // The last-watched grid shows ten columns; onRecentChanged shows or hides its container.
        channelList.setLayoutManager(new GridLayoutManager(getContext(), 10, GridLayoutManager.VERTICAL, false));
        channelList.setAdapter(new ChannelWatchingAdapter(this));

        buttonsPane = layout.findViewById(R.id.buttonsPane);
        buttonsPane.findViewById(R.id.buttonsPaneBack).setOnClickListener(v -> hideButtonsPane());
        buttonsPane.findViewById(R.id.buttonsPaneSynopsis).setOnClickListener(v -> showSynopsis());
        buttonsPane.findViewById(R.id.buttonsPaneGuide).setOnClickListener(v -> showChannelGrid());
        buttonsPane.findViewById(R.id.buttonsPaneAudio).setOnClickListener(v -> cycleAudioTrack());
        buttonsPane.findViewById(R.id.buttonsPaneSubtitle).setOnClickListener(v -> cycleSubtitleTrack());
        // Start over needs a live channel with a current program. Otherwise the button does
        // nothing.
        buttonsPane.findViewById(R.id.buttonsPaneStartOver).setOnClickListener(v -> {
            PlayerController.PlaybackItem playbackItem = playerController.getCurrentItem();

            if (playbackItem instanceof Program) {
                Program channel = (Program) playbackItem;
                app.epg.model.Program currentProgram = channel.currentProgram();

                if (currentProgram != null) {
                    // Ask for the recording of the current program and play it from the start.
                    ApiClient.Request request = host.getApiClient().newRequest("recording_get_item");
                    request.addParam("channelId", channel.id);
                    request.addParam("start", currentProgram.startTime);
                    // Only a response whose status is "success" and that has a complete "record"
                    // object builds the recording; any missing field ends quietly in the
                    // JSONException catch.
                    request.sendAsync(response -> {
                        try {
                            if ((response != null) && "success".equals(response.getString("status"))) {
                                JSONObject recording = response.getJSONObject("record");

                                RecordedProgram recordedProgram = new RecordedProgram(channel,
                                        recording.getString("id"),
                                        recording.getLong("start"),
                                        recording.getLong("end"),
                                        recording.getString("title"),
                                        recording.getString("titleComplement"),
                                        recording.getString("rating"),
                                        recording.getString("iconUrl")
                                );

                                // The player is only touched from the main thread.
                                handler.post(() -> playerController.setCurrentItem(recordedProgram));
                            }
                        } catch (JSONException ignored) {
                        }
                    });
                }
            }
        });
        buttonsPane.findViewById(R.id.buttonsPaneRecordings).setOnClickListener(v -> showRecordingList());
        buttonsPane.findViewById(R.id.buttonsPaneMenu).setOnClickListener(v -> showMenu());

        // Clicks on the pager controls restart the 5 s hide timer before acting.
        layout.findViewById(R.id.channelPagerAudioPane).setOnClickListener(v -> {
            resetOverlayTimeout();

            cycleAudioTrack();
        });
        layout.findViewById(R.id.channelPagerSubtitlePane).setOnClickListener(v -> {
            resetOverlayTimeout();

            cycleSubtitleTrack();
        });

        programPagerAdapter = new ProgramGuidePagerAdapter(this);

        channelPager.setAdapter(programPagerAdapter);
        channelPager.addOnPageChangeListener(this);
        // channelIndex is still 0 here, so the pager starts on copy page 0 until
        // showPlaybackControls moves it.
        channelPager.setCurrentItem(channelIndex, false);

        layout.findViewById(R.id.showButtonsPane).setOnClickListener(v -> showButtonsPane());
        layout.findViewById(R.id.recordPause).setOnClickListener(v -> {
            resetOverlayTimeout();

            playerController.togglePause();
        });
        // Example: at 0.5 s in, the button plays the previous item; at 30 s it seeks a recording
        // back to 0, and for other items it does nothing.
        layout.findViewById(R.id.recordStepBackward).setOnClickListener(v -> {
            resetOverlayTimeout();

            // Go back to the beginning, or to the previous item if already there.
            if (playerController.player.getCurrentPosition() > 1000L) {
                PlayerController controller = playerController;
                if (controller.isRecording()) {
                    controller.seekTo(0L);
                }
            } else {
                playerController.playPrevious();
            }
        });
        layout.findViewById(R.id.recordNext).setOnClickListener(v -> {
            resetOverlayTimeout();

            playerController.playNext();
        });
        layout.findViewById(R.id.recordRewind).setOnClickListener(v -> {
            resetOverlayTimeout();

            playerController.rewind();
        });
        layout.findViewById(R.id.recordForward).setOnClickListener(v -> {
            resetOverlayTimeout();

            playerController.fastForward();
        });
        ((SeekBar) recordingPane.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress value (0–100). Releasing the thumb seeks to progress / 100, so 37
            // seeks to 0.37 of the length.
            public int progress;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                playerController.seekToFraction(progress / 100.0F);
                seekTracking = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Dragging by the user keeps the pager from hiding.
                    VideoFragment.scheduleOverlayHide(VideoFragment.this);
                }

                this.progress = progress;
            }
        });

        layout.findViewById(R.id.header).setOnClickListener(v -> {
            if (epgChannelCategoryContainer.getVisibility() != View.VISIBLE) {
                showChannelCategoryPane();
            } else {
                hideChannelCategoryPane();
            }
        });
        layout.findViewById(R.id.buttonChannelGridClose).setOnClickListener(v -> hideChannelGrid(true));

        PlayerView videoView = layout.findViewById(R.id.videoSurface);
        playerController = new PlayerController(this, videoView);

        // Configure the gesture listener.
        videoView.setOnTouchListener(new SwipeTouchListener(getContext()) {
            // Swipe down plays the previous item and swipe up the next. Left and right move a
            // recording by 20 s forward and back. Every swipe is reported as handled.
            @Override
            public boolean onSwipeDown() {
                browsingPager = false;
                playerController.playPrevious();
                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                PlayerController controller = playerController;
                if (controller.isRecording()) {
                    controller.seekTo(controller.player.getCurrentPosition() + 20000L);
                }
                return true;
            }

            @Override
            public boolean onSwipeRight() {
                PlayerController controller = playerController;
                if (controller.isRecording()) {
                    controller.seekTo(controller.player.getCurrentPosition() - 20000L);
                }
                return true;
            }

            @Override
            public boolean onSwipeUp() {
                browsingPager = false;
                playerController.playNext();
                return true;
            }
        });

        // A tap on the clear video shows the controls, or lets the host handle it when overlays
        // are off. A tap while the pager is up opens the buttons pane, and one while the buttons
        // are up hides them.
        videoView.setOnClickListener(v -> {
            if (isVideoUnobstructed()) {
                if (overlaysEnabled) {
                    showPlaybackControls(true);
                } else {
                    host.onVideoTapped();
                }
            } else if (channelPagerContainer.getVisibility() == View.VISIBLE) {
                showButtonsPane();
            } else if (buttonsPane.getVisibility() == View.VISIBLE) {
                hideButtonsPane();
            }
        });

        // The video never takes D-pad focus.
        videoView.setFocusable(false);

        // The initial pane follows whether the loaded item is a recording.
        if (playerController.isRecording()) {
            recordingPane.setVisibility(View.VISIBLE);
            channelPager.setVisibility(View.GONE);
        } else {
            recordingPane.setVisibility(View.GONE);
            channelPager.setVisibility(View.VISIBLE);
        }

        // onDestroy clears the loader's listener list again.
        host.getChannelLoader().addListener(this);

        handler.post(this::refreshMessages);

        reminderHelper = new SynopsisReminderHelper(this);
        return layout;
    }

    public void refreshSynopsisButton(ProgramDetails programDetails) {
        // Only the details currently on display are updated; callbacks for other programs are
        // ignored.
        if ((synopsisPane != null) && (programDetails.equals(synopsisPane.getTag()))) {
            // Recordings and programs that have already started can be watched. Future programs
            // get a reminder button whose tag says whether to add or remove the reminder.
            if (programDetails.program instanceof RecordedProgram || programDetails.startTime <= System.currentTimeMillis()) {
                synopsisPane.findViewById(R.id.iconReminder).setVisibility(View.GONE);
                synopsisPane.findViewById(R.id.synopsisPlay).setTag("play");
                ((TextView) synopsisPane.findViewById(R.id.synopsisPlayLabel)).setText(R.string.watch);
                ((ImageView) synopsisPane.findViewById(R.id.synopsisPlayIcon)).setImageResource(R.drawable.icon_player_play);
            } else {
                ((TextView) synopsisPane.findViewById(R.id.synopsisPlayLabel)).setText(R.string.reminder);

                if (reminderHelper.hasReminder(programDetails)) {
                    synopsisPane.findViewById(R.id.iconReminder).setVisibility(View.VISIBLE);
                    synopsisPane.findViewById(R.id.synopsisPlay).setTag("delete");
                    ((ImageView) synopsisPane.findViewById(R.id.synopsisPlayIcon)).setImageResource(R.drawable.icon_delete);
                } else {
                    synopsisPane.findViewById(R.id.iconReminder).setVisibility(View.GONE);
                    synopsisPane.findViewById(R.id.synopsisPlay).setTag("insert");
                    ((ImageView) synopsisPane.findViewById(R.id.synopsisPlayIcon)).setImageResource(R.drawable.icon_insert);
                }
            }
        }
    }

    /**
     * These static helpers only forward to the instance methods, so swipes act like the matching
     * D-pad keys.
     */
    public static boolean handleSwipeDown(VideoFragment fragment) {
        return fragment.onDpadDown();
    }

    public static boolean handleSwipeUp(VideoFragment fragment) {
        return fragment.onDpadUp();
    }

    public static void scheduleOverlayHide(VideoFragment fragment) {
        fragment.resetOverlayTimeout();
    }

    public static boolean handleSwipeLeft(VideoFragment fragment) {
        return fragment.onDpadLeft();
    }

    public static boolean handleSwipeRight(VideoFragment fragment) {
        return fragment.onDpadRight();
    }

    // Show the synopsis of the current item or of the channel focused on the pager.
    public final void showSynopsis() {
        PlayerController.PlaybackItem item = playerController.getCurrentItem();

        // For live channels, the channel focused in the visible pager wins over the one playing;
        // recordings always show their own synopsis.
        if ((item == null) || (item instanceof Program)) {
            if (channelPagerContainer != null && channelPagerContainer.getVisibility() == View.VISIBLE) {
                item = programPagerAdapter.itemAt(channelIndex);
            }
        }

        if (item != null) {
            if (item instanceof RecordedProgram) {
                synopsisPresenter.show((RecordedProgram) item);
            } else if (item instanceof Program) {
                synopsisPresenter.show(((Program) item).currentProgram());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public final void showMenu() {
        if (menuPane == null) {
            // Keep the pending action to restore it when the menu closes.
            savedPendingAction = pendingAction;
            pendingAction = null;

            // Read before everything is hidden below, so closeMenu knows whether to bring the
            // buttons back.
            buttonsWereVisible = buttonsPane.getVisibility() == View.VISIBLE;

            hideChannelPager(true, true);
            hideSynopsisPane(false);
            hideProgramListPane();
            hideChannelGrid(false);
            hideRecordingList(false);
            hideNewMessageIcon();

            buttonsPane.startAnimation(fadeOut);
            buttonsPane.setVisibility(View.GONE);
            if (parentalControlContainer != null) {
                parentalControlContainer.startAnimation(fadeOut);
                parentalControlContainer.setVisibility(View.GONE);
            }

            // Inflated with rootLayout for layout parameters and added at the end of this method,
            // after all its listeners are set.
            menuPane = (RelativeLayout) getLayoutInflater().inflate(R.layout.container_menu, rootLayout, false);

            menuPane.findViewById(R.id.menuButtonAudio).setOnClickListener(this::onMenuButtonClick);
            menuPane.findViewById(R.id.menuButtonSubtitle).setOnClickListener(this::onMenuButtonClick);
            menuPane.findViewById(R.id.menuButtonVideo).setOnClickListener(this::onMenuButtonClick);
            menuPane.findViewById(R.id.menuButtonParentalControl).setOnClickListener(this::onMenuButtonClick);
            menuPane.findViewById(R.id.menuButtonMessages).setOnClickListener(this::onMenuButtonClick);
            menuPane.findViewById(R.id.menuButtonMyDevices).setOnClickListener(this::onMenuButtonClick);
            menuPane.findViewById(R.id.menuButtonMyAccount).setOnClickListener(this::onMenuButtonClick);

            menuPane.findViewById(R.id.menuButtonAudio).setOnKeyListener((v, keyCode, event) -> handleMenuKey(event));
            menuPane.findViewById(R.id.menuButtonSubtitle).setOnKeyListener((v, keyCode, event) -> handleMenuKey(event));
            menuPane.findViewById(R.id.menuButtonVideo).setOnKeyListener((v, keyCode, event) -> handleMenuKey(event));
            menuPane.findViewById(R.id.menuButtonParentalControl).setOnKeyListener((v, keyCode, event) -> handleMenuKey(event));
            menuPane.findViewById(R.id.menuButtonMessages).setOnKeyListener((v, keyCode, event) -> handleMenuKey(event));
            menuPane.findViewById(R.id.menuButtonMyDevices).setOnKeyListener((v, keyCode, event) -> handleMenuKey(event));
            menuPane.findViewById(R.id.menuButtonMyAccount).setOnKeyListener((v, keyCode, event) -> handleMenuKey(event));

            // Add the clock to the update list.
            ((TextView) menuPane.findViewById(R.id.menuHeaderClock)).setText(clockViews.getFirst().getText());
            clockViews.addFirst(menuPane.findViewById(R.id.menuHeaderClock));

            // The radio buttons start from the saved preferences; nothing is saved until OK.
            if (isOriginalAudio()) {
                ((RadioButton) menuPane.findViewById(R.id.menuOptionAudioOriginal)).setChecked(true);
            } else {
                ((RadioButton) menuPane.findViewById(R.id.menuOptionAudioDubbed)).setChecked(true);
            }

            if (isSubtitleActive()) {
                ((RadioButton) menuPane.findViewById(R.id.menuOptionSubtitleActive)).setChecked(true);
            } else {
                ((RadioButton) menuPane.findViewById(R.id.menuOptionSubtitleInactive)).setChecked(true);
            }

            switch (videoPreference()) {
                case AUTOMATIC:
                    ((RadioButton) menuPane.findViewById(R.id.menuOptionVideoAutomatic)).setChecked(true);
                    break;
                case MAXIMUM:
                    ((RadioButton) menuPane.findViewById(R.id.menuOptionVideoMaximum)).setChecked(true);
                    break;
                case MINIMUM:
                    ((RadioButton) menuPane.findViewById(R.id.menuOptionVideoMinimum)).setChecked(true);
                    break;
            }

            // Example: a maximum of 14 selects L, 10, 12 and 14.
            int currentMaxContentUnblocked = host.parentalControl().getMaxUnblocked();
            boolean blockAdultChannels = host.parentalControl().isAdultBlocked();

            menuPane.findViewById(R.id.unblockAgeL).setOnClickListener(this::onUnblockAgeClick);
            menuPane.findViewById(R.id.unblockAge10).setOnClickListener(this::onUnblockAgeClick);
            menuPane.findViewById(R.id.unblockAge12).setOnClickListener(this::onUnblockAgeClick);
            menuPane.findViewById(R.id.unblockAge14).setOnClickListener(this::onUnblockAgeClick);
            menuPane.findViewById(R.id.unblockAge16).setOnClickListener(this::onUnblockAgeClick);
            menuPane.findViewById(R.id.unblockAge18).setOnClickListener(this::onUnblockAgeClick);

            // Check (select) all under and including the select age.
            menuPane.findViewById(R.id.unblockAgeL).setSelected(currentMaxContentUnblocked >= 0);
            menuPane.findViewById(R.id.unblockAge10).setSelected(currentMaxContentUnblocked >= 10);
            menuPane.findViewById(R.id.unblockAge12).setSelected(currentMaxContentUnblocked >= 12);
            menuPane.findViewById(R.id.unblockAge14).setSelected(currentMaxContentUnblocked >= 14);
            menuPane.findViewById(R.id.unblockAge16).setSelected(currentMaxContentUnblocked >= 16);
            menuPane.findViewById(R.id.unblockAge18).setSelected(currentMaxContentUnblocked >= 18);
            ((CheckBox) menuPane.findViewById(R.id.menuOptionParentalControlBlockedAdultChannels)).setChecked(blockAdultChannels);

            // Both steps use requirePassword false, so any four digits pass and the actions read
            // pinEntry. This page is reached only after the current PIN was accepted through the
            // Parental Control tab.
            menuPane.findViewById(R.id.parentalControlButtonChangePassword).setOnClickListener(v -> showParentalControlPrompt(() -> {
                // Keep the new PIN until it is confirmed.
                pendingPin = pinEntry.toString();

                showParentalControlPrompt(() -> {
                    showParentalControlOptions();

                    menuPane.findViewById(R.id.parentalControlButtonChangePassword).requestFocus();

                    TextView message;
                    int messageRes;
                    // Only a matching confirmation is sent to the server. A successful change
                    // clears authorized, so blocked content asks for the new PIN.
                    if (pinEntry.toString().equals(pendingPin)) {
                        ParentalControl parentalControl = host.parentalControl();
                        String newPin = pendingPin;
                        ApiClient.Request request = parentalControl.host.getApiClient().newRequest(ApiMethods.PARENTAL_CONTROL_CHANGE_PASSWORD);
                        request.addParam("password", newPin);
                        JSONObject response = request.sendAndWait();
                        boolean passwordChanged = false;
                        if (response != null) {
                            try {
                                if ("success".equals(response.getString("status"))) {
                                    parentalControl.authorized = false;
                                    passwordChanged = true;
                                }
                            } catch (JSONException ignored) {
                            }
                        }

                        message = menuPane.findViewById(R.id.parentalControlPasswordChangeMessage);
                        messageRes = passwordChanged ? R.string.password_changed : R.string.error_unknown;
                    } else {
                        message = menuPane.findViewById(R.id.parentalControlPasswordChangeMessage);
                        messageRes = R.string.confirmation_invalid;
                    }
                    message.setText(messageRes);
                }, false, R.string.password_confirmation);
            }, false, R.string.new_password));
            // The old code and image are cleared before the request, so late callbacks for the
            // previous code find no match.
            menuPane.findViewById(R.id.menuButtonNewDevice).setOnClickListener(v -> {
                menuPane.findViewById(R.id.menuButtonMyDevices).requestFocus();

                // Clear any old code.
                menuPane.findViewById(R.id.deviceActivationCode).setTag(null);
                ((ImageView) menuPane.findViewById(R.id.deviceActivationCode)).setImageBitmap(null);
                ((TextView) menuPane.findViewById(R.id.deviceActivationMessage)).setText(R.string.loading);

                // Show the "new device" pane and ask the server for a new code.
                menuPane.findViewById(R.id.menuPaneMyDevices).setVisibility(View.GONE);
                menuPane.findViewById(R.id.menuPaneNewDevice).setVisibility(View.VISIBLE);

                // The new code arrives later through showDeviceQrCode.
                host.account().requestActivationCode();
            });

            // Remove the selected devices, but first ask confirmation.
            menuPane.findViewById(R.id.menuButtonRemoveDevice).setOnClickListener(v -> {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setMessage(R.string.remove_selected_confirmation)
                        .setPositiveButton(R.string.ok, (dialogInterface, which) -> {
                            menuPane.findViewById(R.id.menuButtonMyDevices).requestFocus();

                            DeviceAdapter deviceAdapter = (DeviceAdapter) ((GridView) menuPane.findViewById(R.id.myDevicesGrid)).getAdapter();

                            // Iterates over a copy because successful removals are taken out of
                            // selectedDevices inside the loop. Each removal waits for its
                            // response, and failed ones stay selected.
                            for (Announcement device : new ArrayList<>(deviceAdapter.selectedDevices)) {
                                AuthManager account = host.account();
                                String deviceId = device.id;
                                ApiClient.Request request = account.context.getApiClient().newRequest(ApiMethods.DEVICE_REMOVE);
                                request.addParam("deviceId", deviceId);
                                JSONObject response = request.sendAndWait();
                                boolean removed;
                                if (response != null) {
                                    try {
                                        removed = "success".equals(response.getString("status"));
                                    } catch (JSONException e) {
                                        removed = false;
                                    }
                                } else {
                                    removed = false;
                                }

                                if (removed && deviceAdapter.selectedDevices.contains(device)) {
                                    deviceAdapter.selectedDevices.remove(device);
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }

                            // The adapter is refreshed once all removals have been attempted.
                            deviceAdapter.refresh();
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();

                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
            });

            menuPane.findViewById(R.id.menuButtonLogout).setOnClickListener(v -> {
                v.requestFocus();

                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setMessage(R.string.logout_confirmation)
                        .setPositiveButton(R.string.ok, (dialogInterface, which) -> {
                            AuthManager account = host.account();
                            // The request runs asynchronously, and its response goes to
                            // account.onLogoutResponse.
                            account.context.getApiClient().newRequest(ApiMethods.LOGOUT).sendAsync(response -> account.onLogoutResponse(response));
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();

                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
            });
            menuPane.findViewById(R.id.menuButtonChangePassword).setOnClickListener(v -> {
                // Go to the "change password" page.
                ((TextView) menuPane.findViewById(R.id.menuMyAccountCurrentPassword)).setText("");
                ((TextView) menuPane.findViewById(R.id.menuMyAccountNewPassword)).setText("");
                ((TextView) menuPane.findViewById(R.id.menuMyAccountConfirmationPassword)).setText("");
                ((TextView) menuPane.findViewById(R.id.menuMyAccountPasswordMessage)).setText("");

                menuPane.findViewById(R.id.menuPaneMyAccount).setVisibility(View.GONE);
                menuPane.findViewById(R.id.menuPaneMyAccountChangePassword).setVisibility(View.VISIBLE);

                // The soft keyboard is requested only if the field actually took focus.
                if (menuPane.findViewById(R.id.menuMyAccountCurrentPassword).requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(menuPane.findViewById(R.id.menuMyAccountCurrentPassword), InputMethodManager.SHOW_IMPLICIT);
                }
            });
            menuPane.findViewById(R.id.menuButtonChangePasswordConfirm).setOnClickListener(v -> {
                String currentPassword = ((TextView) menuPane.findViewById(R.id.menuMyAccountCurrentPassword)).getText().toString();
                String newPassword = ((TextView) menuPane.findViewById(R.id.menuMyAccountNewPassword)).getText().toString();
                String newPasswordConfirmation = ((TextView) menuPane.findViewById(R.id.menuMyAccountConfirmationPassword)).getText().toString();

                // Checks run in order: current password empty, new password empty, new equal to
                // current, then confirmation. Only a matching confirmation sends the request,
                // whose response goes to account.onChangePasswordResponse.
                if (currentPassword.length() == 0) {
                    ((TextView) menuPane.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.inform_current_password);
                } else if (newPassword.length() == 0) {
                    ((TextView) menuPane.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.inform_new_password);
                } else if (newPassword.equals(currentPassword)) {
                    ((TextView) menuPane.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.new_password_unchanged);
                } else if (newPassword.equals(newPasswordConfirmation)) {
                    AuthManager account = host.account();
                    ApiClient.Request request = account.context.getApiClient().newRequest(ApiMethods.CHANGE_PASSWORD);
                    request.addParam("password", currentPassword);
                    request.addParam("newPassword", newPassword);
                    request.sendAsync(response -> account.onChangePasswordResponse(response));
                } else {
                    ((TextView) menuPane.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.confirmation_invalid);
                }
            });
            ((TextView) menuPane.findViewById(R.id.menuMyAccountConfirmationPassword)).setOnEditorActionListener((v, actionId, event) -> {
                // Returns false so the editor still performs its default action after the click.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (menuPane != null) {
                        menuPane.findViewById(R.id.menuButtonChangePasswordConfirm).performClick();
                    }
                }

                return false;
            });
            menuPane.findViewById(R.id.menuButtonChangePasswordBack).setOnClickListener(v -> {
                ((TextView) menuPane.findViewById(R.id.menuMyAccountMessage)).setText("");

                menuPane.findViewById(R.id.menuPaneMyAccount).setVisibility(View.VISIBLE);
                menuPane.findViewById(R.id.menuPaneMyAccountChangePassword).setVisibility(View.GONE);

                menuPane.findViewById(R.id.menuButtonChangePassword).requestFocus();
            });
            menuPane.findViewById(R.id.menuHeaderClose).setOnClickListener(v -> closeMenu());
            menuPane.findViewById(R.id.menuButtonCancel).setOnClickListener(v -> closeMenu());
            menuPane.findViewById(R.id.menuButtonOk).setOnClickListener(v -> {
                // Maximum and minimum are checked in turn; any other state saves AUTOMATIC.
                TrackSelectionHelper.SelectionMode selectedVideoMode = ((RadioButton) menuPane.findViewById(R.id.menuOptionVideoMaximum)).isChecked()
                        ? TrackSelectionHelper.SelectionMode.MAXIMUM
                        : (((RadioButton) menuPane.findViewById(R.id.menuOptionVideoMinimum)).isChecked() ? TrackSelectionHelper.SelectionMode.MINIMUM : TrackSelectionHelper.SelectionMode.AUTOMATIC);

                // Save the audio, subtitle and video settings.
                settings.edit()
                        .putBoolean("originalAudio", ((RadioButton) menuPane.findViewById(R.id.menuOptionAudioOriginal)).isChecked())
                        .putBoolean("subtitleActive", ((RadioButton) menuPane.findViewById(R.id.menuOptionSubtitleActive)).isChecked())
                        .putString("videoPreference", selectedVideoMode.name()).apply();

                // Apply the selected blocking options.
                boolean blockAdult = ((CheckBox) menuPane.findViewById(R.id.menuOptionParentalControlBlockedAdultChannels)).isChecked();
                // Picks the highest selected age. Example: L, 10 and 12 selected gives 12; only L
                // selected gives 0.
                int maxUnblocked = menuPane.findViewById(R.id.unblockAge18).isSelected() ?
                        18 : (menuPane.findViewById(R.id.unblockAge16).isSelected() ?
                        16 : (menuPane.findViewById(R.id.unblockAge14).isSelected() ?
                                14 : (menuPane.findViewById(R.id.unblockAge12).isSelected() ?
                                        12 : (menuPane.findViewById(R.id.unblockAge10).isSelected() ?
                                                10 : 0))));

                ParentalControl ageControl = host.parentalControl();
                // Only changed values are written, and each change clears authorized so blocked
                // content is checked again.
                if (maxUnblocked != ageControl.getMaxUnblocked()) {
                    ageControl.prefs.edit().putInt("maxUnblocked", maxUnblocked).apply();
                    ageControl.authorized = false;
                }

                ParentalControl adultControl = host.parentalControl();
                if (blockAdult != adultControl.isAdultBlocked()) {
                    adultControl.prefs.edit().putBoolean("blockAdultChannels", blockAdult).apply();
                    adultControl.authorized = false;
                }

                // The pager is rebound so the new blocking rules show at once.
                programPagerAdapter.notifyDataSetChanged();

                // Apply the saved track preferences to the current tracks.
                PlayerController controller = playerController;
                TrackSelectionHelper helper = controller.trackSelection;
                boolean originalAudio = controller.host.isOriginalAudio();
                boolean subtitleActive = controller.host.isSubtitleActive();
                TrackSelectionHelper.SelectionMode videoMode = controller.host.videoPreference();
                // The preference becomes a track label: "en" for original audio, "pt" otherwise.
                // The first audio track carrying that label in any group is chosen.
                String language = originalAudio ? "en" : "pt";
                int audioIndex = -1;
                for (TrackSelectionHelper.Category category : helper.audioGroups) {
                    for (TrackSelectionHelper.OptionGroup group : category.groups) {
                        for (TrackSelectionHelper.Option track : group.options) {
                            if (audioIndex == -1 && language.equals(track.label)) {
                                audioIndex = track.globalIndex;
                            }
                        }
                    }
                }

                // A missing label selects track 0, and an index past the track count is clamped to
                // the last track.
                if (audioIndex < 0) {
                    helper.selectedAudioIndex = 0;
                } else if (audioIndex >= helper.audioTrackCount) {
                    helper.selectedAudioIndex = helper.audioTrackCount - 1;
                } else {
                    helper.selectedAudioIndex = audioIndex;
                }

                // Active subtitles select the first text track; otherwise -1 turns them off.
                if (subtitleActive && helper.textTrackCount > 0) {
                    helper.selectedTextIndex = 0;
                } else {
                    helper.selectedTextIndex = -1;
                }

                for (TrackSelectionHelper.Category category : helper.audioGroups) {
                    TrackSelectionHelper.Category.applyOverride(category, helper.selectedAudioIndex);
                }
                for (TrackSelectionHelper.Category category : helper.textGroups) {
                    TrackSelectionHelper.Category.applyOverride(category, helper.selectedTextIndex);
                }
                for (TrackSelectionHelper.Category category : helper.videoGroups) {
                    TrackSelectionHelper.Category.applySelection(category, videoMode);
                }

                // The controller is updated before the menu closes.
                playerController.update();

                closeMenu();
            });

            // The PIN views now point at the menu's page; closeMenu points them back at the
            // blocking pane.
            parentalControlDigit1 = menuPane.findViewById(R.id.parentalControlDigit1);
            parentalControlDigit2 = menuPane.findViewById(R.id.parentalControlDigit2);
            parentalControlDigit3 = menuPane.findViewById(R.id.parentalControlDigit3);
            parentalControlDigit4 = menuPane.findViewById(R.id.parentalControlDigit4);
            parentalControlBlockedText = menuPane.findViewById(R.id.parentalControlBlocked);

            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumber0));
            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumber1));
            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumber2));
            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumber3));
            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumber4));
            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumber5));
            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumber6));
            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumber7));
            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumber8));
            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumber9));
            StringUtil.setClickHandler(this, menuPane.findViewById(R.id.parentalControlNumberBack));

            ((GridView) menuPane.findViewById(R.id.myDevicesGrid)).setAdapter(new DeviceAdapter(this));
            ((GridView) menuPane.findViewById(R.id.myDevicesGrid)).setOnItemClickListener((parent, view, position, id) -> ((DeviceAdapter) ((GridView) menuPane.findViewById(R.id.myDevicesGrid)).getAdapter()).toggleSelection((Announcement) view.getTag()));
            ((GridView) menuPane.findViewById(R.id.messagesGrid)).setAdapter(new MessageAdapter(this));
            ((GridView) menuPane.findViewById(R.id.messagesGrid)).setOnItemClickListener((parent, view, position, id) -> {
                // The sent time is formatted in the default locale with a literal "de" between day
                // and month, and its first character is uppercased.
                ScheduleEntry msg = (ScheduleEntry) view.getTag();
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d 'de' MMMM, HH:mm:ss", Locale.getDefault());
                String sent = sdf.format(new Date(msg.sent));
                sent = sent.substring(0, 1).toUpperCase() + sent.substring(1);

                ((TextView) menuPane.findViewById(R.id.menuPaneViewMessage).findViewById(R.id.messageTitle)).setText(msg.title);
                ((TextView) menuPane.findViewById(R.id.menuPaneViewMessage).findViewById(R.id.messageSent)).setText(sent);
                ((TextView) menuPane.findViewById(R.id.menuPaneViewMessage).findViewById(R.id.messageContent)).setText(msg.content);

                menuPane.findViewById(R.id.menuPaneMessages).setVisibility(View.GONE);
                menuPane.findViewById(R.id.menuPaneViewMessage).setVisibility(View.VISIBLE);
                menuPane.findViewById(R.id.menuPaneViewMessage).setTag(msg);

                // The back button keeps the clicked grid item in its tag.
                menuPane.findViewById(R.id.messageBack).setTag(view);
                menuPane.findViewById(R.id.messageBack).requestFocus();

                // An unread message is marked read only if that same message, compared by
                // identity, is still open 5 s later.
                if (msg.read == 0L) {
                    // Mark the message as read if it is still open after 5 seconds.
                    handler.postDelayed(() -> {
                        if (menuPane != null && menuPane.findViewById(R.id.menuPaneViewMessage).getVisibility() == View.VISIBLE && menuPane.findViewById(R.id.menuPaneViewMessage).getTag() == msg) {
                            host.getMessageLoader().markAsRead(msg);
                        }
                    }, 5000L);
                }
            });
            menuPane.findViewById(R.id.messageBack).setOnClickListener(v -> {
                menuPane.findViewById(R.id.menuPaneViewMessage).setVisibility(View.GONE);

                menuPane.findViewById(R.id.menuPaneMessages).setVisibility(View.VISIBLE);
                menuPane.findViewById(R.id.messagesGrid).requestFocus();
            });

            rootLayout.addView(menuPane);

            // Clicking the Audio tab sets up the panes through onMenuButtonClick, so the menu
            // always opens on Audio.
            menuPane.findViewById(R.id.menuButtonAudio).performClick();
            menuPane.findViewById(R.id.menuButtonAudio).setSelected(true);
            menuPane.findViewById(R.id.menuButtonAudio).requestFocus();

            menuPane.startAnimation(slideInBottom);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void showParentalControlOptions() {
        menuPane.findViewById(R.id.menuPaneParentalControlPassword).setVisibility(View.GONE);
        menuPane.findViewById(R.id.menuPaneParentalControlOptions).setVisibility(View.VISIBLE);

        ((TextView) menuPane.findViewById(R.id.parentalControlPasswordChangeMessage)).setText("");
    }

    // Block the content and ask for the parental control PIN.
    public final void showParentalControl() {
        // Builds the blocking pane only once; later calls while it exists do nothing.
        if (parentalControlPane == null) {
            pinEntry.setLength(0);

            bufferingIndicator.setVisibility(View.GONE);
            // The pager is rebound so the channel shows as restricted.
            programPagerAdapter.notifyDataSetChanged();

            if (isVideoUnobstructed()) {
                showPlaybackControls(true);
            }

            passwordRequired = true;
            // On acceptance the content is authorized, the pane removed and the current item
            // loaded again.
            pendingAction = () -> {
                // The content is now accessible.
                host.parentalControl().authorized = true;

                closeParentalControl();

                playerController.loadCurrentItem();
            };

            parentalControlPane = (ConstraintLayout) getLayoutInflater().inflate(R.layout.container_parental_control, rootLayout, false);
            parentalControlContainer = parentalControlPane.findViewById(R.id.parentalControlContainer);

            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumber1));
            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumber2));
            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumber3));
            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumber4));
            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumber5));
            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumber6));
            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumber7));
            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumber8));
            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumber9));
            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumber0));
            StringUtil.setClickHandler(this, parentalControlPane.findViewById(R.id.parentalControlNumberBack));

            parentalControlDigit1 = parentalControlPane.findViewById(R.id.parentalControlDigit1);
            parentalControlDigit2 = parentalControlPane.findViewById(R.id.parentalControlDigit2);
            parentalControlDigit3 = parentalControlPane.findViewById(R.id.parentalControlDigit3);
            parentalControlDigit4 = parentalControlPane.findViewById(R.id.parentalControlDigit4);

            parentalControlNumericPad = parentalControlPane.findViewById(R.id.parentalControlNumericPad);
            parentalControlBlockedText = parentalControlPane.findViewById(R.id.parentalControlBlocked);

            // Inserted at index 1 of the root, under overlays added later with addView.
            rootLayout.addView(parentalControlPane, 1);

            // Shows the remaining lockout time at once if the PIN is already blocked.
            parentalControlBlockedText.post(blockedCountdown);

            if (buttonsPane.getVisibility() == View.VISIBLE) {
                showParentalControlPad();
            }
        }
    }

    public final void showParentalControlPad() {
        if (parentalControlNumericPad != null) {
            parentalControlNumericPad.setVisibility(View.VISIBLE);
        }
    }

    public final void tuneToChannelNumber() {
        // The lookup uses the zero-padded text, for example "075".
        playerController.setCurrentItem(host.getChannelLoader().findChannelByNumber(channelDisplay.getText().toString()));
        hideChannelNumberPane(false);
    }

    public boolean isOriginalAudio() {
        // Both track preferences default to false: dubbed audio and no subtitles.
        return settings.getBoolean("originalAudio", false);
    }

    public boolean isSubtitleActive() {
        return settings.getBoolean("subtitleActive", false);
    }

    public TrackSelectionHelper.SelectionMode videoPreference() {
        // The stored string must be a SelectionMode constant name, as written by the menu's OK
        // button; any other value makes valueOf throw IllegalArgumentException.
        return TrackSelectionHelper.SelectionMode.valueOf(settings.getString("videoPreference", TrackSelectionHelper.SelectionMode.AUTOMATIC.name()));
    }

    public void onHideProgramListClick(View v) {
        hideProgramListPane();
    }

    // Hide the channel category pane of the channel guide.
    public final void hideChannelCategoryPane() {
        // Does nothing unless the column is visible.
        if (epgChannelCategoryContainer.getVisibility() == View.VISIBLE) {
            epgChannelCategoryContainer.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) radioPager.getLayoutParams()).leftMargin = 0;
            radioPager.requestLayout();

            epgChannelAdapter.onCategoriesHidden();

            // Focus goes back to where it was, or else to the first item of the visible grid.
            if (focusBeforeEpg != null) {
                // Return the focus to where it was.
                focusBeforeEpg.requestFocus();
                focusBeforeEpg = null;
            } else if (radioPager.getVisibility() == View.VISIBLE) {
                radioAdapter.focusPosition(0);
            } else {
                epgChannelAdapter.focusPosition(0);
            }
        }
    }

    public void onSynopsisClose(View v) {
        hideSynopsisPane(true);
    }

    public final void hideNewMessageIcon() {
        if (newMessageIcon.getVisibility() == View.VISIBLE) {
            newMessageIcon.startAnimation(fadeOut);
            newMessageIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The pending timer is removed too, so a manual hide leaves none behind.
     */
    public final void hideInfoMessage() {
        if (infoMessage.getVisibility() != View.GONE) {
            infoMessage.startAnimation(fadeOut);
            infoMessage.setVisibility(View.GONE);
        }

        handler.removeCallbacks(hideInfoMessageTask);
    }

    public final void onUnblockAgeClick(View v) {
        // The tag must parse as a whole number, or parseInt throws. Example: tag "14" selects L,
        // 10, 12 and 14. The value is saved only by OK.
        int maxUnblocked = Integer.parseInt((String) v.getTag());

        // Check all buttons from 0 to maxUnblocked.
        menuPane.findViewById(R.id.unblockAgeL).setSelected(maxUnblocked >= 0);
        menuPane.findViewById(R.id.unblockAge10).setSelected(maxUnblocked >= 10);
        menuPane.findViewById(R.id.unblockAge12).setSelected(maxUnblocked >= 12);
        menuPane.findViewById(R.id.unblockAge14).setSelected(maxUnblocked >= 14);
        menuPane.findViewById(R.id.unblockAge16).setSelected(maxUnblocked >= 16);
        menuPane.findViewById(R.id.unblockAge18).setSelected(maxUnblocked >= 18);
    }

    public final void hideBitratePane() {
        if (bitratePane.getVisibility() == View.VISIBLE) {
            bitratePane.startAnimation(fadeOut);
            bitratePane.setVisibility(View.GONE);

            // The graph is cleared so it starts empty next time.
            bitrateGraph.clear();
        }
    }

    // Close the menu and restore the state it hid.
    public final void closeMenu() {
        // A menu that is sliding out is GONE until its animation ends, which removes it.
        if (menuPane != null && menuPane.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every menu close refreshes the account, like every tab click.
        host.account().refresh();
        host.account().stopHashThread();

        if (menuPane != null) {
            // Remove the menu clock from the refresh list.
            TextView clock = clockViews.removeFirst();
            // The menu clock is on top; its text is copied to the clock beneath so that one shows
            // the current time at once.
            clockViews.getFirst().setText(clock.getText());

            // Gives the blocking pane its action back after the menu prompts used pendingAction.
            pendingAction = savedPendingAction;
            savedPendingAction = null;

            // Point the PIN views back to the parental control pane.
            if (parentalControlPane != null) {
                parentalControlDigit1 = parentalControlPane.findViewById(R.id.parentalControlDigit1);
                parentalControlDigit2 = parentalControlPane.findViewById(R.id.parentalControlDigit2);
                parentalControlDigit3 = parentalControlPane.findViewById(R.id.parentalControlDigit3);
                parentalControlDigit4 = parentalControlPane.findViewById(R.id.parentalControlDigit4);
                parentalControlNumericPad = parentalControlPane.findViewById(R.id.parentalControlNumericPad);

                parentalControlBlockedText = parentalControlPane.findViewById(R.id.parentalControlBlocked);
                // Restarts the lockout countdown on the blocking pane's own text.
                parentalControlBlockedText.post(blockedCountdown);
            }

            Animation slideOutBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);

            slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // menuPane becomes null only after the slide, which is when showMenu can build
                    // a new menu.
                    rootLayout.removeView(menuPane);
                    menuPane = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            menuPane.startAnimation(slideOutBottom);
            menuPane.setVisibility(View.GONE);

            // The buttons pane and the keypad return only if they were visible when the menu
            // opened.
            if (overlaysEnabled && buttonsWereVisible) {
                buttonsPane.startAnimation(fadeIn);
                buttonsPane.setVisibility(View.VISIBLE);
                buttonsPane.findViewById(R.id.buttonsPaneMenu).requestFocus();
                if (parentalControlContainer != null) {
                    parentalControlContainer.startAnimation(fadeIn);
                    parentalControlContainer.setVisibility(View.VISIBLE);
                }

                showParentalControlPad();

                updateNewMessageIndicator();
            }
        }
    }

    public final void closeParentalControl() {
        if (parentalControlPane != null) {
            pinEntry.setLength(0);

            programPagerAdapter.notifyDataSetChanged();

            rootLayout.removeView(parentalControlPane);

            // Setting these to null is what marks the blocking pane as closed for showButtonsPane,
            // hideChannelGrid and the other callers.
            parentalControlPane = parentalControlContainer = null;

            parentalControlNumericPad = null;

            // A saved action means the menu owns pendingAction, which is left alone; otherwise the
            // pane's action is dropped.
            if (savedPendingAction == null) {
                pendingAction = null;
            }

            // Clearing this also keeps closeMenu from restoring the pane's action later.
            savedPendingAction = null;

            // The buttons are hidden since they were shown together with the keypad.
            if (buttonsPane.getVisibility() == View.VISIBLE) {
                hideButtonsPane();
            }
        }
    }

    public void hideRecordingChannelList() {
        if (recordingChannelListContainer != null && recordingChannelListContainer.getVisibility() == View.VISIBLE) {
            recordingChannelListContainer.setVisibility(View.GONE);

            // The slide-out plays only in touch mode, matching showRecordingChannelList.
            if (rootLayout.isInTouchMode()) {
                recordingChannelListContainer.startAnimation(slideOutLeft);
            }

            // Focus returns to the list pane.
            recordingListPane.requestFocus();
        }
    }

    public final void hideProgramListPane() {
        if (programListPane != null && programListPane.getVisibility() == View.VISIBLE) {
            // A fresh animation so the pane can be removed and set to null when the slide ends.
            Animation slideOutUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);

            slideOutUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    rootLayout.removeView(programListPane);
                    programListPane = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            programListPane.startAnimation(slideOutUp);
            programListPane.setVisibility(View.GONE);
        }
    }

    // True when no pane and no overlay covers the video.
    public final boolean isVideoUnobstructed() {
        return isNavigationAllowed() &&
                ((channelPagerContainer == null) || (channelPagerContainer.getVisibility() != View.VISIBLE)) &&
                ((buttonsPane == null) || (buttonsPane.getVisibility() != View.VISIBLE));
    }

    // True when no pane (guide, synopsis, program list, recordings, menu) is open.
    public final boolean isNavigationAllowed() {
        return ((epgContainer == null) || (epgContainer.getVisibility() != View.VISIBLE)) &&
                ((synopsisPane == null) || (synopsisPane.getVisibility() != View.VISIBLE)) &&
                ((programListPane == null) || (programListPane.getVisibility() != View.VISIBLE)) &&
                ((recordingListPane == null) || (recordingListPane.getVisibility() != View.VISIBLE)) &&
                ((menuPane == null) || (menuPane.getVisibility() != View.VISIBLE));
    }

    // Translate a label through the string resources; returns the label itself when there is none.
    public String translateLabel(String label) {
        try {
            // The label is looked up as a lowercased string resource name, so "RADIO" becomes
            // "radio". getIdentifier gives 0 for unknown names, getString(0) then throws
            // NotFoundException, and the label is returned unchanged.
            return getString(getResources().getIdentifier(label.toLowerCase(), "string", getContext().getPackageName()));
        } catch (Resources.NotFoundException ignored) {
        }

        return label;
    }

    // Add a digit to the PIN, or remove the last one for '<'.
    public final void handlePinDigit(char digit) {
        // During a lockout, digits and deletes are ignored.
        if (host.parentalControl().isLockedOut()) {
            return;
        }

        boolean textUpdated;

        // '<' deletes the last digit; a fifth digit or a delete on an empty entry changes nothing
        // and posts nothing.
        if (digit == '<') {
            if (pinEntry.length() > 0) {
                pinEntry.setLength(pinEntry.length() - 1);
                textUpdated = true;
            } else {
                textUpdated = false;
            }
        } else {
            if (pinEntry.length() < 4) {
                pinEntry.append(digit);
                textUpdated = true;
            } else {
                textUpdated = false;
            }
        }

        // Number of stars in the password.
        if (textUpdated) {
            // One star per digit typed. Example: two digits show stars in the first two boxes
            // only.
            parentalControlDigit1.setText(pinEntry.length() >= 1 ? "*" : "");
            parentalControlDigit2.setText(pinEntry.length() >= 2 ? "*" : "");
            parentalControlDigit3.setText(pinEntry.length() >= 3 ? "*" : "");
            parentalControlDigit4.setText(pinEntry.length() == 4 ? "*" : "");

            if (pinEntry.length() == 4) {
                // Verification runs 500 ms after the fourth digit; an earlier pending run is
                // removed first.
                handler.removeCallbacks(pinVerifier);
                handler.postDelayed(pinVerifier, 500L);
            }
        }
    }

    public void updateSeekBar(float progress, String time, String duration) {
        // Progress is a fraction, so 0.37 sets the bar to 37.
        if (!seekTracking) {
            SeekBar seekBar = recordingPane.findViewById(R.id.seekBar);
            TextView currentTime = recordingPane.findViewById(R.id.progressStart);
            TextView timeLeft = recordingPane.findViewById(R.id.progressEnd);

            seekBar.setProgress((int) (progress * 100.0F));
            currentTime.setText(time);
            timeLeft.setText(duration);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging the pager by touch counts as browsing, like D-pad left/right.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            browsingPager = true;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Refresh the pager when it settles on one of its edge pages.
        if ((positionOffset == 0.0F) && (position == channelIndex) && (channelPager.getAdapter() != null)) {
            // Only the settled, selected edge pages (0 and count - 1) trigger a rebind.
            int lastIndex = channelPager.getAdapter().getCount() - 1;

            if ((position == 0) || (position == lastIndex)) {
                channelPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (AppActivity) getActivity();

        // setVideoFragment receives this fragment here and null in onDetach.
        if (host != null) {
            host.setVideoFragment(this);
        }
    }

    @Override
    public void onChannelUpdated(Program channel) {
    }

    public void updateAudioTrackLabel(Boolean notify) {
        // May be called while not attached, and then does nothing.
        if (isAdded()) {
            String audioLabel = playerController.audioLabel();
            infoAudio.setText(audioLabel.replace(' ', '\u00a0'));

            // The notice appears only while the pager, which shows the label itself, is hidden.
            if (notify && channelPagerContainer.getVisibility() != View.VISIBLE) {
                showOverlayMessage(String.format("%s: %s", getResources().getString(R.string.audio), audioLabel));
            }
        }
    }

    // Show the PIN pad of the menu and run the action once the PIN is entered.
    public final void showParentalControlPrompt(Runnable action, boolean requirePassword, int labelRes) {
        // Requires an open menu whose PIN views are bound to it, as showMenu leaves them.
        this.passwordRequired = requirePassword;
        this.pendingAction = action;
        pinEntry.setLength(0);
        parentalControlDigit1.setText("");
        parentalControlDigit2.setText("");
        parentalControlDigit3.setText("");
        parentalControlDigit4.setText("");
        ((TextView) menuPane.findViewById(R.id.parentalControlLabel)).setText(labelRes);
        menuPane.findViewById(R.id.menuPaneParentalControlPassword).setVisibility(View.VISIBLE);
        menuPane.findViewById(R.id.menuPaneParentalControlOptions).setVisibility(View.GONE);
        // The countdown is restarted so a running lockout shows on the prompt.
        parentalControlBlockedText.post(blockedCountdown);
        menuPane.findViewById(R.id.menuButtonParentalControl).requestFocus();
    }

    public final void addCategoryView(String category, int id, int iconRes) {
        // Inflated without attaching so the id, tag and focus links can be set before addView.
        View view = getLayoutInflater().inflate(R.layout.item_channel_category, epgChannelCategory, false);
        view.setId(id);
        view.setTag(category);

        // Focus wraps around between the first and the last category.
        if (id == R.id.channelCategoryFirst) {
            view.setNextFocusUpId(R.id.channelCategoryLast);
        } else if (id == R.id.channelCategoryLast) {
            view.setNextFocusDownId(R.id.channelCategoryFirst);
        }

        ((TextView) view.findViewById(R.id.category)).setText(translateLabel(category));

        // Only the fixed categories pass an icon; group categories pass 0 and keep the icon view
        // as in the layout.
        if (iconRes != 0) {
            ((ImageView) view.findViewById(R.id.categoryIcon)).setImageResource(iconRes);
            view.findViewById(R.id.categoryIcon).setVisibility(View.VISIBLE);
        }

        view.setOnClickListener(this::onCategorySelected);
        // Right arrow closes the column instead of moving focus inside it.
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                hideChannelCategoryPane();
                return true;
            }
            return false;
        });

        epgChannelCategory.addView(view);
    }

    @Override
    public void onRecentChanged(List<Program> channels) {
        // The container's visibility is changed through the handler rather than inside the
        // listener call.
        handler.post(() -> {
            if (channels.size() > 0) {
                rootLayout.findViewById(R.id.channelLastWatchedContainer).setVisibility(View.VISIBLE);
            } else {
                rootLayout.findViewById(R.id.channelLastWatchedContainer).setVisibility(View.GONE);
            }
        });
    }

    public final void hideChannelPager(boolean force, boolean hideMessageIcon) {
        if (channelPagerContainer != null && channelPagerContainer.getVisibility() == View.VISIBLE) {
            // The browsing flag and the pending timer are cleared even when the pager stays up.
            browsingPager = false;
            handler.removeCallbacks(hideChannelPagerTask);

            // An unforced hide leaves the pager up while nothing plays. Example: when playback is
            // paused, the 5 s timer fires but the pager stays.
            if (force || playerController.isPlaying()) {
                if (hideMessageIcon) {
                    hideNewMessageIcon();
                }

                this.channelPagerContainer.startAnimation(slideOutBottom);
                this.channelPagerContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Every page change, by key, drag or code, restarts the 5 s hide timer.
        resetOverlayTimeout();
        channelIndex = position;
    }

    public final void onPinButtonClick(View view) {
        // The first character of the button label is the digit; handlePinDigit treats '<' as
        // delete.
        handlePinDigit(((TextView) view).getText().toString().charAt(0));
    }

    public void onDeviceLinked(String code) {
        // Only the code on display counts. A match returns to the device list by clicking its tab,
        // which refreshes the list.
        if ((menuPane != null) && (menuPane.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE)
                && code.equals(menuPane.findViewById(R.id.deviceActivationCode).getTag())) {
            menuPane.findViewById(R.id.menuButtonMyDevices).performClick();
        }
    }

    // Move the focus from a menu button to the first control of its pane.
    public final boolean handleMenuKey(KeyEvent event) {
        // Right arrow on a tab jumps to the first control of its visible pane. With no visible
        // pane, it is left to normal focus search.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int target;

            if (menuPane.findViewById(R.id.menuPaneAudio).getVisibility() == View.VISIBLE) {
                target = R.id.menuOptionAudioDubbed;
            } else if (menuPane.findViewById(R.id.menuPaneSubtitle).getVisibility() == View.VISIBLE) {
                target = R.id.menuOptionSubtitleActive;
            } else if (menuPane.findViewById(R.id.menuPaneVideo).getVisibility() == View.VISIBLE) {
                target = R.id.menuOptionVideoAutomatic;
            } else if (menuPane.findViewById(R.id.menuPaneParentalControlPassword).getVisibility() == View.VISIBLE) {
                target = R.id.parentalControlNumber1;
            } else if (menuPane.findViewById(R.id.menuPaneParentalControlOptions).getVisibility() == View.VISIBLE) {
                target = R.id.unblockAgeL;
            } else if (menuPane.findViewById(R.id.menuPaneMessages).getVisibility() == View.VISIBLE) {
                target = R.id.messagesGrid;
            } else if (menuPane.findViewById(R.id.menuPaneViewMessage).getVisibility() == View.VISIBLE) {
                target = R.id.messageBack;
            } else if (menuPane.findViewById(R.id.menuPaneMyDevices).getVisibility() == View.VISIBLE) {
                target = R.id.myDevicesGrid;
            } else if (menuPane.findViewById(R.id.menuPaneMyAccount).getVisibility() == View.VISIBLE) {
                target = R.id.menuButtonChangePassword;
            } else if (menuPane.findViewById(R.id.menuPaneMyAccountChangePassword).getVisibility() == View.VISIBLE) {
                target = R.id.menuMyAccountCurrentPassword;
            } else {
                return false;
            }

            menuPane.findViewById(target).requestFocus();
            return true;
        }

        return false;
    }

    public final void onCategorySelected(View v) {
        String category = (String) v.getTag();

        if (!category.equals(selectedCategory)) {
            // A category change drops the saved focus, so hideChannelCategoryPane focuses the
            // first item of the grid.
            focusBeforeEpg = null;

            selectedCategory = category;

            ((TextView) epgContainer.findViewById(R.id.channelGridTitle)).setText(translateLabel(category));

            // RADIO swaps in the radio pager on page 1 and hides the channel grid; other
            // categories filter the channel grid.
            if ("RADIO".equals(category)) {
                radioPager.setVisibility(View.VISIBLE);
                radioPager.setCurrentItem(1, false);

                channelEpgPager.setVisibility(View.GONE);
                epgChannelAdapter.onHidden();
            } else {
                radioPager.setVisibility(View.GONE);

                channelEpgPager.setVisibility(View.VISIBLE);
                epgChannelAdapter.setGroupFilter(category);

                channelEpgPager.setCurrentItem(1, false);
                // The channel adapter is told it is shown 200 ms later.
                handler.postDelayed(() -> epgChannelAdapter.onShown(), 200L);
            }
        }

        // The column closes even when the same category was picked again.
        hideChannelCategoryPane();
    }

    // Hide the typed channel number, or tune to it.
    public final void hideChannelNumberPane(boolean tuneToNumber) {
        if (channelDisplay.getVisibility() == View.VISIBLE) {
            String channelNumber = channelDisplay.getText().toString();

            // "000" never tunes. A hide requested without tuning, or with "000", just fades the
            // number out.
            if (tuneToNumber && !channelNumber.equals("000")) {
                tuneToChannelNumber();
            } else {
                channelDisplay.startAnimation(fadeOut);
                channelDisplay.setVisibility(View.GONE);

                // The timer is removed, so it cannot tune after the number is gone. With nothing
                // loaded or playback stopped, the guide opens instead.
                handler.removeCallbacks(hideChannelNumberTask);

                // Without anything playing, show the channel guide.
                if (playerController.getCurrentItem() == null || playerController.isStopped()) {
                    showChannelGrid();
                }
            }
        }
    }

    public void showDeviceActivationError(int messageCode) {
        if ((menuPane != null) && (menuPane.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE)) {
            // Clearing the tag makes later link or expiry callbacks for the old code find no
            // match.
            menuPane.findViewById(R.id.deviceActivationCode).setTag(null);
            ((ImageView) menuPane.findViewById(R.id.deviceActivationCode)).setImageBitmap(null);
            ((TextView) menuPane.findViewById(R.id.deviceActivationMessage)).setText(messageCode);
        }
    }

    public final void showOverlayMessage(String message) {
        // The text is replaced at once; the fade-in plays only when the notice was hidden.
        infoMessage.setText(message);

        if (infoMessage.getVisibility() != View.VISIBLE) {
            infoMessage.startAnimation(fadeIn);
            infoMessage.setVisibility(View.VISIBLE);
        }

        // Each message gets its full 3 s: an earlier hide timer is cleared first.
        handler.removeCallbacks(hideInfoMessageTask);
        handler.postDelayed(hideInfoMessageTask, 3000L);
    }

    public void updateBufferingState() {
        mediaMessage.setVisibility(View.GONE);

        PlayerController.PlaybackItem currentItem = playerController.getCurrentItem();

        if (currentItem != null) {
            // For radio, the state goes to the radio adapter row.
            if (currentItem.isRadio()) {
                if (radioAdapter != null) {
                    radioAdapter.updateBuffering((Program) currentItem, waitingForStream);
                }
            } else if (waitingForStream) {
                // While a video item waits for its stream, the spinner shows and the pager timer
                // restarts, and the method returns before the spinner is hidden.
                bufferingIndicator.setVisibility(View.VISIBLE);

                resetOverlayTimeout();

                return;
            }

            bufferingIndicator.setVisibility(View.GONE);
        }
    }

    // Show the result of the account password change.
    public void showPasswordChangeResult(int returnCode) {
        if (menuPane != null) {
            // Each listed code sets its own message; any other code leaves the page unchanged.
            switch (returnCode) {
                case 0:
                    ((TextView) menuPane.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.error_unknown);
                    break;
                // On 200 the page is closed through its back button and the account page shows the
                // success text.
                case 200:
                    menuPane.findViewById(R.id.menuButtonChangePasswordBack).performClick();

                    ((TextView) menuPane.findViewById(R.id.menuMyAccountMessage)).setText(R.string.password_changed);
                    break;
                case 300:
                    ((TextView) menuPane.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.new_password_too_short);
                    break;
                case 400:
                    ((TextView) menuPane.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.verify_current_password);
                    break;
            }
        }
    }

    public final void hideRecordingList(boolean restoreButtons) {
        // A list that is sliding out has already given up its clock; its posted cleanup removes it.
        if (recordingListPane != null && clockViews.getFirst() != recordingListPane.findViewById(R.id.recordingListClock)) {
            return;
        }
        if (recordingListPane != null) {
            // Remove the recording list clock from the refresh list.
            TextView clock = clockViews.removeFirst();
            // The recording list clock is on top; its text moves to the clock beneath.
            clockViews.getFirst().setText(clock.getText());

            // A visible list slides out and is released afterwards; a hidden one is released right
            // away.
            if (recordingListPane.getVisibility() == View.VISIBLE) {
                Animation slideOutBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);

                slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The release is posted, so it runs in a later handler message and not
                        // inside the animation callback.
                        handler.post(() -> {
                            rootLayout.removeView(recordingListPane);
                            recordingList.setLayoutManager(null);
                            recordingList.clearOnScrollListeners();
                            recordingList.setAdapter(null);
                            recordingAdapter = null;
                            recordingChannelAdapter = null;
                            recordingListPane = null;
                            recordingChannelListContainer = null;
                            recordingChannelList = null;
                            recordingList = null;
                            recordingLayoutManager = null;
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });

                recordingListPane.startAnimation(slideOutBottom);
                recordingListPane.setVisibility(View.GONE);

                // With restoreButtons, the buttons pane returns focused on its Recordings button.
                if (overlaysEnabled && restoreButtons) {
                    buttonsPane.startAnimation(fadeIn);
                    buttonsPane.setVisibility(View.VISIBLE);
                    buttonsPane.findViewById(R.id.buttonsPaneRecordings).requestFocus();

                    if (parentalControlContainer != null) {
                        parentalControlContainer.startAnimation(fadeIn);
                        parentalControlContainer.setVisibility(View.VISIBLE);
                    }

                    updateNewMessageIndicator();
                }
            } else {
                rootLayout.removeView(recordingListPane);
                recordingList.setLayoutManager(null);
                recordingList.clearOnScrollListeners();
                recordingList.setAdapter(null);
                recordingAdapter = null;
                recordingChannelAdapter = null;
                recordingListPane = null;
                recordingChannelListContainer = null;
                recordingChannelList = null;
                recordingList = null;
                recordingLayoutManager = null;
            }
        }
    }

    public void onPlaybackControlsRequested() {
        // Refreshes the overlay without moving the pager.
        showPlaybackControls(false);
    }

    // Remove the synopsis screen.
    public final void hideSynopsisPane(boolean transitions) {
        if ((synopsisPane != null) && (synopsisPane.getVisibility() == View.VISIBLE)) {
            // Remove the synopsis clock from the refresh list.
            TextView clock = clockViews.removeFirst();
            // The synopsis clock is assumed to be on top of clockViews; its text passes to the
            // clock beneath.
            clockViews.getFirst().setText(clock.getText());

            // A fresh animation so the pane can be removed and its tag cleared when the slide
            // ends.
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    rootLayout.removeView(synopsisPane);

                    synopsisPane.setTag(null);
                    synopsisPane = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            synopsisPane.startAnimation(anim);
            synopsisPane.setVisibility(View.GONE);

            if (overlaysEnabled) {
                // With transitions, either the controls or the saved pane return. Otherwise the
                // controls appear only when the video is clear and nothing plays.
                if (transitions && (pendingOverlay || activePane != null)) {
                    if (pendingOverlay) {
                        showPlaybackControls(false);
                    } else {
                        activePane.setVisibility(View.VISIBLE);
                        activePane.startAnimation(fadeIn);
                        if (synopsisReturnFocus != null) {
                            synopsisReturnFocus.requestFocus();
                        }
                    }
                } else if (isVideoUnobstructed() && !playerController.isPlaying()) {
                    showPlaybackControls(true);
                }

                // The parental container comes back whenever overlays are enabled, whatever else
                // is restored.
                if (parentalControlContainer != null) {
                    parentalControlContainer.startAnimation(fadeIn);
                    parentalControlContainer.setVisibility(View.VISIBLE);
                }

                updateNewMessageIndicator();
            }

            synopsisReturnFocus = null;
            activePane = null;
        }
    }

    // Handle the error codes reported by the player.
    public void handleMediaError(int errorCode) {
        switch (errorCode) {
            // 300 and 400 go straight to account handlers. 500, 600 and 700 post a message over
            // the video, and 500 also notifies the account. Any other code is ignored.
            case 300:
                host.account().onMediaUnauthorized();
                break;
            case 400:
                host.account().onMediaForbidden();
                break;
            case 500:
                // The view changes are posted to the handler; the account call runs right away.
                handler.post(() -> {
                    bufferingIndicator.setVisibility(View.GONE);
                    mediaMessage.setText(R.string.media_message_unavailable);
                    mediaMessage.setVisibility(View.VISIBLE);
                });
                host.account().onMediaUnavailable();
                break;
            case 600:
                handler.post(() -> {
                    bufferingIndicator.setVisibility(View.GONE);
                    mediaMessage.setText(R.string.media_message_device);
                    mediaMessage.setVisibility(View.VISIBLE);
                });
                break;
            case 700:
                handler.post(() -> {
                    bufferingIndicator.setVisibility(View.GONE);
                    mediaMessage.setText(R.string.media_message_network);
                    mediaMessage.setVisibility(View.VISIBLE);
                });
                break;
        }
    }

    public void showMessagesCount(int messagesCount) {
        if (menuPane != null) {
            TextView messagesCountView = menuPane.findViewById(R.id.messagesCount);

            // The count view may be missing from the menu layout, and then nothing is shown.
            if (messagesCountView != null) {
                messagesCountView.setText(getString(R.string.messages_count, messagesCount));
            }
        }
    }

    public void updateRemoveDeviceButton(int selectedDevicesCount) {
        if (menuPane != null) {
            // Remove is enabled only while at least one device is selected.
            menuPane.findViewById(R.id.menuButtonRemoveDevice).setEnabled(selectedDevicesCount > 0);
        }
    }

    // Shows how many of the account's devices are in use; a new device can be added only while
    // the account has room for it.
    public void updateDevicesData(int maxDevices, int devicesCount) {
        if (menuPane != null) {
            ((TextView) menuPane.findViewById(R.id.myDevicesCount)).setText(getString(R.string.devices_count, devicesCount, maxDevices));
            menuPane.findViewById(R.id.menuButtonNewDevice).setEnabled(devicesCount < maxDevices);
        }
    }

    /**
     * Both refreshes redraw the audio and subtitle labels without recentering the pager.
     */
    public void refreshAudioState() {
        showPlaybackControls(false);
    }

    public void refreshSubtitleState() {
        showPlaybackControls(false);
    }

    // Restart the timer that hides the channel pager.
    public final void resetOverlayTimeout() {
        // Remove and post run as a pair under the runnable's monitor, so at most one hide is
        // pending, 5 s after the latest call.
        synchronized (hideChannelPagerTask) {
            handler.removeCallbacks(hideChannelPagerTask);
            handler.postDelayed(hideChannelPagerTask, 5000L);
        }
    }
}

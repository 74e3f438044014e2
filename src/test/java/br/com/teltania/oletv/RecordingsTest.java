package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.exoplayer2.Player;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import app.epg.RecordingAdapter;
import app.epg.model.RecordedProgram;
import app.epg.model2.Program;
import br.com.teltania.iptv.R;
import stub.launcher.Launcher;

/** Recordings (catch-up). */
public class RecordingsTest extends AppTest {
    /**
     * The adapter behind the recordings grid.
     */
    RecordingAdapter grid() {
        return activity.getVideoFragment().recordingAdapter;
    }

    /** Waits until the recording of this id plays (READY, playing). */
    boolean playingRecording(String id) {
        return until(() -> player().getCurrentItem() instanceof RecordedProgram && ((RecordedProgram) player().getCurrentItem()).recordingId.equals(id)
                && player().player.getPlaybackState() == Player.STATE_READY && player().isPlaying(), 20000);
    }

    @Test
    public void theGridLoadsTwentyAtATimeAndTheChannelListFilters() throws Exception {
        watch();
        run("key MEDIA_RECORD");
        // The first page holds 20 recordings.
        assertTrue(until(() -> grid().recordings.size() >= 20, 10000));
        assertTrue(screen(), screen().contains("recordingListChannelName: 001 TV Aurora"));
        assertTrue(run("focus").startsWith("recordingTitle: "));
        int total = grid().totalCount;
        // Four downs reach the end of the grid, which loads the remaining pages.
        run("key DPAD_DOWN", "wait 400", "key DPAD_DOWN", "wait 400", "key DPAD_DOWN", "wait 400", "key DPAD_DOWN", "wait 1000");
        // There is more than one page, and every page is loaded.
        assertTrue(total > 20 && grid().recordings.size() == total);
        // No recording is listed twice across the pages.
        assertEquals(total, grid().recordings.stream().map(r -> r.recordingId).distinct().count());
        run("key DPAD_LEFT", "wait 500", "key DPAD_UP", "key DPAD_CENTER");  // the first row: all channels
        assertTrue(until(() -> grid().recordings.size() == 2, 10000));
        assertTrue(screen(), screen().contains("recordingListChannelName: Continuar assistindo"));
        assertTrue(run("focus").startsWith("recordingTitle: "));

        // A number typed while the list slides out is tuned.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The 3.5 s covers the 3 s after which a number with a leading zero is tuned.
        run("key 0 0 2", "wait 3500");
        assertTrue(playing(102));
    }

    @Test
    public void aRecordingPlaysWithItsPaneAndControlsAndKeepsItsPosition() throws Exception {
        watch();
        // Left moves into the channel list, and two downs reach 005 Notícias 24h.
        run("key MEDIA_RECORD", "wait 1000", "key DPAD_LEFT", "wait 500", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_CENTER");
        assertTrue(until(() -> screen().contains("recordingListChannelName: 005 Notícias 24h") && grid().recordings.size() > 0, 10000));
        RecordedProgram recording = grid().recordings.get(0);
        run("wait 500", "key DPAD_CENTER");
        waitFor("synopsisPlayLabel", 10000);
        run("click synopsisPlay");
        assertTrue(playingRecording(recording.recordingId));
        assertTrue(player().player.getCurrentPosition() < 10000);  // nothing saved yet: from its start
        // The length is in milliseconds.
        long length = recording.endTime - recording.startTime;
        String pane = screen();
        // The end label is the length as hh:mm:00, so 5400000 ms gives 01:30:00.
        assertTrue(pane, pane.contains("programTitle: " + recording.title + "\n") && pane.contains(String.format("progressEnd: %02d:%02d:00", length / 3600000, length / 60000 % 60)));
        assertTrue(((ImageView) activity.getVideoFragment().recordingPane.findViewById(R.id.programAge)).getDrawable() != null);

        run("key MEDIA_FAST_FORWARD", "wait 500", "key MEDIA_FAST_FORWARD", "wait 500");
        assertTrue(player().player.getCurrentPosition() >= 120000);
        run("key MEDIA_PLAY_PAUSE");
        assertFalse(player().player.getPlayWhenReady());
        run("key MEDIA_PLAY_PAUSE");
        assertTrue(player().player.getPlayWhenReady());
        // The test waits for the channel pager to hide before the arrows are pressed.
        assertTrue(until(() -> activity.getVideoFragment().channelPagerContainer.getVisibility() != View.VISIBLE, 10000));
        run("key DPAD_LEFT");
        assertTrue(player().player.getCurrentPosition() < 120000);
        run("wait 6000", "key DPAD_RIGHT", "wait 1000");
        // This position is kept to check what the stop saves.
        long position = player().player.getCurrentPosition();
        assertTrue(position >= 120000);
        // Stop clears play-when-ready and goes back to the start.
        run("key MEDIA_STOP");
        assertFalse(player().player.getPlayWhenReady());
        assertTrue(player().player.getCurrentPosition() < 1000);
        // The server keeps a position at least as far as where the stop came.
        assertTrue(until(() -> (long) watched(recording) >= position, 5000));

        run("click recordNext");  // the programme on air
        assertTrue(until(() -> player().getCurrentItem() instanceof RecordedProgram
                && ((RecordedProgram) player().getCurrentItem()).startTime == recording.endTime, 10000));
        run("wait 2000", "click recordStepBackward", "click recordStepBackward");  // its start, then the one before
        assertTrue(playingRecording(recording.recordingId));
        // Back on the first recording, playback resumes from the saved position.
        assertTrue(player().player.getCurrentPosition() >= position);

        SeekBar bar = activity.getVideoFragment().recordingPane.findViewById(R.id.seekBar);
        long now = SystemClock.uptimeMillis();
        // A down and an up 100 ms later make a tap on the middle of the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        run("wait 500");
        // A tap at the middle seeks to about half the length, within a minute.
        assertTrue(Math.abs(player().player.getCurrentPosition() - length / 2) < 60000);

        // The list that the synopsis hid went when the recording played, so RECORD opens it again.
        run("key 0 0 2", "wait 3500");
        assertTrue(playing(102));
        run("key MEDIA_RECORD");
        assertTrue(until(() -> screen().contains("recordingListChannelName: "), 10000));
    }

    /**
     * This is the position the server saved for ana, and -1 when none is saved. The checked
     * exception is rethrown unchecked so the call can go inside the until lambda.
     */
    Object watched(RecordedProgram recording) {
        try {
            return Launcher.office("watchedPosition", "ana", recording.recordingId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void startOverPlaysTheProgrammeOnAirFromItsStart() throws Exception {
        watch();
        // Number 005 tunes the channel with id 105.
        run("key 0 0 5");
        assertTrue(playing(105));
        Program channel = (Program) player().getCurrentItem();
        assertTrue(until(() -> activity.getVideoFragment().channelPagerContainer.getVisibility() != View.VISIBLE, 10000));
        // Two OKs open the buttons pane.
        run("key DPAD_CENTER", "key DPAD_CENTER", "click buttonsPaneStartOver");
        assertTrue(until(() -> player().getCurrentItem() instanceof RecordedProgram && player().isPlaying(), 20000));
        // The recording begins at the programme's start, and playback is within its first 30 s.
        assertEquals(channel.currentProgram().startTime, ((RecordedProgram) player().getCurrentItem()).startTime);
        assertTrue(player().player.getCurrentPosition() < 30000);
    }

    @Test
    public void aLongPressRemovesARecordingBeingWatched() throws Exception {
        watch();
        // The first row, all channels, holds two recordings.
        run("key MEDIA_RECORD", "wait 1000", "key DPAD_LEFT", "wait 500", "key DPAD_UP", "key DPAD_CENTER");
        assertTrue(until(() -> grid().recordings.size() == 2, 10000));
        List<String> ids = grid().recordings.stream().map(r -> r.recordingId).collect(Collectors.toList());
        // A long press on the focused recording asks to remove it.
        run("wait 500", "longclick");
        assertTrue(screen(), screen().contains("message: Deseja remover esta gravação?"));
        run("click button1");  // OK
        assertTrue(until(() -> grid().recordings.size() == 1, 5000));
        // The removed recording's saved position goes too, and the server answers -1.
        assertEquals(-1L, Launcher.office("watchedPosition", "ana", ids.get(0)));
        assertEquals(ids.get(1), grid().recordings.get(0).recordingId);
    }
}

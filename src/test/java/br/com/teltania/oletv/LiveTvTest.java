package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import app.channel.AuthManager.AuthState;
import app.db.dao.ChannelDaoImpl;
import app.epg.model2.Program;
import stub.launcher.Launcher;

/** Watching live TV. */
public class LiveTvTest extends AppTest {
    @Test
    public void theChannelListIsStoredAndTheFirstChannelPlaysWithItsBanner() throws Exception {
        watch();
        // The count is taken off the main thread, and get() blocks until that thread has run it.
        FutureTask<Integer> stored = new FutureTask<>(() -> ((ChannelDaoImpl) activity.getDatabase().channelDao()).getAllChannels().size());
        new Thread(stored).start();
        assertEquals(11, (int) stored.get());
        // Icons are stored under the channel id, so channel 101 has 101.png.
        assertTrue(new File(activity.getFilesDir(), "channel_icons/101.png").exists());
        run("key DPAD_CENTER");
        String banner = screen();
        assertTrue(banner, banner.contains("channelNumber: 001\nchannelName: TV Aurora\nchannelGenre: Abertos\nprogramTitle: "
                + ((Program) player().getCurrentItem()).currentProgram().title));
    }

    @Test
    public void keysAndDigitsZapTheLastChannelIsKeptAndTheRecentStripTunes() throws Exception {
        watch();
        // DPAD_UP moves from channel 101 to 102, and CHANNEL_DOWN goes back to 101.
        run("wait 5000", "key DPAD_UP");
        assertTrue(playing(102));
        run("wait 5000", "key CHANNEL_DOWN");
        assertTrue(playing(101));
        // Number 010 is the channel with id 110, just as number 001 is id 101.
        run("wait 5000", "key 0 1 0");
        assertTrue(playing(110));
        // The banner shows the audio language only once the stream's tracks are known, so it is
        // polled.
        assertTrue(until(() -> screen().contains("infoAudio: Português"), 5000));
        run("key PROG_GREEN", "wait 2500");
        assertTrue(screen(), screen().contains("Assistidos recentemente"));
        run("click channelWatchingLogo");  // the most recent: 101
        assertTrue(playing(101));
        run("key 0 1 0", "wait 3500", "restart");  // a number with a leading zero is tuned after 3 s
        activity = (MainActivity) Launcher.top();
        assertTrue(playing(110));
        List<Program> recent = activity.getChannelLoader().getRecentChannels();  // restored newest first
        assertTrue(recent.size() > 1 && recent.get(0).watchingTime > recent.get(1).watchingTime);
    }

    @Test
    public void okOpensTheButtonsPaneAndAForbiddenStreamMakesTheAccountInactive() throws Exception {
        watch();
        run("key DPAD_CENTER", "key DPAD_CENTER");
        assertTrue(screen(), screen().contains("buttonsPaneGuide: Guia"));
        run("key BACK", "key 0 2 1");  // its stream answers 400
        // The 400 turns the account INACTIVE, and it becomes ACTIVE again with a video fragment
        // within 30 s.
        assertTrue(until(() -> activity.state == AuthState.INACTIVE, 10000));
        assertTrue(until(() -> activity.state == AuthState.ACTIVE && activity.getVideoFragment() != null, 30000));
        run("wait 3000");
    }

    @Test
    public void hdmiUnpluggedPausesAndPluggedResumes() throws Exception {
        watch();
        // Unplugging leaves full screen and clears play-when-ready.
        run("hdmi false");
        assertFalse(activity.fullScreen.get());
        assertFalse(player().player.getPlayWhenReady());
        // The wait lets playback resume before isPlaying is checked.
        run("hdmi true", "wait 1000");
        assertTrue(player().isPlaying());
    }

    @Test
    public void aChangedChannelListIsLoadedAndTheHourlyGuideRefreshRuns() throws Exception {
        watch();
        // The hourly guide refresh thread is already running while a channel plays.
        assertTrue(activity.getChannelLoader().refreshThread.get().isAlive());
        run("office renameChannel 101 Aurora_HD", "key MENU", "wait 2000", "key MENU");  // the menu syncs the account
        // The new name reaches the loader only after the sync ends, so it is polled for up to 30
        // s.
        assertTrue(until(() -> "Aurora_HD".equals(activity.getChannelLoader().findChannelById(101).name), 30000));
        run("key DPAD_CENTER");
        assertTrue(screen(), screen().contains("channelName: Aurora_HD"));
    }
}

package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.epg.model2.Program;
import app.player2.PlayerController;

/** The player controller as the video fragment makes it, against the stand-in. */
public class PlayerTest extends AppTest {
    @Test
    public void aChannelsStreamIsRequestedAndPrepared() throws Exception {
        login("ana", "ana123");
        // Logging in alone starts channel 101.
        assertTrue(playing(101));
        assertTrue(player().isLiveChannel() && player().isPlaying());
    }

    @Test
    public void aStreamErrorReplyShowsItsMessage() throws Exception {
        PlayerController controller = watch();
        // The server answers 600 for channel 105's stream.
        run("office setStreamError 105 600");
        controller.setCurrentItem(activity.getChannelLoader().findChannelById(105));
        assertTrue(until(() -> screen().contains("mediaMessage: Este aparelho não pode reproduzir este conteúdo."), 5000));
        // The error leaves the player stopped.
        assertTrue(controller.isStopped());
    }

    @Test
    public void previousAndNextWrapAroundTheChannelList() throws Exception {
        PlayerController controller = watch();
        controller.playPrevious();  // from the first channel to the last
        // The last channel in the list has number 090.
        assertEquals("090", ((Program) controller.getCurrentItem()).number);
        controller.playNext();
        assertTrue(playing(101));
    }

    @Test
    public void aNewItemGetsThePreferredAudioLanguageAndSubtitles() throws Exception {
        PlayerController controller = watch();
        // Both settings are written before the new item is set, because the item reads them when
        // it starts.
        activity.getSharedPreferences("Setup", 0).edit().putBoolean("originalAudio", true).putBoolean("subtitleActive", true).commit();
        controller.setCurrentItem(activity.getChannelLoader().findChannelById(110));
        assertTrue(playing(110));
        // With original audio on, channel 110 takes its english audio track and portuguese
        // subtitles.
        assertTrue(until(() -> "english".equals(controller.audioTrackLabel) && "portuguese".equals(controller.subtitleTrackLabel), 5000));
    }
}

package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import org.junit.Test;

import app.player2.PlayerController;
import app.player2.TrackSelectionHelper;

/** Audio, subtitles, video quality and the bitrate pane, on Cine Premium (audio pt and en, subtitles pt). */
public class TracksTest extends AppTest {
    private PlayerController cinePremium() throws Exception {
        watch();
        run("key 0 1 0");
        assertTrue(playing(110));
        // Both audio tracks must be known before a test picks one; until then the menu and the
        // audio key have only Portuguese to offer.
        assertTrue(until(() -> player().trackSelection.audioTrackCount == 2, 5000));
        return player();
    }

    private SharedPreferences setup() {
        return activity.getSharedPreferences("Setup", 0);
    }

    @Test
    public void originalAudioFromTheMenuIsAppliedAndKeptAndTheKeyCyclesTheAudio() throws Exception {
        PlayerController controller = cinePremium();
        // Portuguese plays before any choice is made, so the switch to English below shows that
        // the menu choice took effect.
        assertEquals("portuguese", controller.audioTrackLabel);
        run("key MENU", "click menuOptionAudioOriginal", "click menuButtonOk");
        assertTrue(until(() -> "english".equals(controller.audioTrackLabel), 5000));
        // The choice is stored in the Setup preferences, which is what keeps it for later
        // sessions.
        assertTrue(setup().getBoolean("originalAudio", false));
        // With two audio tracks, one press from English wraps around to Portuguese.
        run("key PROG_YELLOW");
        assertTrue(until(() -> screen().contains("infoMessage: Áudio: Português (Stereo)"), 5000));
    }

    @Test
    public void subtitlesFromTheMenuAreAppliedAndKeptAndTheKeyTurnsThemOffAndOn() throws Exception {
        PlayerController controller = cinePremium();
        run("key MENU", "click menuButtonSubtitle", "click menuOptionSubtitleActive", "click menuButtonOk");
        assertTrue(until(() -> "portuguese".equals(controller.subtitleTrackLabel), 5000));
        assertTrue(setup().getBoolean("subtitleActive", false));
        // Subtitles are on at this point, so the first press turns them off.
        run("key PROG_BLUE");
        assertTrue(until(() -> screen().contains("infoMessage: Legenda: Desativado"), 5000));
        run("wait 2000", "key PROG_BLUE", "wait 1500");  // the newer message keeps its own 3 s
        assertTrue(screen(), screen().contains("infoMessage: Legenda: Português"));
    }

    @Test
    public void maximumVideoQualityPlaysTheHighestBitrateAndIsKept() throws Exception {
        PlayerController controller = cinePremium();
        run("key MENU", "click menuButtonVideo", "click menuOptionVideoMaximum", "click menuButtonOk");
        assertEquals("MAXIMUM", setup().getString("videoPreference", null));
        TrackSelectionHelper.Category video = controller.trackSelection.videoGroups.get(0);
        DefaultTrackSelector.SelectionOverride override = controller.trackSelection.trackSelector.getParameters()
                .getSelectionOverride(video.rendererIndex, video.trackGroups);
        // The selection override is checked first because the played format may take a while to
        // reach the chosen bitrate, hence the longer wait below.
        assertEquals(2500000, video.trackGroups.get(override.groupIndex).getFormat(override.tracks[0]).bitrate);
        assertTrue(until(() -> controller.player.getVideoFormat().bitrate == 2500000, 15000));
    }

    @Test
    public void theBitrateGraphFollowsTheStream() throws Exception {
        watch();
        long[] history = activity.getVideoFragment().bitrateGraph.bitrateHistory;
        assertTrue(until(() -> history[1] > 0, 5000));
    }
}

package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;

public class FullScreenTest extends AppTest {
    @Test
    public void centerEnlargesTheVideoAndBackShrinksIt() throws Exception {
        active();
        run("key DPAD_CENTER", "wait 1000");
        assertTrue(activity.fullScreen.get());
        // Full screen takes the whole height.
        assertEquals(1f, ((ConstraintLayout.LayoutParams) activity.videoContainer.getLayoutParams()).matchConstraintPercentHeight, 0);
        run("key BACK", "wait 1000");
        assertFalse(activity.fullScreen.get());
        // Back at the windowed 70% height, with a float tolerance.
        assertEquals(0.7f, ((ConstraintLayout.LayoutParams) activity.videoContainer.getLayoutParams()).matchConstraintPercentHeight, 0.001);
        // BACK in full screen only shrinks the video and does not close the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aVolumeKeyShowsTheBarForTwoSeconds() throws Exception {
        active();
        int volume = activity.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        run("key VOLUME_UP");
        assertEquals(View.VISIBLE, activity.volumeDisplay.getVisibility());
        // The bar shows one step above the level read before the key.
        assertEquals(volume + 1, activity.volumeDisplay.getProgress());
        run("wait 2000");
        assertEquals(View.GONE, activity.volumeDisplay.getVisibility());
    }

    void active() throws Exception {
        login("ana", "ana123");
        waitFor("Olá, Ana Souza", 15000);
        run("wait 1000");
    }
}

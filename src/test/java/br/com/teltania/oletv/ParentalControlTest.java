package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;

import app.epg.model2.Program;

/** Parental control. */
public class ParentalControlTest extends AppTest {
    @Test
    public void blockedContentAsksForThePinAndLocksAfterThreeWrongOnes() throws Exception {
        watch();
        run("key 0 9 0");  // an adult channel, blocked by default
        assertTrue(waitFor("parentalControlTitle", 10000).contains("parentalControlTitle: Conteúdo bloqueado."));
        // The blocked channel is tuned but held paused behind the PIN pane.
        assertEquals(190, ((Program) player().getCurrentItem()).id);
        assertFalse(player().isPlaying());
        // Three wrong PINs, each given 1.5 s to be checked, lock the pane.
        run("key 0 0 0 0", "wait 1500", "key 0 0 0 0", "wait 1500", "key 0 0 0 0", "wait 1500");
        assertTrue(screen(), screen().contains("parentalControlBlocked: Bloqueado por muitas tentativas. Tente novamente em 5"));
        // 1234 is the right PIN, but it is refused while the lock lasts.
        run("key 1 2 3 4", "wait 1500");  // refused while locked
        assertFalse(player().isPlaying());
        // The lock lifts within 65 s.
        assertTrue(until(() -> !screen().contains("parentalControlBlocked"), 65000));
        run("wait 1000", "key DPAD_CENTER", "click parentalControlNumber1", "click parentalControlNumber2", "click parentalControlNumber3",
                "click parentalControlNumber4");  // on the pad of the buttons pane
        assertTrue(playing(190));
        assertFalse(screen().contains("parentalControlTitle"));
    }

    @Test
    public void theMenuKeepsTheAgeAndAdultSettingsAndAppliesThem() throws Exception {
        watch();
        // 1234 opens the parental control settings.
        run("key MENU", "click menuButtonParentalControl", "key 1 2 3 4");
        assertTrue(waitFor("unblockAge18", 5000).contains("menuOptionParentalControlBlockedAdultChannels"));
        run("click unblockAge18", "click menuOptionParentalControlBlockedAdultChannels", "click menuButtonOk");
        SharedPreferences prefs = activity.getSharedPreferences("ParentalControl", 0);
        // The defaults -1 and true make these asserts fail if nothing was saved.
        assertEquals(18, prefs.getInt("maxUnblocked", -1));
        assertFalse(prefs.getBoolean("blockAdultChannels", true));
        // With adult channels unblocked, channel 090 plays without asking for the PIN.
        run("wait 1000", "key 0 9 0");
        assertTrue(playing(190));
        assertFalse(screen().contains("parentalControlTitle"));
    }

    @Test
    public void theNewPinTypedTwiceIsSentToTheServer() throws Exception {
        watch();
        // The new PIN is typed twice, each entry given 1.5 s to be taken.
        run("key MENU", "click menuButtonParentalControl", "key 1 2 3 4", "wait 1500", "click parentalControlButtonChangePassword",
                "key 5 6 7 8", "wait 1500", "key 5 6 7 8");
        assertTrue(waitFor("Senha alterada", 5000).contains("parentalControlPasswordChangeMessage: Senha alterada com sucesso."));
        // Going through the audio menu and back asks for the PIN again.
        run("click menuButtonAudio", "click menuButtonParentalControl", "key 1 2 3 4", "wait 1500");  // the old PIN
        assertFalse(screen().contains("unblockAge18"));
        run("key 5 6 7 8", "wait 1500");
        assertTrue(screen().contains("unblockAge18"));
    }
}

package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import app.epg.model2.Program;
import stub.launcher.Launcher;

/** Watched channels become recommendation cards (the channel icons are decoded as on the device). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecommendationsTest extends AppTest {
    @Test
    public void leavingTheAppPostsACardPerWatchedChannelThatTunesToIt() throws Exception {
        login("ana", "ana123");
        // Channels 101 and 102 are watched for 6 s each, and 103, on for 1 s before home, gets no
        // card.
        run("wait 10000", "key DPAD_CENTER", "wait 6000", "key CHANNEL_UP", "wait 6000", "key CHANNEL_UP", "wait 1000", "home");
        String[] cards = Launcher.cards().split("\n");
        assertEquals(2, cards.length);
        // The card order is not fixed, so the TV Aurora card is found by its name.
        int aurora = cards[0].contains("TV Aurora") ? 0 : 1;
        // The TV Aurora card also carries its decoded icon size.
        assertTrue(cards[aurora], cards[aurora].matches("\\d: TV Aurora \\| .+ \\| \\d+x\\d+ \\| .+ channelId=101"));
        assertTrue(cards[1 - aurora], cards[1 - aurora].matches("\\d: Canal Cidade \\| .+ channelId=102"));

        // Opening the card tunes the channel it names.
        run("open " + aurora, "wait 2000");
        assertEquals(101, ((Program) activity.getVideoFragment().playerController.currentItem.get()).id);
    }
}

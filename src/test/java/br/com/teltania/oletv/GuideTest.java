package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import app.db.dao.ChannelDaoImpl;
import app.epg.EpgChannelAdapter;
import app.epg.model2.Program;
import stub.launcher.Launcher;

public class GuideTest extends AppTest {
    /** Logs in as ana, enlarges the video and opens the guide with the GUIDE key. */
    private void openGuide() throws Exception {
        login("ana", "ana123");
        waitFor("timeDisplay", 30000);
        run("key DPAD_CENTER");
        waitFor("channelName", 10000);
        run("key GUIDE", "wait 1500");
    }

    // The guide writes names with non-breaking spaces.
    private String focus() throws Exception {
        // Turns non-breaking spaces into plain ones so the assertions can use ordinary spaces.
        return run("focus").replace('\u00A0', ' ');
    }

    private String shown() {
        return screen().replace('\u00A0', ' ');
    }

    @Test
    public void theGridPagesThroughChannelsAndHoursAndPlaysAChannel() throws Exception {
        openGuide();
        // The rows are rebuilt at a mark, which would move the focus during the walk.
        pastANearTenMinuteMark();
        assertTrue(focus(), focus().contains("channelName: TV Aurora"));
        // Five presses from TV Aurora lead to the sixth row.
        run("key DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_DOWN", "wait 300");
        assertTrue(focus(), focus().contains("channelName: Cine Clássicos"));
        run("key DPAD_DOWN", "wait 500");
        assertTrue(focus(), focus().contains("channelName: Mundo Kids"));
        run("key DPAD_UP", "wait 500");
        assertTrue(focus(), focus().contains("channelName: Cine Clássicos"));
        // Right goes through the programmes of the hour, then to the next hour, which keeps the row
        run("key DPAD_RIGHT", "wait 300");
        assertTrue(focus(), focus().contains("programTitle"));
        // At most four more presses, stopping once the focus leaves the programmes.
        for (int i = 0; i < 4 && focus().contains("programTitle"); i++) {
            run("key DPAD_RIGHT", "wait 500");
        }
        assertTrue(focus(), focus().contains("channelName: Cine Clássicos"));
        // Two steps left: from the channel column to the category list.
        run("key DPAD_LEFT", "wait 500", "key DPAD_LEFT", "wait 500");
        assertTrue(focus(), focus().contains("category: Todos os canais"));
        run("key DPAD_RIGHT", "wait 300");
        assertTrue(focus(), focus().contains("channelName: Cine Clássicos"));
        run("key DPAD_CENTER", "wait 1500");
        // Playing a channel closes the guide.
        assertFalse(shown(), shown().contains("channelGridTitle"));
        assertEquals("Cine Clássicos", ((Program) activity.getVideoFragment().playerController.getCurrentItem()).name);
    }

    @Test
    public void atATenMinuteMarkTheRowsAreRebuiltAndFocusOnAProgrammeGoesToItsChannel() throws Exception {
        openGuide();
        pastANearTenMinuteMark();
        run("key DPAD_DOWN", "wait 300", "key DPAD_RIGHT", "wait 300");
        assertTrue(focus(), focus().contains("programTitle"));
        for (EpgChannelAdapter.PageHolder holder : activity.getVideoFragment().epgChannelAdapter.holders) {
            // Moves each page's clock ten minutes back, so the next TIME_TICK falls in a later
            // slot than the one the rows were built for.
            holder.programAdapter.currentTime.add(Calendar.MINUTE, -10);
        }
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        run("wait 1000");
        // The focus was on a programme of the second row, and after the rebuild it lands on that
        // row's channel.
        assertTrue(focus(), focus().startsWith("channelNumber: 002\nchannelName: Canal Cidade"));
        assertTrue(shown(), shown().contains("programTitle"));
        run("key DPAD_LEFT", "wait 500");
        assertTrue(focus(), focus().contains("category: Todos os canais"));
    }

    @Test
    public void aCategoryFiltersTheGrid() throws Exception {
        openGuide();
        run("key DPAD_LEFT", "wait 300");
        // Up to eight presses while looking for the Filmes category.
        for (int i = 0; i < 8 && !focus().contains("Filmes"); i++) {
            run("key DPAD_DOWN", "wait 300");
        }
        run("key DPAD_CENTER", "wait 1500");
        String screen = shown();
        assertTrue(screen, screen.contains("channelGridTitle: Filmes"));
        assertTrue(screen, screen.contains("channelName: Cine Premium") && screen.contains("channelName: Cine Clássicos"));
        assertFalse(screen, screen.contains("channelName: TV Aurora"));
    }

    @Test
    public void aFavouriteIsStoredAndListedUnderFavourites() throws Exception {
        openGuide();
        // The red key on the second row and a long click on the third both mark a favourite.
        run("key DPAD_DOWN", "wait 300", "key PROG_RED", "wait 1000");
        run("key DPAD_DOWN", "wait 300", "longclick", "wait 1000");
        List<Program> favourites = new ArrayList<>();
        // The query runs off the main thread, as the database requires, and join waits for it.
        Thread query = new Thread(() -> {
            for (Program channel : ((ChannelDaoImpl) activity.getDatabase().channelDao()).getAllChannels()) {
                if (channel.isFavorite) {
                    favourites.add(channel);
                }
            }
        });
        query.start();
        query.join();
        // The two marked rows: Canal Cidade and Esporte Total.
        assertEquals(2, favourites.size());
        run("key DPAD_LEFT", "wait 300", "key DPAD_DOWN", "wait 300", "key DPAD_CENTER", "wait 1500");
        String screen = shown();
        assertTrue(screen, screen.contains("channelGridTitle: Favoritos"));
        assertTrue(screen, screen.contains("channelName: Canal Cidade") && screen.contains("channelName: Esporte Total"));
        assertFalse(screen, screen.contains("channelName: TV Aurora"));

        // Both taken out again, then the channel list reloads: the guide stays, on its first row.
        run("key PROG_RED", "wait 1000", "key PROG_RED", "wait 1000");
        // The reload must not close the guide or leave it on another category.
        activity.getChannelLoader().refreshAsync("reloaded");
        run("wait 3000");
        assertFalse(shown(), shown().contains("channelName: Esporte Total"));
        assertTrue(shown(), shown().contains("channelGridTitle: Favoritos"));
    }

    @Test
    public void aRadioPlaysWithItsIndicatorAndOkStopsIt() throws Exception {
        openGuide();
        run("key DPAD_LEFT", "wait 300", "key DPAD_UP", "wait 300", "key DPAD_CENTER", "wait 1500");
        assertTrue(focus(), focus().contains("Rádio Serra FM"));
        run("key DPAD_CENTER", "wait 3000");
        assertEquals("Rádio Serra FM", ((Program) activity.getVideoFragment().playerController.getCurrentItem()).name);
        assertTrue(Launcher.view("radioBars").isShown());
        // OK on the playing radio stops it, so there is no current item.
        run("key DPAD_CENTER", "wait 1000");
        assertNull(activity.getVideoFragment().playerController.getCurrentItem());
        assertTrue(shown(), shown().contains("channelGridTitle: Rádios"));
    }
}

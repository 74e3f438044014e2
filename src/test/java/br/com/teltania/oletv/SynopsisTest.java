package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import org.junit.Test;

import app.db.dao.ReminderDaoImpl;
import app.epg.model.Program;
import app.epg.model.RecordedProgram;
import app.player.VideoFragment;
import br.com.teltania.iptv.R;

public class SynopsisTest extends AppTest {
    private VideoFragment fragment;

    /** Logs in as ana and enlarges the video, which shows the channel pager. */
    private void enlarge() throws Exception {
        watch();
        // The test waits for the channel banner that the enlarged video shows.
        waitFor("channelName", 10000);
        fragment = activity.getVideoFragment();
    }

    /**
     * The reminders are counted off the main thread and joined before reading. The one-slot array
     * lets the lambda hand back the count.
     */
    private int reminders() throws Exception {
        int[] count = new int[1];
        Thread query = new Thread(() -> count[0] = ((ReminderDaoImpl) activity.getDatabase().reminderDao()).getAllReminders().size());
        query.start();
        query.join();
        return count[0];
    }

    @Test
    public void infoShowsTheProgrammeAndArrowsMoveBetweenProgrammesAndChannels() throws Exception {
        enlarge();
        // This is the programme on air on channel 101, to compare with the INFO pane.
        Program now = activity.getChannelLoader().findChannelById(101).currentProgram();
        run("key INFO");
        String screen = waitFor("headerTitle", 5000);
        assertTrue(screen, screen.contains("headerTitle: 001 TV Aurora") && screen.contains("programType: Ao vivo"));
        assertTrue(screen, screen.contains("title: " + now.title));
        // The time line reads "HH:mm - HH:mm.", followed by a category, a synopsis and actors,
        // none of them empty.
        assertTrue(screen, screen.matches("(?s).*\ntime: \\d\\d:\\d\\d - \\d\\d:\\d\\d\\.\ncategory: \\S.*\nsynopsis: \\S.*\nactors: \\S.*"));
        // The wait lets the pane's images load before they are checked.
        run("wait 3000");
        View pane = fragment.synopsisPane;
        assertTrue(((RatingBar) pane.findViewById(R.id.ratingBar)).getRating() > 0);
        assertNotNull(((ImageView) pane.findViewById(R.id.synopsisIcon)).getDrawable());
        assertEquals(View.GONE, pane.findViewById(R.id.synopsisChannelIcon).getVisibility());
        assertNotNull(((ImageView) pane.findViewById(R.id.age)).getDrawable());
        // Right steps to the next programme, and down to the next channel.
        run("key DPAD_RIGHT", "wait 1500");
        assertTrue(screen(), screen().contains("programType: A seguir") && screen().contains("title: " + now.nextProgram.title));
        run("key DPAD_LEFT", "wait 1500", "key DPAD_DOWN", "wait 1500");
        assertTrue(screen(), screen().contains("headerTitle: 002 Canal Cidade") && screen().contains("programType: Ao vivo"));
        run("key DPAD_CENTER", "wait 1500");
        // OK on a live programme closes the pane and tunes its channel.
        assertFalse(screen(), screen().contains("headerTitle"));
        // The player item is an app.epg.model2.Program, not the app.epg.model one imported here.
        assertEquals(102, ((app.epg.model2.Program) fragment.playerController.getCurrentItem()).id);
    }

    @Test
    public void theButtonSetsAndRemovesAReminderAndPlaysAPastProgramme() throws Exception {
        enlarge();
        pastANearTenMinuteMark();
        // OK on the current programme of Canal Cidade in the guide
        run("key GUIDE", "wait 1500", "key DPAD_DOWN", "wait 300", "key DPAD_RIGHT", "wait 300", "key DPAD_CENTER");
        waitFor("headerTitle", 5000);
        assertTrue(screen(), screen().contains("headerTitle: 002 Canal Cidade") && screen().contains("synopsisPlayLabel: Assistir"));
        run("key DPAD_RIGHT", "wait 1500");
        // The next programme has not started yet, so its button sets a reminder.
        assertTrue(screen(), screen().contains("synopsisPlayLabel: Lembrete"));
        // The first OK adds the reminder, and a second OK removes it.
        run("key DPAD_CENTER", "wait 1000");
        assertEquals(1, reminders());
        assertTrue(fragment.synopsisPane.findViewById(R.id.iconReminder).isShown());
        run("key DPAD_CENTER", "wait 1000");
        assertEquals(0, reminders());
        assertFalse(fragment.synopsisPane.findViewById(R.id.iconReminder).isShown());
        // Two lefts go back past the programme on air to one already over, which plays as a
        // recording.
        run("key DPAD_LEFT", "wait 1500", "key DPAD_LEFT", "wait 1500");
        assertTrue(screen(), screen().contains("programType: Gravação"));
        run("key DPAD_CENTER", "wait 2000");
        assertTrue(fragment.playerController.getCurrentItem() instanceof RecordedProgram);
        assertEquals(102, ((RecordedProgram) fragment.playerController.getCurrentItem()).channel.id);
    }

    @Test
    public void aProgrammeAboveTheAllowedAgeIsRestrictedAndBackReturnsToTheGuide() throws Exception {
        enlarge();
        pastANearTenMinuteMark();
        run("key GUIDE", "wait 1500");
        // At most 10 downs are tried to reach channel 090, so a missing channel fails instead of
        // looping.
        for (int i = 0; i < 10 && !run("focus").contains("090"); i++) {
            run("key DPAD_DOWN", "wait 500");
        }
        run("key DPAD_RIGHT", "wait 300");
        assertTrue(run("focus"), run("focus").contains("programTitle: Programa restrito"));
        run("key DPAD_CENTER");
        String screen = waitFor("headerTitle", 5000);
        assertTrue(screen, screen.contains("title: Programa restrito") && screen.contains("synopsis: Programa restrito"));
        // BACK from the synopsis returns to the guide with the same programme still focused.
        run("key BACK", "wait 1000");
        assertFalse(screen(), screen().contains("headerTitle"));
        assertTrue(run("focus"), run("focus").contains("programTitle: Programa restrito"));
    }
}

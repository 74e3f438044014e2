package app.player.data;

import app.db.dao.ReminderDaoImpl;
import app.epg.model.ProgramDetails;
import app.epg.model2.Reminder;
import app.player.VideoFragment;

/**
 * Reminders of future programs, set from the synopsis pane. Each is a row of the Reminder table
 * keyed by the channel id and the start time of the program.
 */
public class SynopsisReminderHelper {
    public final VideoFragment fragment;

    public SynopsisReminderHelper(VideoFragment fragment) {
        this.fragment = fragment;
    }

    public final ReminderDaoImpl reminderDao() {
        return (ReminderDaoImpl) fragment.host.getDatabase().reminderDao();
    }

    /**
     * Only the key fields are set, so this object matches the stored row for lookup, insert and
     * delete alike.
     */
    public final Reminder reminderOf(ProgramDetails programDetails) {
        Reminder reminder = new Reminder();
        reminder.channelId = programDetails.program.channel.id;
        reminder.start = programDetails.startTime;
        return reminder;
    }

    // The database may not be used on the UI thread, so the query runs on its own thread, which
    // is waited for.
    public boolean hasReminder(ProgramDetails programDetails) {
        Reminder reminder = reminderOf(programDetails);
        boolean[] found = new boolean[1];
        Thread thread = new Thread(() -> found[0] = reminderDao().hasReminder(reminder.channelId, reminder.start));
        thread.start();

        try {
            // The caller blocks until the query ends. An interrupt ends the wait early, and the
            // answer is then false whatever the table holds.
            thread.join();
        } catch (InterruptedException ignored) {
        }

        return found[0];
    }

    // Stores the reminder, then updates the synopsis button on the UI thread.
    public void addReminder(ProgramDetails programDetails) {
        Reminder reminder = reminderOf(programDetails);
        new Thread(() -> {
            reminderDao().insert(reminder);
            // The refresh is posted only after the write, so the button reads the new state.
            fragment.handler.post(() -> fragment.refreshSynopsisButton(programDetails));
        }).start();
    }

    // Deletes the reminder, then updates the synopsis button on the UI thread.
    public void removeReminder(ProgramDetails programDetails) {
        Reminder reminder = reminderOf(programDetails);
        new Thread(() -> {
            reminderDao().delete(reminder);
            fragment.handler.post(() -> fragment.refreshSynopsisButton(programDetails));
        }).start();
    }
}

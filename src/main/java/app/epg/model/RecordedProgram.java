/*
 * A Program that also serves as a PlayerController.PlaybackItem, carrying a recording id, an
 * optional icon URL and a mutable playback position. Radio is always false, and the adult flag
 * comes from the channel.
 */
package app.epg.model;

import app.player2.PlayerController;

/**
 * A recorded entry that plays back through the player; equality goes by recording id, not by slot.
 */
public class RecordedProgram extends Program implements PlayerController.PlaybackItem {
    public final String recordingId;
    public final String iconUrl;
    /**
     * Left mutable so updatePosition can change it after construction; the short constructor
     * starts it at -1.
     */
    public long position;

    @Override
    public boolean isRadio() {
        return false;
    }

    @Override
    public boolean isAdult() {
        // Delegates to the channel, so the recording follows its channel's setting.
        return channel.isAdult();
    }

    public RecordedProgram(app.epg.model2.Program channel, String id, long startTime, long endTime,
                           String title, String subtitle, String ageRating, String iconUrl) {
        // -1 stands for no saved position.
        this(channel, id, startTime, endTime, title, subtitle, ageRating, iconUrl, -1L);
    }

    public RecordedProgram(app.epg.model2.Program channel, String id, long startTime, long endTime,
                           String title, String subtitle, String ageRating, String iconUrl, long position) {
        super(channel, startTime, endTime, title, subtitle, ageRating);
        recordingId = id;
        // Empty strings and the literal text "null" are treated as no icon.
        this.iconUrl = iconUrl != null && iconUrl.length() != 0 && !iconUrl.equals("null")
                ? iconUrl : null;
        this.position = position;
    }

    public boolean updatePosition(long position) {
        // Values below 10000 and repeats are ignored: from -1, updatePosition(5000) returns false
        // and leaves -1, updatePosition(12000) stores it and returns true, and a second call with
        // 12000 returns false.
        if (position < 10000 || position == this.position) {
            return false;
        }
        this.position = position;
        return true;
    }

    @Override
    public boolean equals(Object other) {
        // Two recordings are equal when their recording ids match, whatever their channel or
        // times.
        return other instanceof RecordedProgram
                && ((RecordedProgram) other).recordingId.equals(recordingId);
    }
}

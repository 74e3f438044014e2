package app.epg.model;

import app.player2.PlayerController;

/**
 * A recorded entry that plays back through the player; equality goes by program id, not by slot.
 */
public class RecordedProgram extends Program implements PlayerController.PlaybackItem {
    public final String programId;
    public final String iconUrl;
    public long position;

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public boolean isLive() {
        return channel.isLive();
    }

    public RecordedProgram(app.epg.model2.Program channel, String id, long startTime, long endTime,
                           String title, String subtitle, String episodeNumber, String recordingId) {
        // A position of -1 marks no saved playback point.
        this(channel, id, startTime, endTime, title, subtitle, episodeNumber, recordingId, -1L);
    }

    public RecordedProgram(app.epg.model2.Program channel, String id, long startTime, long endTime,
                           String title, String subtitle, String episodeInfo, String recordingId, long position) {
        super(channel, startTime, endTime, title, subtitle, episodeInfo);
        programId = id;
        // Empty strings and the literal text "null" are treated as no recording.
        this.iconUrl = recordingId != null && recordingId.length() != 0 && !recordingId.equals("null")
                ? recordingId : null;
        this.position = position;
    }

    public boolean updatePosition(long position) {
        // Positions under 10000 and unchanged positions are ignored; false tells the caller
        // nothing was stored.
        if (position < 10000 || position == this.position) {
            return false;
        }
        this.position = position;
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecordedProgram
                && ((RecordedProgram) other).programId.equals(programId);
    }
}

package app.epg.model;

import android.net.Uri;

import app.player2.PlayerController;

/**
 * A playable entry pairing its source item with a parsed URI and its start position.
 */
public class MediaItem {
    public final PlayerController.PlaybackItem source;
    public final Uri uri;
    public final String userAgent;
    public final String token;
    public final long position;

    public MediaItem(PlayerController.PlaybackItem source, String url, String userAgent, String token, long position) {
        this.source = source;
        // Uri.parse does not validate, so a malformed URL still yields a Uri.
        uri = Uri.parse(url);
        // Falls back to a default agent when none is given.
        this.userAgent = userAgent != null && userAgent.length() > 0 ? userAgent : "Playcast";
        this.token = token;
        this.position = position;
    }

    public PlayerController.PlaybackItem getSource() {
        return source;
    }
}

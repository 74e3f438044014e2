package app.epg.model;

import android.net.Uri;

import app.player2.PlayerController;

/**
 * A playable entry pairing its source item with a parsed URI and an expiry value.
 */
public class MediaItem {
    public final PlayerController.PlaybackItem source;
    public final Uri uri;
    public final String title;
    public final String category;
    public final long expiresAt;

    public MediaItem(PlayerController.PlaybackItem source, String url, String title, String category, long expiryTime) {
        this.source = source;
        // Uri.parse does not validate, so a malformed URL still yields a Uri.
        uri = Uri.parse(url);
        // Falls back to a default title when none is given.
        this.title = title != null && title.length() > 0 ? title : "Playcast";
        this.category = category;
        this.expiresAt = expiryTime;
    }

    public PlayerController.PlaybackItem getSource() {
        return source;
    }
}

package app.player2;

import android.content.Context;
import android.content.SharedPreferences;

import app.player.AppActivity;
import app.epg.model2.Program;
import app.epg.model.RecordedProgram;
import app.player2.PlayerController.PlaybackItem;

/**
 * Tracks adult-channel blocking and a PIN-style lockout counter for the host activity; blocking
 * state is held per current channel.
 */
public final class ParentalControl {
	public final AppActivity host;
	public final SharedPreferences prefs;
	public boolean authorized = false;
	public long lastAttemptTime = 0;
	public long failedAttempts = 0;
	public Program currentChannel;
	public ParentalControl(AppActivity activity) {
		this.host = activity;
		// Settings persist in the private "ParentalControl" preferences file.
		this.prefs = activity.getSharedPreferences("ParentalControl", Context.MODE_PRIVATE);
	}

	// True for one minute after lastAttemptTime once three or more failures were counted.
	public boolean isLockedOut() {
		return this.failedAttempts >= 3L && this.lastAttemptTime + 60000L > System.currentTimeMillis();
	}

	public boolean isAdultBlocked() {
		// Defaults to blocking when the preference was never written.
		return this.prefs.getBoolean("blockAdultChannels", true);
	}

	public int getMaxUnblocked() {
		return this.prefs.getInt("maxUnblocked", 16);
	}

	public final boolean isAuthorizedFor(PlaybackItem item) {
		Program channel = item instanceof Program ? (Program) item : (item instanceof RecordedProgram ? ((RecordedProgram) item).channel : null);
		// With no current channel recorded, any item counts as unlocked while authorized is set.
		return this.authorized && (this.currentChannel == null || this.currentChannel.equals(channel));
	}

	public void setActiveItem(PlaybackItem playbackItem) {
		Program newChannel = playbackItem instanceof Program ? (Program) playbackItem :
				(playbackItem instanceof RecordedProgram ? ((RecordedProgram) playbackItem).channel : null);

		// Items that resolve to no channel, or to the same channel, leave the flag and current
		// channel unchanged.
		if (newChannel != null && !newChannel.equals(this.currentChannel)) {
			// The flag survives only a switch between two channels that both report isAdult().
			this.authorized = this.authorized && this.currentChannel != null && this.currentChannel.isAdult() &&
					newChannel.isAdult();
			this.currentChannel = newChannel;
		}
	}

	public boolean isAllowed(app.epg.model.Program program) {
		// && binds tighter than ||, so the rating check only applies when the current channel is
		// not authorized. With the default limit 16, rating 16 passes and 17 does not.
		return this.isAuthorizedFor(program.channel)
				|| (!this.isAdultBlocked() || !program.channel.isAdult())
				&& program.ageRating <= this.getMaxUnblocked();
	}

	public boolean isAllowed(RecordedProgram program) {
		return this.isAuthorizedFor(program.channel)
				|| (!this.isAdultBlocked() || !program.channel.isAdult())
				&& program.ageRating <= this.getMaxUnblocked();
	}

	public boolean isAllowed(PlaybackItem playbackItem) {
		return this.isAuthorizedFor(playbackItem)
				|| (!this.isAdultBlocked() || !playbackItem.isAdult())
				&& playbackItem.getAgeRating() <= this.getMaxUnblocked();
	}

}

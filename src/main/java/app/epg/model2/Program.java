package app.epg.model2;

import android.widget.RelativeLayout;

import app.player2.PlayerController;

import java.util.concurrent.atomic.AtomicReference;

public class Program implements PlayerController.PlaybackItem {
	public int channelNumber;
	public String title;
	public String subtitle;
	public String description;
	public String genre;
	public String rating;
	public String channelName;
	public String logoUrl;
	public long startTime;
	public long endTime;
	public boolean locked;
	public boolean recording;
	public boolean reminderSet;
	public Program previous;
	public Program next;
	public RelativeLayout rowView;
	public final AtomicReference<app.epg.model.Program> currentNode = new AtomicReference<>();
	
	@Override
	public boolean equals(Object obj) {
		// Equality uses only channelNumber, so two programs on one channel are equal; hashCode is
		// not overridden to match.
		return obj instanceof Program && ((Program) obj).channelNumber == channelNumber;
	}
	
	@Override
	public int getEpisodeNumber() {
		// Locking on currentNode keeps the expiry walk and the read as one step against concurrent
		// setCurrentNode calls.
		synchronized(currentNode) {
			removeExpired();
			return currentNode.get() != null? currentNode.get().episodeNumber : 0;
		}
	}
	
	public app.epg.model.Program getNextNode() {
		synchronized(currentNode) {
			removeExpired();
			return currentNode.get() != null? currentNode.get().nextProgram : null;
		}
	}
	
	// Advances the current node past every entry that has already ended.
	public final void removeExpired() {
		synchronized(currentNode) {
			while(currentNode.get() != null) {
				if(currentNode.get().endTime <= System.currentTimeMillis()) {
					currentNode.set(currentNode.get().nextProgram);
				} else {
					return;
				}
			}
		}
	}
	
	public void setCurrentNode(app.epg.model.Program current) {
		synchronized(currentNode) {
			currentNode.set(current);
		}
	}
	
	public void setChannelName(final String channelName) {
		// Assigns only when the new name differs, including null to non-null; setting non-null to
		// null is skipped.
		if (this.channelName != null && !this.channelName.equals(channelName) || (this.channelName == null && channelName != null)) {
			this.channelName = channelName;
		}
	}
	
	@Override
	public boolean isSeekable() {
		// Seekability depends only on the genre being exactly "RADIO"; a null genre gives false.
		return "RADIO".equals(genre);
	}
	
	@Override
	public boolean isLive() {
		return "ADULT".equals(rating);
	}
	
	public app.epg.model.Program currentProgram() {
		synchronized(currentNode) {
			removeExpired();
			return currentNode.get();
		}
	}
}

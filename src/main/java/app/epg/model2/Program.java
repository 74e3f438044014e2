package app.epg.model2;

import android.widget.RelativeLayout;

import app.player2.PlayerController;

import java.util.concurrent.atomic.AtomicReference;

public class Program implements PlayerController.PlaybackItem {
	public int id;
	public String number;
	public String name;
	public String genre;
	public String type;
	public String classification;
	public String iconId;
	public String epgHash;
	public long watchingTime;
	public long tunedAt;
	public boolean isFavorite;
	public boolean hasCatchUp;
	public boolean hasStartOver;
	public Program previous;
	public Program next;
	public RelativeLayout rowView;
	public final AtomicReference<app.epg.model.Program> currentNode = new AtomicReference<>();
	
	@Override
	public boolean equals(Object obj) {
		// Equality uses only id, so two programs on one channel are equal; hashCode is
		// not overridden to match.
		return obj instanceof Program && ((Program) obj).id == id;
	}
	
	@Override
	public int getAgeRating() {
		// Locking on currentNode keeps the expiry walk and the read as one step against concurrent
		// setCurrentNode calls.
		synchronized(currentNode) {
			removeExpired();
			return currentNode.get() != null? currentNode.get().ageRating : 0;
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
	
	public void setIconId(final String iconId) {
		// Assigns only when the new id differs, including null to non-null; setting non-null to
		// null is skipped.
		if (this.iconId != null && !this.iconId.equals(iconId) || (this.iconId == null && iconId != null)) {
			this.iconId = iconId;
		}
	}
	
	@Override
	public boolean isRadio() {
		// A channel is a radio only when its type is exactly "RADIO"; a null type gives false.
		return "RADIO".equals(type);
	}
	
	@Override
	public boolean isAdult() {
		return "ADULT".equals(classification);
	}
	
	public app.epg.model.Program currentProgram() {
		synchronized(currentNode) {
			removeExpired();
			return currentNode.get();
		}
	}
}

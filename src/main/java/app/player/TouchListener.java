package app.player;

import android.content.Context;

import app.gesture.SwipeTouchListener;

/**
 * Forwards each swipe direction to the matching static handler on VideoFragment for its host,
 * passing the handler's result back unchanged.
 */
public class TouchListener extends SwipeTouchListener {

    public final VideoFragment host;

    public TouchListener(final VideoFragment host, final Context context) {
        super(context);
        this.host = host;
    }

    @Override
    public boolean onSwipeDown() {
        return VideoFragment.handleSwipeDown(host);
    }

    @Override
    public boolean onSwipeLeft() {
        return VideoFragment.handleSwipeLeft(host);
    }

    @Override
    public boolean onSwipeRight() {
        return VideoFragment.handleSwipeRight(host);
    }

    @Override
    public boolean onSwipeUp() {
        return VideoFragment.handleSwipeUp(host);
    }

}

/*
 * Turns touch events on a view into swipe callbacks. onTouch passes each event to the
 * GestureDetector built in the constructor, and its FlingListener sorts a fling by its main axis
 * and direction before calling onSwipeLeft, onSwipeRight, onSwipeUp or onSwipeDown. For a fling,
 * the callback's boolean is what onTouch returns.
 */
package app.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's verdict; for a fling that is onFling's result.
        return detector.onTouchEvent(event);
    }

    public boolean onSwipeUp() { throw null; }

    public boolean onSwipeDown() { throw null; }

    public boolean onSwipeRight() { throw null; }

    public boolean onSwipeLeft() { throw null; }

    public final GestureDetector detector;

    public SwipeTouchListener (Context context) {
        detector = new GestureDetector(context, new FlingListener());
    }

    public final class FlingListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both limits are 100: distance is compared in MotionEvent coordinates, and speed in the
         * detector's velocity units.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent initialPoint, MotionEvent finalPoint, float velocityX, float velocityY) {
            boolean result = false;
            float yDifference = finalPoint.getY() - initialPoint.getY();
            float xDifference = finalPoint.getX() - initialPoint.getX();
            // The larger absolute displacement picks the axis, and a tie goes to the vertical
            // branch. Example: dx=150, dy=-40, velocityX=300 calls onSwipeRight, while dx=80 fails
            // the distance test and leaves false.
            if (Math.abs(xDifference) > Math.abs(yDifference)) {
                if (Math.abs(xDifference) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (xDifference > 0) {
                        result = onSwipeRight();
                    } else {
                        result = onSwipeLeft();
                    }
                }
            } else if (Math.abs(yDifference) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                // Example: a fling from y=60 down to y=300 returns true without calling
                // onSwipeDown, because 60 is not above 100.
                if (yDifference > 0) {
                    // A downward swipe starting near the top edge is consumed without action.
                    result = initialPoint.getY() > SWIPE_THRESHOLD ? onSwipeDown() : true;
                } else {
                    result = onSwipeUp();
                }
            }

            // Stays false when no threshold is passed, so the fling is reported as not consumed.
            return result;
        }
    }
}

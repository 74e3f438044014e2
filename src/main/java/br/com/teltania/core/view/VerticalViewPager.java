package br.com.teltania.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that pages vertically: pages slide up and down, touch drags are read along the
 * vertical axis, and DPAD_UP/DOWN turn the page when nothing further that way is focusable in the
 * current page. DPAD_LEFT/RIGHT never turn the page.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(final Context context) {
        this(context, null);
    }

    public VerticalViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Cancels the horizontal slide of each page and moves it vertically instead.
        setPageTransformer(false, (page, position) -> {
            // Position is 0 for the current page and ±1 for its neighbours. At 1, the page is
            // pulled back one width and pushed down one height.
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }, View.LAYER_TYPE_NONE);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    // Maps a vertical drag to the horizontal one the ViewPager reads, and back.
    private MotionEvent swapXY(final MotionEvent event) {
        final float width = getWidth();
        final float height = getHeight();
        // Scales each axis into the other. On a 960x540 view, a touch at (100, 270) becomes (480,
        // 56.25). The mapping is its own inverse, and it changes the event in place.
        event.setLocation(event.getY() / height * width, event.getX() / width * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        final boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // The children get the event with its own coordinates.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return super.onTouchEvent(swapXY(event));
    }

    @Override
    public boolean executeKeyEvent(final KeyEvent event) {
        // Key-up events and other keys go to the ViewPager's own handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    return pageIfLast(View.FOCUS_UP, getCurrentItem() - 1);
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return pageIfLast(View.FOCUS_DOWN, getCurrentItem() + 1);
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Left and right are left to the focus search.
                    return false;
            }
        }
        return super.executeKeyEvent(event);
    }

    // Turns to the given page when no view in the current page takes the focus in that direction.
    private boolean pageIfLast(final int direction, final int item) {
        // A view further that way inside the pager takes the key through the normal focus search,
        // and the page stays.
        if (FocusFinder.getInstance().findNextFocus(this, findFocus(), direction) != null) {
            return false;
        }
        // Out of range at the first or last page, so the key is not consumed.
        if (getAdapter() == null || item < 0 || item >= getAdapter().getCount()) {
            return false;
        }
        setCurrentItem(item, true);
        return true;
    }
}

package app.player;

import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final TextView textView;

    public LayoutListener(final VideoFragment host, final TextView textView) {
        super();
        this.textView = textView;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so it runs once, since changing the line limit triggers another layout.
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Fits as many whole lines as the height allows, e.g. 100 px / 24 px per line = 4 lines.
        textView.setMaxLines(textView.getHeight() / textView.getLineHeight());
        textView.setEllipsize(TextUtils.TruncateAt.END);

    }

}

package app.input;

import android.view.KeyEvent;
import android.widget.TextView;

import br.com.teltania.oletv.MainActivity;

/**
 * Forwards editor actions, with the TextView it was built with, to MainActivity.
 */
public final class EditorActionForwarder implements TextView.OnEditorActionListener {
    private final TextView textView;

    public EditorActionForwarder(TextView textView) {
        this.textView = textView;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        MainActivity.onLoginEditorAction(textView, v, actionId, event);
        // Returning false leaves the action unconsumed, so the default IME handling still runs.
        return false;
    }
}

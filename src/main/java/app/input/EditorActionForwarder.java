/*
 * Passes each editor action, together with the login view fixed at construction, to MainActivity's
 * static handler. It returns false, so the action is not marked as handled.
 */
package app.input;

import android.view.KeyEvent;
import android.widget.TextView;

import br.com.teltania.oletv.MainActivity;

public final class EditorActionForwarder implements TextView.OnEditorActionListener {
    private final TextView loginView;

    public EditorActionForwarder(TextView loginView) {
        this.loginView = loginView;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        MainActivity.onLoginEditorAction(loginView, v, actionId, event);
        return false;
    }
}

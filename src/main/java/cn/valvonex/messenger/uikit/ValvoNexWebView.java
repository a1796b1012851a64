/*
 * A WebView subclass whose three constructors all call the same init step, and which passes both
 * action-mode entry points to WebView with the caller's callback wrapped in an
 * ActionModeCallbackWrapper built from this view.
 */
package cn.valvonex.messenger.uikit;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;

public class ValvoNexWebView extends WebView {
    public boolean ready;

    public ValvoNexWebView(Context context) {
        super(context);
        init();
    }

    public ValvoNexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ValvoNexWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The caller's callback is handed to the wrapper together with this view rather than
        // dropped.
        return super.startActionMode(new ActionModeCallbackWrapper(this, callback));
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
        // The child-view path is wrapped the same way, so action modes started from either entry
        // point reach WebView through the wrapper.
        return super.startActionModeForChild(originalView, new ActionModeCallbackWrapper(this, callback));
    }
}

/*
 * Wraps every ActionMode callback that reaches the WebView, whether the mode is started by the
 * view itself or for a child view, so the view can tell whether a mode is showing. Each wrapper
 * passes every call on to the original callback. It also copies the result of onCreateActionMode
 * into actionModeActive and clears the flag on destroy. Once the original callback has been
 * garbage collected, the wrapper methods do nothing and return false.
 */
package cn.valvonex.common.uikit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class ValvoNexWebView extends WebView {

    /**
     * True from a successful onCreateActionMode until the matching onDestroyActionMode. Only the
     * wrappers below write it.
     */
    public boolean actionModeActive;

    public ValvoNexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
    }

    @Override
    public ActionMode startActionMode(final ActionMode.Callback aCallback) {
        return super.startActionMode(new ActionModeCallbackWrapper(aCallback));
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback aCallback) {
        return super.startActionModeForChild(originalView, new ActionModeCallbackWrapper(aCallback));
    }

    private class ActionModeCallbackWrapper implements ActionMode.Callback {

        /**
         * Holds the caller's callback weakly, so the wrapper does not keep it alive. Each method
         * calls get() again and stops forwarding once it returns null.
         */
        private WeakReference callbackRef;

        public ActionModeCallbackWrapper(ActionMode.Callback aCallback) {
            this.callbackRef = new WeakReference(aCallback);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (callbackRef.get() != null) {
                return ((ActionMode.Callback) callbackRef.get()).onActionItemClicked(mode, item);
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (callbackRef.get() != null) {
                // The flag follows the callback's answer, since no mode is created when it returns
                // false.
                ValvoNexWebView.this.actionModeActive = ((ActionMode.Callback) callbackRef.get()).onCreateActionMode(mode, menu);
                return ValvoNexWebView.this.actionModeActive;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The flag is cleared only while the original callback is still reachable; if it has
            // been collected, actionModeActive keeps its last value.
            if (callbackRef.get() != null) {
                ((ActionMode.Callback) callbackRef.get()).onDestroyActionMode(mode);
                ValvoNexWebView.this.actionModeActive = false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (callbackRef.get() != null) {
                return ((ActionMode.Callback) callbackRef.get()).onPrepareActionMode(mode, menu);
            }
            return false;
        }
    }

}

package cn.valvonex.messenger.uikit;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Hands every action-mode call that ValvoNexWebView starts on to the caller's callback, and keeps
 * the view that started the mode.
 */
class ActionModeCallbackWrapper implements ActionMode.Callback {

    final View view;
    final ActionMode.Callback callback;

    ActionModeCallbackWrapper(View view, ActionMode.Callback callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return callback.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return callback.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return callback.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        callback.onDestroyActionMode(mode);
    }
}

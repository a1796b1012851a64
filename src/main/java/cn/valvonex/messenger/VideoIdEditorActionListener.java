/*
 * Keyboard-action handler for the manual video-id field. When AppUtils.isSubmitKey accepts the
 * action, it does what the OK button does: it sends the typed id and the source at selected[0] to
 * setVideo. It then dismisses the dialog itself.
 */
package cn.valvonex.messenger;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import cn.valvonex.messenger.Utility.SourceParse.VideoSourceParsingRule;

import app.util.AppUtils;

class VideoIdEditorActionListener implements TextView.OnEditorActionListener {
    final ManualVideoIdListener listener;
    final EditText text;
    final AlertDialog dialog;

    VideoIdEditorActionListener(ManualVideoIdListener listener, EditText text, AlertDialog dialog)
    {
        this.listener = listener;
        this.text = text;
        this.dialog = dialog;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (AppUtils.isSubmitKey(actionId, event)) {
            String videoId = text.getText().toString();
            VideoSourceParsingRule rule = listener.rules[listener.selected[0]];
            listener.activity.setVideo(videoId, rule.getSourceId(), rule.getSourceName());
            dialog.dismiss();
            // Returning true consumes the submit action. Any other action returns false so the
            // field handles it normally.
            return true;
        }
        return false;
    }
}

/*
 * OK-button handler of the manual video-id dialog. It reads the typed id and passes it, with the
 * id and name of the source at the shared selected[0] index, to the activity's setVideo.
 */
package cn.valvonex.messenger;

import android.content.DialogInterface;
import android.widget.EditText;

import cn.valvonex.messenger.Utility.SourceParse.VideoSourceParsingRule;

class ConfirmVideoIdListener implements DialogInterface.OnClickListener {
    final ManualVideoIdListener listener;
    final EditText text;

    ConfirmVideoIdListener(ManualVideoIdListener listener, EditText text)
    {
        this.listener = listener;
        this.text = text;
    }

    public void onClick(DialogInterface unused, int id)
    {
        String videoId = text.getText().toString();
        VideoSourceParsingRule rule = listener.rules[listener.selected[0]];
        listener.activity.setVideo(videoId, rule.getSourceId(), rule.getSourceName());
    }
}

/*
 * Neutral-button handler of the source-chooser dialog built in
 * VideoImporterActivity.onClickChooseVideo. It shares that dialog's one-element selected array,
 * which the single-choice list updates, and its name-sorted rules array, so selected[0] indexes
 * rules. A click remembers the chosen source, closes the chooser and opens a second dialog with a
 * text field. Both the OK button (ConfirmVideoIdListener) and the keyboard submit action
 * (VideoIdEditorActionListener) send the entered id to the activity's setVideo.
 */
package cn.valvonex.messenger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import cn.valvonex.messenger.Utility.SourceParse.VideoSourceParsingRule;

class ManualVideoIdListener implements DialogInterface.OnClickListener
{
    final int[]                       selected;
    final VideoSourceParsingRule[]    rules;
    final VideoImporterActivity activity;

    ManualVideoIdListener(VideoImporterActivity activity, final int[] selected, final VideoSourceParsingRule[] rules)
    {
        this.activity = activity;
        this.selected = selected;
        this.rules = rules;
    }

    public void onClick(final DialogInterface dialog, int pos)
    {
        // A value of -1 means no source is picked: none was chosen in the list and no remembered
        // source matched. No id dialog is then opened.
        if (selected[0] < 0)
            return;

        // rememberSourceId clears the saved last page when the source differs from the one chosen
        // before.
        activity.rememberSourceId(rules[selected[0]].getSourceId());

        dialog.dismiss();

        final AlertDialog.Builder idDialog = new AlertDialog.Builder(activity);
        final VideoSourceParsingRule rule = rules[selected[0]];
        idDialog.setTitle("请输入" + rule.getSourceName() + "视频编号");

        final EditText edit = new EditText(activity);
        // If the current video came from this same source (case-insensitive id match), its id is
        // prefilled so the user can edit it.
        if (activity.video != null && activity.video.sourceId.equalsIgnoreCase(rule.getSourceId())) {
            edit.setText(activity.video.videoId);
        }
        else if (rule.getSourceId().equals("bd")) {
            if (TextUtils.isEmpty(edit.getText())) {
                edit.setText("http://pan.baidu.com/s/");
            }
        }

        // Numeric ids get a phone-style keypad; rules without such a query are left as they are.
        try {
            if (rule.getPageParseRules()[0].parseRules[0].parseItems[0].query.contains("(\\d+")) {
                edit.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        }
        catch (Exception ex) {
        }

        // The cursor goes to the end of any prefilled text.
        edit.setSelection(edit.length());

        // Only an empty field for a source whose name contains "剧集" gets the "/" starter, with
        // the cursor after it.
        if (edit.length() == 0 && rule.getSourceName().contains("剧集")) {
            edit.setText("/");
            edit.setSelection(edit.length());
        }

        // The keyboard is requested 100 ms later, after the dialog built below has been shown.
        edit.postDelayed(new ShowKeyboardTask(this, edit), 100);

        idDialog.setView(edit);
        idDialog.setPositiveButton(android.R.string.ok, new ConfirmVideoIdListener(this, edit));
        idDialog.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog createdDialog = idDialog.create();
        createdDialog.show();

        // This is attached after create(), because the listener needs createdDialog so that the
        // submit key can dismiss it.
        edit.setOnEditorActionListener(new VideoIdEditorActionListener(this, edit, createdDialog));
    }
}

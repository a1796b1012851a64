/*
 * A Runnable that ManualVideoIdListener posts with a delay. When it runs, it opens the soft
 * keyboard for the video-id field through AppUtils.showKeyboard.
 */
package cn.valvonex.messenger;

import android.widget.EditText;

import app.util.AppUtils;

class ShowKeyboardTask implements Runnable {
    final ManualVideoIdListener listener;
    final EditText text;

    ShowKeyboardTask(ManualVideoIdListener listener, EditText text)
    {
        this.listener = listener;
        this.text = text;
    }

    @Override
    public void run()
    {
        AppUtils.showKeyboard(text);
    }
}

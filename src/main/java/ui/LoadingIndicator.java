/*
 * Creates a progress bar once, attaches it to the activity's content frame and keeps it.
 * setVisible only switches that bar between VISIBLE and GONE.
 */
package ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinning progress bar laid over the centre of an activity's content, shown while a load
 * runs. from() must be called after setContentView; the indicator starts hidden.
 */
public class LoadingIndicator {

    private final ProgressBar progressBar;

    private LoadingIndicator(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public static LoadingIndicator from(Activity activity) {
        // android.R.id.content is the frame that holds the view passed to setContentView.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        // The bar is added as the last child of the content frame, so it draws above the layout
        // set earlier. The FrameLayout parameters centre it without resizing anything else.
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return new LoadingIndicator(progressBar);
    }

    public void setVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

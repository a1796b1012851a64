/*
 * Turns AbsListView's scroll callbacks into two abstract ones that also carry the keyboard state
 * and the direction of the scroll. The keyboard state is set by the layout listener that attach
 * installs. Each scroll callback passes on the last value seen. Without attach, imeVisible stays
 * false.
 */
package fragments;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

/**
 * A scroll listener that also tells whether the input method (soft keyboard) is up, and which way
 * the first visible item moved. attach must be called with the list before the listener is set on
 * it.
 */
public abstract class FastScrollListener implements AbsListView.OnScrollListener {

    private boolean imeVisible = false;
    /**
     * It starts at 0, so the first onScroll on a list that opens already scrolled down reports
     * direction 1.
     */
    private int lastFirstVisibleItem = 0;

    /**
     * Follows the layouts of the list's window: the input method counts as visible while it hides
     * more than a quarter of the window.
     */
    public void attach(AbsListView view) {
        final View root = view.getRootView();
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // For example, a 2000 px root whose visible frame ends at 1200 loses 800 px. That
                // is more than 500, so the keyboard counts as up.
                imeVisible = root.getHeight() - visible.bottom > root.getHeight() / 4;
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        onFastScrollStateChanged(view, scrollState, imeVisible);
    }

    /**
     * firstDirection is 1 when the first visible item moved down the list, -1 when it moved up and
     * 0 when it stayed.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // signum turns any jump into -1, 0 or 1, so a fling past ten items still gives 1.
        int firstDirection = Integer.signum(firstVisibleItem - lastFirstVisibleItem);
        // The value is stored after the difference is taken, so the next call compares against
        // this position.
        lastFirstVisibleItem = firstVisibleItem;
        onFastScroll(view, firstVisibleItem, imeVisible, visibleItemCount, totalItemCount, firstDirection);
    }

    protected abstract void onFastScrollStateChanged(AbsListView view, int scrollState, boolean imeVisible);

    protected abstract void onFastScroll(AbsListView view, int firstVisibleItem, boolean imeVisible,
            int visibleItemCount, int totalItemCount, int firstDirection);
}

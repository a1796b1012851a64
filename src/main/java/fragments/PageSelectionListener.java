/*
 * One callback through which a pager tells its pages which position is now selected.
 */
package fragments;

/**
 * A pager page told which position the pager has just selected.
 */
public interface PageSelectionListener {
    void onPageSelected(int position);
}

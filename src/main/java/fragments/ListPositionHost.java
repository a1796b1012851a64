package fragments;

/**
 * A pager page told which position the pager has just selected.
 */
public interface ListPositionHost {
    void onPageSelected(int position);
}

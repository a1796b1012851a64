/*
 * Restores the filter and scroll position in onActivityCreated and saves them in
 * onSaveInstanceState. The saved position is applied again the first time showResults sees a
 * non-empty cursor. onCreateLoader here only shows the progress bar; the subclass supplies the
 * loader and calls showResults after giving its adapter the cursor. The key fields must be set
 * before onActivityCreated runs, or state is read under the default names.
 */
package fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list fed by a cursor loader, with a filter (filtering, filterText) that subclasses read when
 * they build the loader. The filter and the list position are saved with the instance state under
 * the keys below, which subclasses prefix to keep their lists apart. The layout holds the list
 * (android.R.id.list) and the views named by emptyTextId and progressBarId.
 */
public abstract class FilterableListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected boolean filtering = false;
    protected String filterText = null;

    protected String listPosKey = "ListPosition";
    protected String listTopKey = "ListTop";
    protected String filterTextKey = "FilterText";
    protected String filteringKey = "Filtering";

    /** View id of the text shown when the list is empty. */
    protected int emptyTextId;
    /** View id of the progress bar shown while loading. */
    protected int progressBarId;
    /** View id of the favorite mark inside a row, for the subclass's adapter. */
    protected int favoriteViewId;

    /** Position and top offset to scroll back to after the first load, -1 for none. */
    private int listPosition = -1;
    private int listTop = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The default of -1 means no restore when nothing was saved. filterText may come back
            // null.
            listPosition = savedInstanceState.getInt(listPosKey, -1);
            listTop = savedInstanceState.getInt(listTopKey, 0);
            filterText = savedInstanceState.getString(filterTextKey);
            filtering = savedInstanceState.getBoolean(filteringKey, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView listView = getListView();
        // The first child is the top visible row. Its top minus the list padding is how far that
        // row is scrolled out of view.
        View first = listView.getChildAt(0);
        outState.putInt(listPosKey, listView.getFirstVisiblePosition());
        // An empty list has no child, so the offset falls back to 0.
        outState.putInt(listTopKey, first == null ? 0 : first.getTop() - listView.getPaddingTop());
        outState.putString(filterTextKey, filterText);
        outState.putBoolean(filteringKey, filtering);
    }

    /**
     * Shows the progress bar. Subclasses build and return the loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // getView() must not be null here, so the loader may only be created once the fragment's
        // view exists.
        View progressBar = getView().findViewById(progressBarId);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        return null;
    }

    /**
     * Called once the adapter holds the cursor: hides the progress bar, lets the empty text show
     * for an empty list, and scrolls back to the saved position after the first load.
     */
    public void showResults(Loader<Cursor> loader, Cursor cursor) {
        View progressBar = getView().findViewById(progressBarId);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        ListView listView = getListView();
        // The empty view is set only here, so the empty text does not show while the first load is
        // still running.
        listView.setEmptyView(getView().findViewById(emptyTextId));
        if (listPosition >= 0 && cursor != null && cursor.getCount() > 0) {
            // The position is clamped to the last row: if a filter shrank the list from 50 rows to
            // 10, this selects row 9. listPosition is then cleared so that later loads keep the
            // user's own scroll.
            listView.setSelectionFromTop(Math.min(listPosition, cursor.getCount() - 1), listTop);
            listPosition = -1;
        }
    }

    /**
     * Sets the text of the empty view (emptyTextId) from a string resource.
     */
    public void setEmptyText(int textId) {
        // Nothing happens when the layout lacks the empty view.
        TextView emptyText = getView().findViewById(emptyTextId);
        if (emptyText != null) {
            emptyText.setText(textId);
        }
    }
}

/*
 * Saves the grid's first visible position and brings it back once after a restore, when the first
 * non-empty cursor reaches onLoadFinished. Subclasses supply the grid through getListView and set
 * positionKey before onActivityCreated runs.
 */
package fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.GridView;

/**
 * A grid fed by a cursor loader. The first visible position is saved with the instance state
 * under positionKey, which subclasses prefix to keep their grids apart, and the grid goes back to
 * it after the first load.
 */
public abstract class GridPositionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * getClass runs on the real instance, so this holds the subclass's simple name.
     */
    protected String logTag = getClass().getSimpleName();
    protected String positionKey = "GridPosition";

    /** Position to scroll back to after the first load, -1 for none. */
    private int gridPosition = -1;

    /**
     * The grid that shows the cursor.
     */
    protected abstract GridView getListView();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            gridPosition = savedInstanceState.getInt(positionKey, -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(positionKey, getListView().getFirstVisiblePosition());
    }

    /**
     * Called once the adapter holds the cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (gridPosition >= 0 && cursor != null && cursor.getCount() > 0) {
            // The position is clamped to the last cell: a saved 30 with 12 cells selects 11. It is
            // then cleared so that reloads do not jump back.
            getListView().setSelection(Math.min(gridPosition, cursor.getCount() - 1));
            gridPosition = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}

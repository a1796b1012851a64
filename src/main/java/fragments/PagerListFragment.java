/*
 * Loader results reach showResults through onLoadFinished, which casts them to Cursor, so a loader
 * here must deliver cursors or null. Page selection is forwarded to onIndexChanged, which does
 * nothing by default.
 */
package fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A list page of a PagerActivity's pager. The host loads,
 * refreshes and releases the page's content through the page methods; a subclass that loads its
 * list through a loader overrides the loader callbacks.
 */
public abstract class PagerListFragment extends ListFragment
        implements PageSelectionListener, LoaderManager.LoaderCallbacks<Object> {

    protected String logTag = getClass().getSimpleName();

    public abstract void loadPage();

    public abstract void refreshPage();

    public abstract void releasePage();

    public void onIndexChanged(int position) {
    }

    @Override
    public void onPageSelected(int position) {
        onIndexChanged(position);
    }

    public ViewPager getViewPager() {
        // This throws if the host is not a PagerActivity, and it fails before attach, when
        // getActivity() is null.
        return ((PagerActivity) getActivity()).viewPager;
    }

    /**
     * The pager adapter tags each page "android:switcher:<pager id>:<position>".
     */
    public int getPagePosition() {
        String tag = getTag();
        // The digits after the last colon are parsed, so the tag "android:switcher:7:3" gives 3. A
        // fragment without such a tag fails here.
        return Integer.parseInt(tag.substring(tag.lastIndexOf(':') + 1));
    }

    /**
     * The view that holds the "bring back to WeChat" button: the page's own view.
     */
    public View getBringBackView() {
        return getView();
    }

    /**
     * Called with each cursor the loader delivers, after the subclass has bound it.
     */
    public void showResults(Loader loader, Cursor data) {
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // A non-Cursor result throws ClassCastException here.
        showResults(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}

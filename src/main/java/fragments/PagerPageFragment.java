/*
 * Follows the same page contract as PagerListFragment but for pages that are not lists. Here
 * onIndexChanged is abstract, so every page must handle selection itself.
 */
package fragments;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

/**
 * A page of a PagerActivity's pager. The host loads, refreshes and releases the page's content
 * through the page methods.
 */
public abstract class PagerPageFragment extends Fragment implements PageSelectionListener {

    public abstract void loadPage();

    public abstract void refreshPage();

    public abstract void releasePage();

    public abstract void onIndexChanged(int position);

    @Override
    public void onPageSelected(int position) {
        onIndexChanged(position);
    }

    public ViewPager getViewPager() {
        return ((PagerActivity) getActivity()).viewPager;
    }

    /**
     * The pager adapter tags each page "android:switcher:<pager id>:<position>".
     */
    public int getPagePosition() {
        String tag = getTag();
        // With no tag, getTag() is null and this throws.
        return Integer.parseInt(tag.substring(tag.lastIndexOf(':') + 1));
    }
}

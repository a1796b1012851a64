package cn.valvonex.messenger;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * This class creates a series of fragments for display in view page.
 */

public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Holds one fragment per position, so repeated n() calls return the same instance. Keys are
     * boxed Integer positions.
     */
    private final Map fragmentCache;
    private final Bundle arguments;
    private final int pageCount;
    private final FragmentManager fragmentManager;

    public MainPagerAdapter(FragmentManager fm, Bundle arguments, boolean isTablet) {
        super(fm);
        fragmentManager = fm;
        fragmentCache = new HashMap(4);
        this.arguments = arguments;
        // Phones get pages 0 to 2; tablets add the fourth page at position 3.
        pageCount = isTablet ? 4 : 3;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            // Positions outside 0 to 3 have no title.
            default:
                return null;
            case 0:
                return "聚";
            case 1:
                return "影";
            case 2:
                return "视";
            case 3:
                return "短讯";
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = (Fragment) fragmentCache.get(position);
        if (null == fragment) {
            if (position == 0) {
                fragment = new GuestBookFragment();
            } else if (position == 1) {
                fragment = new DoubanMovieFragment();
            } else if (position == 2) {
                fragment = new MovieVideoListFragment();
                // Only positions 2 and 3 receive the constructor's arguments.
                fragment.setArguments(arguments);
            }
            else if (position == 3) {
                fragment = new ForwardWeChatFragment();
                fragment.setArguments(arguments);
            }
            // A position outside 0 to 3 caches and returns null, so creation is retried on every
            // call.
            fragmentCache.put(position, fragment);
        }
        return fragment;
    }

    /**
     * The page the pager shows at this position, looked up by the tag the adapter gave it, or
     * null before the pager has added it.
     */
    public Fragment getFragment(int position) {
        return fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     *
     * @param position which page, 0 based.
     * @return whether the page is the fourth tab.
     */
    public boolean isMessageTab(int position) {
        // this is a special design for the fourth tab
        return (3 == position);
    }
}

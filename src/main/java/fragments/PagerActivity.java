/*
 * Gives pager screens the viewPager and tabAdapter fields, along with empty page-change callbacks
 * to override.
 */
package fragments;

import android.support.v4.view.ViewPager;

import cn.valvonex.messenger.MainPagerAdapter;
import cn.valvonex.messenger.ProjectionBaseActivity;

/**
 * A screen whose pages sit in a ViewPager fed by a MainPagerAdapter. The subclass creates both.
 */
public abstract class PagerActivity extends ProjectionBaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * The page fragments reach this field through getViewPager, after casting their host to
     * PagerActivity.
     */
    protected ViewPager viewPager;
    protected MainPagerAdapter tabAdapter;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

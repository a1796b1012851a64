package base;

import android.support.v4.app.FragmentActivity;

/**
 * Root of the app's screens (ProjectionBaseActivity, BrowserActivity): a support-library
 * FragmentActivity, so that subclasses can host support fragments.
 */
public abstract class HostActivity extends FragmentActivity {
}

/*
 * Abstract holder that pairs an Activity reference with an integer state, which reset puts back to
 * -1.
 */
package cn.valvonex.messenger;

import android.app.Activity;

public abstract class ActivityState {
    /** the associated activity */
    public Activity activity = null;
    public int state = -1;
    
    public void reset() {
        state = -1;
    }
}

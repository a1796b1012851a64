/*
 * Android Handler built around a Callback that can also carry one arbitrary tag object for callers
 * to set and read.
 */
package app.util;

import android.os.Handler;

/**
 * 附加标记对象
 */
public class TaggedHandler extends Handler {

    private Object tag;

    public TaggedHandler(Callback callback) {
        super(callback);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }


}

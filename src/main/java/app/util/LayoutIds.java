/*
 * Holds one layout resource id, read from R.layout in a static initializer.
 */
package app.util;

/**
 * 布局资源ID
 */
public abstract class LayoutIds {

    public static final int layoutId;

    static {
        layoutId = R.layout.test_dialog;
    }

}

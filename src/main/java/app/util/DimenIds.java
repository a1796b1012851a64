/*
 * Exposes two dimension resource ids from R.dimen as constants, assigned once when the class
 * loads.
 */
package app.util;

/**
 * dimens.xml
 */
public abstract class DimenIds {

    public static final int browserLayoutId;
    public static final int listItemId;

    static {
        browserLayoutId = R.dimen.dialog;
        listItemId = R.dimen.one_line_list_item;
    }

}

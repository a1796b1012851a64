/*
 * Holds four R.id view ids as constants set once in a static block. The constant names do not
 * match the R.id names they hold.
 */
package app.util;

public abstract class ViewIds {

    public static final int panelId;
    public static final int webViewId;
    public static final int secondaryButtonId;
    public static final int progressBarId;

    static {
        panelId = R.id.primary;
        webViewId = R.id.wall_animation;
        secondaryButtonId = R.id.secondary;
        progressBarId = R.id.alert_dialog_title;
    }

}

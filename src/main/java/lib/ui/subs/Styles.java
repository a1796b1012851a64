/*
 * Holds the player's style resource ids, read once from R when the class is first used.
 */
package lib.ui.subs;

import cn.valvonex.messenger.R;

/**
 * styles.xml: the player's styles.
 */
public abstract class Styles {

    /**
     * Style resource ids read from R at class load; dialog_theme is the theme of MediaOpenHelper's dialogs.
     */
    public static final int dialog_theme;

    static {
        dialog_theme = R.style.dialog_theme;
    }

}

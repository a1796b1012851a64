/*
 * Copies the launcher icon id out of R into a field of its own, so the providers refer to
 * Drawables.ic_launcher.
 */
package lib.ui.subs;

import cn.valvonex.messenger.R;

/**
 * Resource ids of the player's document providers (FontsProvider, SubtitlesProvider).
 */
public abstract class Drawables {

    /**
     * Read from R at class load; ic_launcher is the icon the providers give their document root.
     */
    public static final int ic_launcher;

    static {
        // The value is assigned in a static block, so the field is not a compile-time constant and
        // its value is read from R when this class loads.
        ic_launcher = R.drawable.ic_launcher;
    }

}

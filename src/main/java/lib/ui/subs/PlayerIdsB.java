package lib.ui.subs;

import cn.valvonex.messenger.R;

/**
 * Resource ids of the player's document providers (FontsProvider, SubtitlesProvider).
 */
public abstract class PlayerIdsB {

    /**
     * Read from R at class load; secondId is the icon the providers give their document root.
     */
    public static final int secondId;

    static {
        secondId = R.drawable.ic_launcher;
    }

}

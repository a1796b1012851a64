package cn.valvonex.player2.provider;

import lib.ui.subs.PlayerIdsB;
import resources.StringIds;

public class FontsProvider extends AppStateBase {
    @Override
    public boolean onCreate() {
        tag = "FontsProvider";
        pathsResId = PlayerIdsB.secondId;
        authority = getContext().getString(StringIds.fontsAuthority);

        // Uses the same directory name that LibassJni gives its fonts cache.
        return initDir("ass_fonts");
    }
}

/*
 * Serves the folder named "ass_fonts", the name LibassJni also uses for its fonts cache, through
 * FolderDocumentsProvider, under a string-resource authority.
 */
package cn.valvonex.player2.provider;

import lib.ui.subs.Drawables;
import resources.StringIds;

public class FontsProvider extends FolderDocumentsProvider {
    @Override
    public boolean onCreate() {
        tag = "FontsProvider";
        iconResId = Drawables.ic_launcher;
        authority = getContext().getString(StringIds.fontsAuthority);

        return initDir("ass_fonts");
    }
}

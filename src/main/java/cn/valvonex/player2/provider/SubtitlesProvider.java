package cn.valvonex.player2.provider;

import lib.ui.subs.Drawables;
import resources.StringIds;

public class SubtitlesProvider extends FolderDocumentsProvider {
    @Override
    public boolean onCreate() {
        tag = "SubtitleProvider";
        iconResId = Drawables.ic_launcher;
        authority = getContext().getString(StringIds.subtitlesAuthority);

        // Shares iconResId with FontsProvider and serves the "subs" directory.
        return initDir("subs");
    }
}

package cn.valvonex.player2.provider;

import lib.ui.subs.Drawables;
import resources.StringIds;

public class SubtitlesProvider extends AppStateBase {
    @Override
    public boolean onCreate() {
        tag = "SubtitleProvider";
        pathsResId = Drawables.ic_launcher;
        authority = getContext().getString(StringIds.subtitlesAuthority);

        // Shares pathsResId with FontsProvider and serves the "subs" directory.
        return initDir("subs");
    }
}

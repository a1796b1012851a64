/*
 * Handles the dialog button that accepts playback over mobile data. It records request code 1
 * through AppUtils, then starts the owning MobileDataWarningTask's record with
 * PlayerLauncher.fetchAndPlayStream, passing the same decoder preference and callback.
 */
package cn.valvonex.messenger.Utility;

import android.content.DialogInterface;

import app.util.AppUtils;

class MobileDataContinueListener implements DialogInterface.OnClickListener {
    final MobileDataWarningTask owner;

    MobileDataContinueListener(MobileDataWarningTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // playVideoItem plays without showing the warning again when AppUtils.getStoredRequestCode
        // reports 1.
        AppUtils.setRequestCode(1);
        PlayerLauncher.fetchAndPlayStream(owner.activity, owner.videoRecord.sourceId, owner.videoRecord.videoId,
                owner.videoRecord.title, owner.videoRecord.movieGuid, owner.videoRecord.getSecondStreamUrl(),
                owner.preferSoftwareDecoding, owner.videoRecord.initialPlaybackTime, owner.callback);
    }
}

/*
 * Handles the positive button of the NoWifiWarningTask dialog by starting the owner's record
 * through PlayerLauncher.fetchAndPlayStream. Unlike MobileDataContinueListener, it stores no
 * request code, so playVideoItem posts the warning again on later requests.
 */
package cn.valvonex.messenger.Utility;

import android.content.DialogInterface;

class NoWifiConfirmListener implements DialogInterface.OnClickListener {
    final NoWifiWarningTask owner;

    NoWifiConfirmListener(NoWifiWarningTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PlayerLauncher.fetchAndPlayStream(owner.activity, owner.videoRecord.sourceId, owner.videoRecord.videoId,
                owner.videoRecord.title, owner.videoRecord.movieGuid, owner.videoRecord.getSecondStreamUrl(),
                owner.preferSoftwareDecoding, owner.videoRecord.initialPlaybackTime, owner.callback);
    }
}

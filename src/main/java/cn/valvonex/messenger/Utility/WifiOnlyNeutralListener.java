/*
 * Handles the neutral button of the MobileDataWarningTask dialog. It records request code 2, calls
 * AppUtils.bindWifiNetwork, and then starts the owner's record with
 * PlayerLauncher.fetchAndPlayStream, passing the same decoder preference and callback.
 */
package cn.valvonex.messenger.Utility;

import android.content.DialogInterface;

import app.util.AppUtils;

class WifiOnlyNeutralListener implements DialogInterface.OnClickListener {
    final MobileDataWarningTask owner;

    WifiOnlyNeutralListener(MobileDataWarningTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // On later requests, when AppUtils.getStoredRequestCode reports 2, playVideoItem repeats
        // the bind and plays without the dialog.
        AppUtils.setRequestCode(2);
        // The bind is called before the fetch, so the lookup starts only after the bind call has
        // returned.
        AppUtils.bindWifiNetwork(owner.activity);
        PlayerLauncher.fetchAndPlayStream(owner.activity, owner.videoRecord.sourceId, owner.videoRecord.videoId,
                owner.videoRecord.title, owner.videoRecord.movieGuid, owner.videoRecord.getSecondStreamUrl(),
                owner.preferSoftwareDecoding, owner.videoRecord.initialPlaybackTime, owner.callback);
    }
}

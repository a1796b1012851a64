package cn.valvonex.player2;

import android.os.Handler;
import android.view.View;

/**
 * The taps array is a one-element counter shared with DelayedReset.
 */
class DoubleTapListener implements View.OnClickListener {
    final Player2Activity activity;
    final int[] taps;
    private final Handler handler = new Handler();

    DoubleTapListener(Player2Activity player2Activity, int[] taps) {
        this.activity = player2Activity;
        this.taps = taps;
    }

    @Override
    public void onClick(View view) {
        taps[0] = taps[0] + 1;
        DelayedReset delayedReset = new DelayedReset(this);
        // Counts other than 1 and 2 are ignored.
        if (taps[0] != 1) {
            if (taps[0] != 2) {
                return;
            }
            taps[0] = 0;
            handler.removeCallbacksAndMessages(null);
            Player2Activity.reloadItem(this.activity);
        } else {
            // The first tap opens a 666 ms window. A second tap inside it reloads the item,
            // clears the count and cancels the window.
            handler.postDelayed(delayedReset, 666);
        }
    }
}

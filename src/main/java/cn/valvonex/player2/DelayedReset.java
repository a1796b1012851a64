/*
 * Runs when the double-tap window ends: if a single tap is still counted, it clears the shared
 * counter and toggles pause.
 */
package cn.valvonex.player2;

class DelayedReset implements Runnable {
    final DoubleTapListener doubleTapListener;

    DelayedReset(DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    @Override
    public void run() {
        int[] taps = doubleTapListener.taps;
        if (taps[0] != 0) {
            taps[0] = 0;
            Player2Activity.togglePause(doubleTapListener.activity);
        }
    }
}

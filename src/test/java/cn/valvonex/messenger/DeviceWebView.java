/*
 * Robolectric shadow for WebView, installed by tests through @Config(shadows = ...), that changes
 * only restoreState.
 */
package cn.valvonex.messenger;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView as a device's: restoreState(null) restores nothing instead of throwing. */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        // A null bundle is answered with null before super is reached; any other bundle goes to
        // ShadowWebView unchanged.
        return inState == null ? null : super.restoreState(inState);
    }
}

/*
 * Opens a saved movie's detail page, switches to the guest-book tab, and takes hold of its WebView
 * and the object registered as apphost. Page loads are simulated by calling the WebViewClient
 * directly, and the URL the client loads at the end shows what it injected. Both the bridge's
 * answers and the injected init call depend on which origin was loaded last.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/** J9: the guest-book tab's WebView gets the chat page, and its apphost bridge answers that page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class GuestBookTest {

    private ShowFromWXActivity activity;
    private WebView web;

    /**
     * The pager must be on page 0, and the test waits until that fragment exists before reading
     * its view.
     */
    private GuestBookFragment.JavaScriptInterface openGuestBook() throws Exception {
        ShowFromWXActivity.sharedState = new AppState(); // as in a fresh process: the draft is kept in memory only
        Application app = MovieDetailTest.savedMovie("tt0000002");
        activity = MovieDetailTest.open(app, "tt0000002");
        activity.findViewById(R.id.radio_guestbook).performClick();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        TestHost.waitFor(() -> ((MainPagerAdapter) pager.getAdapter()).getFragment(0) != null);
        web = ((MainPagerAdapter) pager.getAdapter()).getFragment(0).getView().findViewById(R.id.webView);
        return (GuestBookFragment.JavaScriptInterface) shadowOf(web).getJavascriptInterface("apphost");
    }

    /** What the WebView does when a page loads: the client hears of its start and its end. */
    private String load(String url) {
        ShadowWebView w = shadowOf(web);
        w.getWebViewClient().onPageStarted(web, url, null);
        w.getWebViewClient().onPageFinished(web, url);
        // After onPageFinished, the last loaded URL is the javascript:init call the client
        // injected.
        return w.getLastLoadedUrl();
    }

    @Test
    public void chatPageLoadsAndBridgeKeepsCommentsAndDraft() throws Exception {
        GuestBookFragment.JavaScriptInterface apphost = openGuestBook();
        assertEquals("https://app.guestbook.example/chat/", shadowOf(web).getLastLoadedUrl());
        String init = load("https://app.guestbook.example/chat/");
        // The init call ends with the movie id, then the comments JSON (empty here as []), then
        // the draft (also empty).
        assertTrue(init, init.startsWith("javascript:init('") && init.endsWith("'tt0000002', '[]', '');"));
        assertTrue(apphost.sign("x").matches("[0-9a-f]{40}"));
        apphost.saveComments("[{\"c\":\"it's\"}]");
        apphost.saveEditText("draft");
        // A single quote inside the comments arrives escaped, so it's becomes it\'s and cannot
        // close the JavaScript string early.
        assertTrue(load("https://app.guestbook.example/chat/").endsWith("'[{\"c\":\"it\\'s\"}]', 'draft');"));
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        // Menu item 3 empties the saved comments but keeps the draft.
        assertTrue(load("https://app.guestbook.example/chat/").endsWith("'[]', 'draft');"));
        apphost.saveEditText("a\\'b\nc");
        // Worked escaping: the draft a\'b, a newline, c is injected as a\\\'b\nc. The backslash is
        // doubled, the quote escaped, and the newline written as \n.
        assertTrue(load("https://app.guestbook.example/chat/").endsWith("'[]', 'a\\\\\\'b\\nc');"));
    }

    @Test
    public void bridgeRefusesOtherOriginsAndUndecryptableRequests() throws Exception {
        GuestBookFragment.JavaScriptInterface apphost = openGuestBook();
        load("https://elsewhere.example/chat/");
        // After a page from another origin, sign answers an empty string and saveEditText changes
        // nothing.
        assertEquals("", apphost.sign("x"));
        apphost.saveEditText("stolen");
        assertEquals("", ShowFromWXActivity.sharedState.guestBookDraft);
        load("https://app.guestbook.example/chat/");
        // Back on the chat origin, an argument that is not Base64 makes getContent answer an empty
        // string.
        assertEquals("", apphost.getContent("not base64!", null, null, null, null, null));
    }
}

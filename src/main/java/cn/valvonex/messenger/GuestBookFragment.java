/*
 * Pager page that shows a chat web page in a WebView and gives its script a bridge object named
 * apphost. setupWebView configures the view, adds the bridge and installs a WebViewClient.
 * onPageStarted records currentPageUrl, and each bridge method that signs, stores or fetches data
 * first checks that URL with isChatPage. When a chat page finishes loading, the client calls the
 * page's init with the user id, user name, channel, cached comments and saved draft. The page
 * sends data back through saveComments and saveEditText. State shared with the hosting activity
 * lives in the static sPageState, which onCreate must set before any view callback reads it.
 */
package cn.valvonex.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.HttpUtil;
import cn.valvonex.messenger.Utility.AppUiHelper;
import cn.valvonex.messenger.Utility.PushSettings;

import fragments.PagerPageFragment;

import java.io.IOException;

import org.apache.http.Header;

public class GuestBookFragment extends PagerPageFragment {

    /**
     * isChatPage uses only the scheme, host and port of this address. The same address is loaded
     * in onViewCreated and loadPage.
     */
    private static final String CHAT_URL = "https://app.guestbook.example/chat/";

    private WebView webView = null;

    /**
     * Volatile because onPageStarted writes it on the UI thread, while the bridge methods read it
     * on the WebView's background JavaScript thread.
     */
    private volatile String currentPageUrl;

    /**
     * Static, so every instance shares the activity's state object assigned in onCreate.
     */
    private static AppState sPageState;

    /**
     * Compares scheme and host ignoring case, and port exactly; path and query are ignored, so any
     * page on that origin counts. Uri.getPort gives -1 when no port is written. The constant has
     * no port, so an address with an explicit :443 does not match. A null url returns false before
     * parsing.
     */
    private static boolean isChatPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri chat = Uri.parse(CHAT_URL);
        return chat.getScheme().equalsIgnoreCase(uri.getScheme())
                && chat.getHost().equalsIgnoreCase(uri.getHost())
                && chat.getPort() == uri.getPort();
    }

    @Override
    public void onIndexChanged(int aNewIndex) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws if the fragment is not attached. The cast below requires the host
        // to be a ShowFromWXActivity, but the state is read from that class's static sharedState,
        // not from the instance.
        requireActivity();
        ShowFromWXActivity activity = (ShowFromWXActivity) getActivity();
        sPageState = ShowFromWXActivity.sharedState;
    }

    /**
     * The channel is the current movie's guid, or the fixed default channel when no movie is
     * selected. It names the comments cache file and is passed to init.
     */
    private String getChannelName() {
        if (sPageState.currentMovie != null) {
            return sPageState.currentMovie.guid;
        } else {
            return "blv-weekly";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.guestbook, container, false);
    }

    @Override
    public void onDestroyView() {

        // Calls the page's saveEditText() before the page is replaced with about:blank and the
        // view is destroyed.
        this.webView.loadUrl("javascript:saveEditText();");
        this.webView.loadUrl("about:blank");
        (((ViewGroup) getView().findViewById(R.id.webViewContainer))).removeAllViewsInLayout();
        this.webView.destroy();
        this.webView = null;

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        View subtitleView = getView().findViewById(R.id.textViewSubtitle);
        if (subtitleView != null) {
            TextView textView = (TextView) subtitleView;
            // The subtitle shows this page's title from the pager adapter. Tapping it toggles the
            // current movie as a favorite and then recolours the title.
            textView.setText(getViewPager().getAdapter().getPageTitle(getPagePosition()));
            textView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    sPageState.toggleMovieFavorite(getActivity());
                    sPageState.updateMovieTitleColor(getView());
                }
            });
        }
        sPageState.updateMovieTitleColor(view);

        // setupWebView runs before the first loadUrl, so the settings and the client are in place
        // for the first page as well.
        webView = ((WebView) getView().findViewById(R.id.webView));
        setupWebView(webView);

        webView.loadUrl("https://app.guestbook.example/chat/");
    }

    @Override
    public void loadPage() {

        webView.loadUrl("https://app.guestbook.example/chat/");

    }

    @Override
    public void refreshPage() {
    }

    @Override
    public void releasePage() {
    }

    class JavaScriptInterface {

        private Context ctx;

        JavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public String getAppVerName() {

            // The version name and code given to the page are fixed values. The user agent, in
            // contrast, reads the version code through AppUtils.
            return "Marlow";
        }

        @JavascriptInterface
        public String getAppVerCode() {

            return String.valueOf(203);
        }

        @JavascriptInterface
        public String sign(String data) {

            // Returns an empty string instead of a signature when the page that last started is
            // not on the chat origin. Otherwise the data is signed with AppUtils.sha1WithSalt.
            if (!isChatPage(currentPageUrl)) {
                return "";
            }
            return AppUtils.sha1WithSalt(data);
        }

        @JavascriptInterface
        public void saveComments(String comments) {

            if (!isChatPage(currentPageUrl)) {
                return;
            }
            // Writes the comments to the cache file named after the channel. onPageFinished reads
            // that file back for init.
            AppUtils.writeCacheFile(getActivity(), getChannelName(), comments);
        }

        @JavascriptInterface
        public void saveEditText(String txt) {

            if (!isChatPage(currentPageUrl)) {
                return;
            }
            // The draft is kept in shared state, so it outlives this view. init passes it back to
            // the page on the next chat page load.
            sPageState.guestBookDraft = txt;
        }

        /**
         * Fetches content for the page. The URL, headers and payload each arrive encoded, are
         * decoded with AppUtils.decryptWithDefaultKey, and are then filled in with their
         * newline-separated params. Returns an empty string when called off the chat origin.
         */
        @JavascriptInterface
        public String getContent(String encodedApiUrl, String apiUrlParams,
                                 String encodedHeaders, String headerParams,
                                 String encodedPayload, String payloadParams) {

            if (!isChatPage(currentPageUrl)) {
                return "";
            }

            String apiUrl = AppUtils.decryptWithDefaultKey(encodedApiUrl, null);

            if (!TextUtils.isEmpty(apiUrl)) {

                if (!TextUtils.isEmpty(apiUrlParams)) {

                    // The split array is passed as the varargs, so each line fills the next format
                    // specifier. For example, the template "/rooms/%s/msgs?page=%s" with params
                    // "abc\n2" gives "/rooms/abc/msgs?page=2". Extra lines are ignored; too few
                    // lines make format throw MissingFormatArgumentException, which the
                    // IOException catch below does not handle.
                    apiUrl = String.format(apiUrl, apiUrlParams.split("\n"));
                }

                String httpHeaders = AppUtils.decryptWithDefaultKey(encodedHeaders, null);

                if (!TextUtils.isEmpty(httpHeaders) && !TextUtils.isEmpty(headerParams)) {

                    // Headers are formatted only when both the template and the params are
                    // non-empty; a template without params is used exactly as decoded.
                    httpHeaders = String.format(httpHeaders, headerParams.split("\n"));
                }

                String payload = AppUtils.decryptWithDefaultKey(encodedPayload, null);

                if (!TextUtils.isEmpty(payload) && !TextUtils.isEmpty(payloadParams)) {

                    payload = String.format(payload, payloadParams.split("\n"));
                }

                Uri apiUri = Uri.parse(apiUrl);
                HttpUtil helper = new HttpUtil();
                // The header text is split into one line per header for headersFromPairs. An empty
                // header text passes null.
                Header[] headers = AppUtils.headersFromPairs(!TextUtils.isEmpty(httpHeaders) ? httpHeaders.split("\n") : null);
                try {

                    // An empty payload selects a GET through fetchString. Otherwise the payload is
                    // POSTed with a 30000 ms timeout.
                    if (TextUtils.isEmpty(payload)) {

                        return helper.fetchString(apiUri, headers);

                    } else {

                        return helper.postString(apiUri, headers, payload, 30000);
                    }

                } catch (IOException e) {

                }
            }

            // Reached when the URL decodes to empty or the request throws IOException. In both
            // cases the page gets an empty string.
            return "";
        }
    }

    private void setupWebView(WebView webView) {

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Below KitKat the settings also get an explicit database path, but only when AppUtils
        // returns one that is non-null, and medium default zoom.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            String dbPath = AppUtils.getDatabasesDir(getActivity());
            if (dbPath != null) {
                webSettings.setDatabasePath(dbPath);
            }
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }
        // JavaScript must be on for both the apphost bridge and the init call made in
        // onPageFinished.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        String oldUserAgent = webSettings.getUserAgentString();
        // The stock user agent gets " ValvoNexMessengerForAndroid/<version code>" appended.
        String newUserAgent = oldUserAgent + " ValvoNexMessengerForAndroid/" + AppUtils.getVersionCode(getActivity());
        webSettings.setUserAgentString(newUserAgent);

        // Registered before the first loadUrl in onViewCreated, so the first page already sees
        // apphost.
        webView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "apphost");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);

                // Recorded for every scheme, including about:blank. After onDestroyView blanks the
                // page, the bridge methods therefore refuse to act.
                currentPageUrl = url;

                // The progress bar and padding apply only to http and https pages; other schemes
                // such as about: skip them.
                if (url.startsWith("http://") || url.startsWith("https://")) {

                    View rootView = getView();
                    if (rootView != null) {

                        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
                        if (progressBar != null) {

                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    // 尚未附加到 Activity 时，稍后再设置内边距
                    if (getActivity() != null) {
                        AppUiHelper.applyWebViewPadding(getActivity(), view);

                    } else {

                        // Retries once after 1000 ms, using whatever getActivity returns at that
                        // moment.
                        view.postDelayed(new Runnable() {

                            public void run() {

                                AppUiHelper.applyWebViewPadding(getActivity(), view);
                            }

                        }, 1000);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                View rootView = getView();
                // Without a root view the fragment's view no longer exists, so nothing is updated.
                if (rootView == null) {

                    return;
                }

                // 尚未附加到 Activity 时，稍后再设置内边距
                if (getActivity() != null) {
                    AppUiHelper.applyWebViewPadding(getActivity(), view);

                } else {

                    view.postDelayed(new Runnable() {

                        public void run() {

                            AppUiHelper.applyWebViewPadding(getActivity(), view);
                        }

                    }, 1000);

                    // Without an activity, this load ends here: the progress bar stays visible and
                    // init is not sent.
                    return;
                }

                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
                if (progressBar != null) {

                    progressBar.setVisibility(View.GONE);
                }

                // init is sent only for chat pages. When no comments are cached, the page gets
                // "[]", an empty array literal.
                if (!url.startsWith("about:") && isChatPage(url)) {

                    String comments = AppUtils.readCacheFile(getActivity(), getChannelName());
                    if (TextUtils.isEmpty(comments)) {

                        comments = "[]";
                    }

                    // Every value goes inside a single-quoted JS literal, so quotes are escaped:
                    // it's becomes it\'s. For comments and the draft, backslashes are doubled first
                    // so the backslash added before a quote is not doubled again; the draft's line
                    // breaks become \n and \r.
                    String statement = "javascript:init('"
                            + PushSettings.getEncodedUserId(getActivity()) + "', '"
                            + PushSettings.getUsername(getActivity()).replace("'", "\\'") + "', '"
                            + getChannelName().replace("'", "\\'") + "', '"
                            + comments.replace("\\", "\\\\").replace("'", "\\'") + "', '"
                            + sPageState.guestBookDraft.replace("\\", "\\\\").replace("'", "\\'")
                                    .replace("\n", "\\n").replace("\r", "\\r") + "');";

                    view.loadUrl(statement);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Adds status bar padding to the action bar panel and to the WebView once the activity has
        // been created.
        AppUiHelper.addStatusBarPadding(getActivity(), getView(), new int[]{
            R.id.action_bar_panel_container,
            R.id.webView,
        });
    }
}

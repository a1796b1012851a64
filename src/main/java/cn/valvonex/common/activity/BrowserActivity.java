/*
 * Shows a web page inside the app. It can also watch for URLs and, when one matches, inject a
 * script and pass the page's data back to a service. A caller builds the launch intent with open
 * or start, and onCreate reads its extras into fields before configuring and loading the WebView.
 * After that, WebViewClient callbacks drive the progress bar and the prompt toast, and
 * onPageFinished feeds each loaded URL to handleUrlMatch. Once a URL matches, matchedUrl stays set
 * and every later navigation request is swallowed. A hidden panel and an options menu both route
 * to the same click handlers, which hide the panel after they act.
 */
package cn.valvonex.common.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;
import java.util.regex.Pattern;

import cn.valvonex.common.entity.WebPageResult;
import web.BaseWebViewClient;

import app.util.AppUtils;
import app.util.DimenIds;
import app.util.ViewIds;

import base.HostActivity;

public class BrowserActivity extends HostActivity {

    /**
     * Plain launch with no headers, prompt, URL patterns or scripts, so the page loads with the
     * default user agent plus the app suffix.
     */
    public static void open(final Context context, String url) {
        start(context, url, null, null, null, null);
    }

    /**
     * Each optional extra is written only when it is non-null and non-empty, so readIntentExtras
     * sees null for anything skipped. urlPatterns[i] is paired with javascripts[i] by index:
     * pattern 0 runs script 0 and so on.
     */
    public static void start(
            final Context context,
            String url, HashMap headers,
            String prompt, String[] urlPatterns, String[] javascripts) {
        final Intent intent = new Intent(context, BrowserActivity.class);
        intent.setData(Uri.parse(url));

        // NEW_TASK lets this be called with a non-Activity context such as a service or the
        // application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (null != headers && headers.size() > 0) {
            intent.putExtra("headers", headers);
        }
        if (null != prompt) {
            intent.putExtra("prompt", prompt);
        }
        if (null != urlPatterns && urlPatterns.length > 0) {
            intent.putExtra("url_regex", urlPatterns);
        }
        if (null != javascripts && javascripts.length > 0) {
            intent.putExtra("js", javascripts);
        }

        // Records the launching process id, which readIntentExtras reads back into processId,
        // defaulting to -1 when absent.
        intent.putExtra("process", android.os.Process.myPid());

        AppUtils.startActivitySafely(context, intent, null);
    }

    // -------- 实例 --------

    private HashMap headers;
    private String userAgent;
    private String prompt;
    protected Pattern[] urlPatterns;
    protected String matchedUrl;
    protected String[] jsScripts;
    protected WebView webView;
    protected String url;
    protected int processId;

    protected boolean ready = false;
    protected boolean optionsMenuCreated = false;

    /**
     * Must run before setContentView and the WebView setup in onCreate, because the user-agent
     * choice, the JavaScript bridge and the first load all depend on the fields set here.
     */
    private void readIntentExtras(final Intent intent) {
        url = intent.getDataString();
        prompt = intent.getStringExtra("prompt");

        processId = intent.getIntExtra("process", -1);

        // An invalid regular expression makes Pattern.compile throw PatternSyntaxException here,
        // which aborts onCreate.
        String[] patterns = intent.getStringArrayExtra("url_regex");
        if (null != patterns && patterns.length > 0) {
            urlPatterns = new Pattern[patterns.length];
            for (int i = 0; i < patterns.length; i++) {
                String pattern = patterns[i];
                urlPatterns[i] = Pattern.compile(pattern);
            }
        }

        jsScripts = intent.getStringArrayExtra("js");
        // The lookup key is the exact, case-sensitive string "User-Agent", since this is a plain
        // HashMap; a header sent as "user-agent" leaves userAgent null.
        headers = (HashMap) intent.getSerializableExtra("headers");
        if (null != headers) {
            userAgent = (String) headers.get("User-Agent");
        }
    }

    /**
     * Assumes at least one child; togglePanel only schedules this after checking getChildCount() >
     * 0.
     */
    private static void focusFirstChild(ViewGroup viewGroup) {
        viewGroup.getChildAt(0).requestFocus();
    }

    /**
     * getOriginalUrl is the first URL of the navigation and getUrl the one now shown, and nulls
     * become "" so the comparison below cannot throw. When they differ only in letter case they
     * count as equal, and only the positive and negative buttons appear.
     */
    protected void showSetHomepageDialog() {
        String current = null;
        String original = null;
        if (webView != null) {
            original = webView.getOriginalUrl();
            current = webView.getUrl();
        }
        original = (original == null ? "" : original);
        current = (current == null ? "" : current);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设置首页网址");

        String positiveLabel = null;
        if (original.equalsIgnoreCase(current)) {
            builder.setMessage("网址：" + original);
            positiveLabel = "当前网址当首页";
        } else {
            builder.setMessage("最初网址：" + original + "\n\n" + "当前网址：" + current);
            // Effectively final copies let the anonymous listeners capture the values chosen at
            // dialog-build time.
            String currentTemp = current;
            builder.setNeutralButton("当前网址当首页", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setBrowserHomepage(BrowserActivity.this, currentTemp);
                }
            });
            positiveLabel = "最初网址当首页";
        }

        String originalTemp = original;
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.setBrowserHomepage(BrowserActivity.this, originalTemp);
            }
        });
        builder.setNegativeButton("查看缺省首页", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                webView.loadUrl("https://homepage.example/help/index.html");
            }
        });
        builder.show();
    }

    /**
     * Same two-URL layout as the homepage dialog, but the buttons copy to the clipboard instead,
     * and the negative button navigates to whatever text is on the clipboard.
     */
    protected void showPageAddressDialog() {
        String current = null;
        String original = null;
        if (webView != null) {
            original = webView.getOriginalUrl();
            current = webView.getUrl();
        }
        original = (original == null ? "" : original);
        current = (current == null ? "" : current);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("网址");

        String positiveLabel = null;
        if (original.equalsIgnoreCase(current)) {
            builder.setMessage("网址：" + original);
            positiveLabel = "复制网址";
        } else {
            builder.setMessage("最初网址：" + original + "\n\n" + "当前网址：" + current);
            String currentTemp = current;
            builder.setNeutralButton("复制当前网址", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.copyToClipboard(getApplicationContext(), currentTemp, null);
                }
            });
            positiveLabel = "复制最初网址";
        }

        String originalTemp = original;
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.copyToClipboard(getApplicationContext(), originalTemp, null);
            }
        });
        builder.setNegativeButton("前往剪贴板网址", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This uses the legacy text-only ClipboardManager API, and hasText decides between
                // loading the clip and the "no link" toast.
                ClipboardManager cpm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cpm.hasText()) {
                    String clip = cpm.getText().toString();
                    // Any exception from loadUrl is swallowed and becomes a long toast instead.
                    try {
                        webView.loadUrl(clip);
                        return;
                    } catch (Exception e) {
                    }
                    Toast.makeText(BrowserActivity.this, "加载剪贴板链接出现错误", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(BrowserActivity.this, "剪贴板中无链接", Toast.LENGTH_LONG).show();
            }
        });
        builder.show();
    }

    // Remembers the first matching pattern's URL and runs the script paired with that pattern
    protected boolean handleUrlMatch(String pageUrl) {
        // Only the first matching pattern counts. For example, with patterns ["captcha", "done"]
        // and scripts ["s0"], a URL containing "done" matches at i = 1. Because 1 <
        // jsScripts.length (1) is false, no script runs, but matchedUrl is still set and the
        // method returns true.
        if (null != urlPatterns) {
            for (int i = 0; i < urlPatterns.length; i++) {
                if (urlPatterns[i].matcher(pageUrl).find()) {
                    // Once set, this is never cleared, so from now on both
                    // shouldOverrideUrlLoading overrides block every further navigation.
                    matchedUrl = pageUrl;
                    if (null != jsScripts && i < jsScripts.length) {
                        final String script = jsScripts[i];
                        if (null != webView) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the field again at run time, because onDestroy may
                                    // have set webView to null between posting and running.
                                    WebView view = webView;
                                    if (null != view) {
                                        // Runs the paired script in the current page through a
                                        // javascript: URL.
                                        view.loadUrl("javascript:" + script);
                                    }
                                }
                            });
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    // -----------------------------------------------------------------------------------------
    // Configuration
    // -----------------------------------------------------------------------------------------

    protected void onConfigureWebView() {
    }

    // -----------------------------------------------------------------------------------------
    // Panel
    // -----------------------------------------------------------------------------------------

    protected View getPanelView() {
        // May return null when the layout has no panel, and every panel method treats that as "no
        // panel".
        return findViewById(ViewIds.panelId);
    }

    protected int getLayoutId() {
        return DimenIds.browserLayoutId;
    }

    /**
     * Returns true only when the panel was visible and has now been hidden, so callers can tell
     * whether anything changed.
     */
    public boolean hidePanel() {
        View view = getPanelView();
        if (null != view && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    protected boolean isPanelVisible() {
        View view = getPanelView();
        return (null != view && view.getVisibility() == View.VISIBLE);
    }

    protected void togglePanel() {
        final View view = getPanelView();
        if (null != view) {
            if (isPanelVisible()) {
                hidePanel();
            } else {
                view.setVisibility(View.VISIBLE);
                if (view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    if (viewGroup.getChildCount() > 0) {
                        // The 100 ms delay gives the newly visible panel time to lay out before
                        // its first child takes focus.
                        viewGroup.postDelayed(() -> focusFirstChild(viewGroup), 100);
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of the menu key is consumed; ACTION_UP and all other keys go on to the
        // default dispatch. After the options menu exists it takes precedence over the panel.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (optionsMenuCreated) {
                openOptionsMenu();
            } else {
                togglePanel();
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the panel first, then walks the WebView history, and only leaves the
        // activity when there is no history.
        if (isPanelVisible()) {
            hidePanel();
        } else {
            // Looks the view up again instead of using the field, which is null once onDestroy has
            // run.
            WebView webView = findViewById(ViewIds.webViewId);
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Event handler
    // -----------------------------------------------------------------------------------------

    public void onClickClearCookies(View view) {
        // The toast tells the user to reload, because the page already shown keeps the cookies it
        // loaded with.
        AppUtils.clearCookies(getApplicationContext());
        Toast.makeText(this, "Cookie清除完毕，需要的话请重新加载页面", Toast.LENGTH_LONG).show();
        hidePanel();
    }

    public void onClickFinish(View view) {
        finish();
    }

    public void onClickOpenPageByOthers(View view) {
        String original = null;
        if (webView != null) {
            original = webView.getOriginalUrl();
        }

        // URLUtil.isNetworkUrl returns false for null, so nothing opens when there is no WebView
        // or no original URL.
        if (URLUtil.isNetworkUrl(original)) {
            AppUtils.openUrlWithAnyApp(this, original);
        }

        hidePanel();
    }

    public void onClickReloadPage(View view) {
        if (null != webView) {
            webView.reload();
        }
        hidePanel();
    }

    public void onClickSetHomepage(View view) {
        showSetHomepageDialog();
        hidePanel();
    }

    public void onClickShowPageAddress(View view) {
        showPageAddressDialog();
        hidePanel();
    }

    // -----------------------------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be read before the views are configured; see readIntentExtras.
        readIntentExtras(getIntent());
        setContentView(getLayoutId());

        final int apiLevel = Build.VERSION.SDK_INT;

        // Set action bar
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set web view
        webView = findViewById(ViewIds.webViewId);
        webView.setWebViewClient(new BaseWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // After handleUrlMatch has recorded a match, returning true cancels every further
                // navigation, whether a link or a redirect. Both overloads are overridden so this
                // holds on old and new API levels alike.
                if (null != matchedUrl) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (null != matchedUrl) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ProgressBar progressBar = BrowserActivity.this.findViewById(ViewIds.progressBarId);
                if (null != progressBar) {
                    progressBar.setVisibility(View.GONE);
                }

                // The first finished page shows the prompt once more and clears it, so later loads
                // show nothing.
                if (null != prompt) {
                    BrowserActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = prompt;
                            prompt = null;
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // 横屏隐藏 ActionBar
                if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                    if (null != BrowserActivity.this.getActionBar()) {
                        BrowserActivity.this.getActionBar().hide();
                    }
                }

                // Matching uses the finished URL, so the injected script only runs once that
                // page's document has loaded.
                handleUrlMatch(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                ProgressBar progressBar = BrowserActivity.this.findViewById(ViewIds.progressBarId);
                if (null != progressBar) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Without scripts, the prompt is cleared after this first toast. With scripts it
                // stays set, so each page start shows "please wait" plus the prompt until
                // onPageFinished clears it.
                if (null != prompt) {
                    BrowserActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = (jsScripts != null && jsScripts.length > 0) ? ("请稍候...\n" + prompt) : prompt;
                            if (jsScripts == null || jsScripts.length == 0) {
                                prompt = null;
                            }
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        // Set settings
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // The database path and default zoom are set only below KITKAT, because newer WebViews no
        // longer take these settings.
        if (apiLevel < Build.VERSION_CODES.KITKAT) {
            String databasesDirectory = AppUtils.getDatabasesDir(this);
            if (null != databasesDirectory) {
                settings.setDatabasePath(databasesDirectory);
            }
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }
        settings.setJavaScriptEnabled(true);

        // Show Zoom Control
        settings.setBuiltInZoomControls(true);
        // Fit wide pages to the screen
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Use the given user agent, or append the app version when no URL patterns are watched
        if (null == userAgent) {
            if (null == urlPatterns) {
                String newUserAgent = settings.getUserAgentString();
                newUserAgent = newUserAgent + " ValvoNexMessengerForAndroid/" + AppUtils.getVersionCode(this);
                settings.setUserAgentString(newUserAgent);
            }
        } else {
            settings.setUserAgentString(userAgent);
        }

        // A captcha page (one with URL patterns) hands its result back through the rules'
        // injected apphost.postInfo(userAgent, url, cookie, ...) to VideoCacheService's captcha action.
        if (null != urlPatterns) {
            // Only pages launched with URL patterns get the "apphost" bridge. Methods of a
            // JavascriptInterface object are invoked on a WebView background thread, not the UI
            // thread.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void postInfo(String agent, String href, String cookie, String a, String b, String c, String d) {
                    // Inside this anonymous class, url still refers to the activity field, which
                    // is the launch URL, while href is the page location reported by the script.
                    // The cookie argument fills two fields of the result.
                    WebPageResult info = new WebPageResult(url, true, href, url, null, null, null, null,
                            cookie, cookie, null, null, agent);
                    Intent intent = new Intent();
                    intent.setClassName(BrowserActivity.this, "cn.valvonex.messenger.service.VideoCacheService");
                    intent.putExtra("cacheaction", "captcha");
                    intent.putExtra("captcha", info);
                    startService(intent);
                    // Closes the browser as soon as the result has been handed to the service.
                    finish();
                }
            }, "apphost");
        }

        onConfigureWebView();

        // Load url
        if (null == savedInstanceState) {
            if (null == headers) {
                webView.loadUrl(url);
            } else {
                // Cookies from the "cookie" header key are installed before the request, and the
                // whole header map is also sent with the load.
                AppUtils.setCookies(this, url, (String) headers.get("cookie"), webView);
                webView.loadUrl(url, headers);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 6 must stay in step with the cases in onOptionsItemSelected.
        menu.add(0, 1, 0, "查看复制网址");
        menu.add(0, 2, 0, "刷新页面");
        menu.add(0, 3, 0, "清除Cookies");
        menu.add(0, 4, 0, "使用其它浏览器");
        menu.add(0, 5, 0, "设置主页");
        menu.add(0, 6, 0, "退出");

        // Set so the menu key opens this menu instead of toggling the panel.
        optionsMenuCreated = true;

        return true;
    }

    @Override
    protected void onDestroy() {
        if (null != webView) {
            // Loads an empty page so the current content is unloaded. Nulling the field makes the
            // callbacks and runnables that check it skip their work.
            webView.loadData("", "text/html", "utf-8");
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including unknown ids.
        switch (item.getItemId()) {
            case 1:
                showPageAddressDialog();
                break;

            case 2:
                onClickReloadPage(null);
                break;

            case 3:
                onClickClearCookies(null);
                break;

            case 4:
                onClickOpenPageByOthers(null);
                break;

            case 5:
                showSetHomepageDialog();
                break;

            case 6:
                finish();
                break;

            case android.R.id.home:
                // Calls the superclass back handling directly, so the Up button leaves without
                // closing the panel or going back in WebView history.
                super.onBackPressed();
                break;
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (null != webView) {
            // Restores the history that onSaveInstanceState stored, which onCreate relies on when
            // it skips its own load.
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != webView) {
            // Saves the WebView history into the same bundle after the superclass state.
            webView.saveState(outState);
        }
    }
}

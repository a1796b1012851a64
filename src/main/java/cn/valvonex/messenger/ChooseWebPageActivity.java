/*
 * Abstract in-app browser that lets the user pick a web page and returns its address to the
 * caller. onCreate reads the "extra_url" intent extra, finishes when it is missing, takes the URL
 * patterns from the subclass, and loads the page on a fresh start. At each page start the
 * WebViewClient refreshes the navigation button colors, shows the progress bar and disables the
 * add button, then re-enables it only if the URL matches a pattern, remembering that URL in
 * lastVisitedUrl. The add button returns RESULT_OK with the current URL and the last matching one;
 * the exit button returns RESULT_CANCELED with the current URL. The web view's history is saved
 * and restored through the instance-state bundle.
 */
package cn.valvonex.messenger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import cn.valvonex.common.activity.BrowserActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ChooseWebPageActivity extends BrowserActivity {
    // the resume URL
    private String pageUrl;
    /**
     * Its visibility doubles as the "page is loading" signal that onBackPressed reads.
     */
    private ProgressBar progressBar;
    /**
     * Disabled at every page start and enabled again only by a pattern match in recordLastVisited.
     */
    private View addButton;
    /**
     * Filled from createUrlPatterns in onCreate and read by matchUrlPattern.
     */
    protected List<Pattern> urlPatterns;
    /**
     * Set only by a matching page start and never cleared, so it keeps the last match while later
     * non-matching pages are shown.
     */
    private String lastVisitedUrl;

    /**
     * Returns the first pattern with a find() hit anywhere in the URL, not a full match, or null
     * when none hits. This needs urlPatterns, which onCreate sets before any page loads.
     */
    private Matcher matchUrlPattern(String url) {
        for (Pattern pattern : urlPatterns) {
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                return matcher;
            }
        }
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.choose_web_page_activity;
    }

    /**
     * This method creates and initializes url patterns to video site.
     *
     * @return a group of url patterns.
     */
    protected abstract List<Pattern> createUrlPatterns();

    private void setProgressVisible(boolean visible) {
        // The guard covers calls made before onCreate has looked up the progress bar.
        if (null != progressBar) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (null != webView) {
            // While a page loads, Back only stops the load; once loaded, Back walks the web
            // history; only with no history does the activity itself handle Back.
            if (progressBar.getVisibility() == View.VISIBLE) {
                webView.stopLoading();
                return;
            } else if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }

        super.onBackPressed();
    }

    public void onClickAddButtonWeb(View view) {
        if (null != webView) {
            // The result carries the current URL under EXTRA_TEXT and, under
            // "extra_last_page_visited", the last matching URL, falling back to the current one
            // when nothing has matched.
            String link = webView.getUrl();
            Intent rt = new Intent();
            rt.putExtra(Intent.EXTRA_TEXT, link);
            rt.putExtra("extra_last_page_visited",
                    null != lastVisitedUrl ?
                            lastVisitedUrl : webView.getUrl());
            setResult(RESULT_OK, rt);
            finish();
        }
    }

    public void onClickButtonExit(View view) {
        Intent rt = new Intent();
        // A cancel still reports the current URL under the same key the add button uses.
        rt.putExtra("extra_last_page_visited", webView.getUrl());
        setResult(RESULT_CANCELED, rt);
        finish();
    }

    public void onClickButtonShowPageAddress(View view) {
        showPageAddressDialog();
    }

    private void recordLastVisited(String pageUrl) {
        if (null != webView) {
            // Because onPageStarted disables the add button first, the button ends up enabled only
            // when the URL that is starting matches a pattern.
            Matcher matcher = matchUrlPattern(pageUrl);
            if (null != matcher) {
                lastVisitedUrl = pageUrl;
                addButton.setEnabled(true);
            }
        }
    }

    private void updateNavigationButtons(){
        if(null == webView){
            return;
        }

        Button btn = (Button) findViewById(R.id.button_nav_back);
        // Lighter text when that direction is possible, darker when it is not, for both buttons.
        btn.setTextColor(webView.canGoBack() ? 0xFFAAAAAA : 0xFF555555);
        btn = (Button)findViewById(R.id.button_nav_forward);
        btn.setTextColor(webView.canGoForward() ? 0xFFAAAAAA : 0xFF555555);
    }

    public void onClickButtonWebBack(View view) {
        if(null != webView && webView.canGoBack()) {
            webView.goBack();
        }
        // The colors are refreshed again from onPageStarted and onPageFinished as the navigation
        // proceeds.
        updateNavigationButtons();
    }

    public void onClickButtonWebForward(View view) {
        if(null != webView && webView.canGoForward()) {
            webView.goForward();
        }
        updateNavigationButtons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called when the activity is first created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features have to be requested before any content is set, so requestWindowFeature
        // precedes super.onCreate.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("extra_url")) {
            pageUrl = intent.getStringExtra("extra_url");
        } else {
            // finish only schedules closing; the rest of onCreate still runs, with pageUrl left
            // null.
            finish();
        }

        // Must be assigned before any page starts, because matchUrlPattern iterates this list.
        urlPatterns = createUrlPatterns();

        progressBar = (ProgressBar) findViewById(R.id.progress);
        addButton = findViewById(R.id.buttonAdd);

        // Sets the initial button colors before any page has loaded.
        updateNavigationButtons();

        //
        // Set up a web view for watching the web page.
        //
        if (null != webView) {

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // update navigation buttons
                    updateNavigationButtons();
                    // Disabling comes before recordLastVisited so a match in that call can turn
                    // the button back on.
                    addButton.setEnabled(false);
                    setProgressVisible(true);
                    recordLastVisited(url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Hiding the bar also switches onBackPressed from stopping the load to
                    // navigating history.
                    setProgressVisible(false);

                    // re-set button status
                    // for e.g. back is clicked.
                    updateNavigationButtons();
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // WebChromeClient reports progress from 0 to 100.
                    progressBar.setProgress(newProgress);
                }
            });

            // With saved state, onRestoreInstanceState restores the web history instead, and
            // loading pageUrl here would replace it.
            if (null == savedInstanceState) {
                // resume the web page
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null != webView) {
                            webView.loadUrl(pageUrl);
                        }
                    }
                }, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the back/forward list that onSaveInstanceState wrote into the same bundle.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the web view's history into outState next to the activity's own state.
        webView.saveState(outState);
    }
}

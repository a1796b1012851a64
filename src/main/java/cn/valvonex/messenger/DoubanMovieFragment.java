/*
 * Pager page that shows the web page of the movie held in the host activity's shared state.
 * onCreate copies that state from the ShowFromWXActivity host into a static field; onViewCreated
 * then fills the subtitle from the pager's page title, makes a tap on it toggle the favorite,
 * colors it, and calls loadMovieContent. loadMovieContent shows the web view when a movie is
 * selected, or the other layout when not, and on a fresh start loads the movie's page, rewritten
 * to the mobile site where it matches. With saved state the web history comes back through
 * onSaveInstanceState and onViewStateRestored instead, and loadPage always forces a fresh load.
 */
package cn.valvonex.messenger;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valvonex.messenger.Utility.AppUiHelper;
import app.util.AppUtils;

import fragments.PagerPageFragment;

import web.BaseWebViewClient;

/**
 * Shows the Douban web page of the current movie.
 */
public class DoubanMovieFragment extends PagerPageFragment {

    /**
     * Static, so all instances share the state assigned in onCreate. loadMovieContent and the title
     * handlers dereference it, so onCreate must run first.
     */
    protected static AppState movieDetail;

    /**
     * Called with the saved bundle from onViewCreated and with null from loadPage, which forces
     * the URL load.
     */
    private void loadMovieContent(Bundle savedInstanceState){
        View view = getView();
        if (null == view) {
            return;
        }

        // The two containers are shown oppositely: a movie shows the web view container and hides
        // the videos layout, and no movie does the reverse.
        boolean hasMovie = null != movieDetail.currentMovie;

        View v = view.findViewById(R.id.webViewContainer);
        if (null != v) {
            v.setVisibility(hasMovie ? View.VISIBLE : View.GONE);
        }

        v = view.findViewById(R.id.full_movie_videos_layout);
        if (null != v) {
            v.setVisibility(hasMovie ? View.GONE : View.VISIBLE);
        }

        if (hasMovie) {
            WebView webView = (WebView) view.findViewById(R.id.webView);
            // The settings and client are applied on every call, before any URL is loaded.
            configureWebView(webView);

            // Only a fresh load sets the URL. With saved state, onViewStateRestored restores the
            // web view's own history.
            if (null == savedInstanceState) {
                String url = movieDetail.currentMovie.getPageUrl();
                if (url.contains("//movie.douban.com/")) {
                    // use mobile site
                    url = url.replace("//movie.douban.com/", "//m.douban.com/movie/");
                }

                webView.loadUrl(url);
            }
        }
    }

    /**
     * Enables JavaScript and wide viewport. It also appends " ValvoNexMessengerForAndroid/" plus the
     * version code to the default user agent, e.g. ".../42".
     */
    private void configureWebView(WebView webView){
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // fullscreen
        settings.setLoadWithOverviewMode(true);
        // With both set, pages are laid out at their own viewport width and zoomed out to fit the
        // screen.
        settings.setUseWideViewPort(true);

        // append version
        settings.setUserAgentString(settings.getUserAgentString()
                + " ValvoNexMessengerForAndroid/" + AppUtils.getVersionCode(getActivity()));

        webView.setWebViewClient(new BaseWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // getView can be null once the fragment's view is gone, so the progress bar lookup
                // is guarded in both callbacks.
                View pageView = DoubanMovieFragment.this.getView();
                if (null != pageView) {
                    ProgressBar progressBar = (ProgressBar) pageView.findViewById(R.id.progressBar);
                    if (null != progressBar) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                View pageView = DoubanMovieFragment.this.getView();
                if (null != pageView) {
                    ProgressBar progressBar = (ProgressBar) pageView.findViewById(R.id.progressBar);
                    if (null != progressBar) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                // If getActivity() is null at page start, padding is applied once, 1000 ms later,
                // with whatever getActivity() returns then.
                if (null == DoubanMovieFragment.this.getActivity()) {
                    view.postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            AppUiHelper.applyWebViewPadding(DoubanMovieFragment.this.getActivity(), view);
                        }
                    }, 1000);
                } else {
                    AppUiHelper.applyWebViewPadding(DoubanMovieFragment.this.getActivity(), view);
                }
            }
        });
    }

    /**
     * Web history goes into outState only when both getView() and the web view are non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != getView()) {
            WebView webView = (WebView) getView().findViewById(R.id.webView);
            if (null != webView) {
                webView.saveState(outState);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // The subtitle text is the pager adapter's title for this page's position.
        View title = getView().findViewById(R.id.textViewSubtitle);
        if (null != title) {
            ((TextView)title).setText(getViewPager()
                    .getAdapter().getPageTitle(getPagePosition()));
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles first, then recolors from the current view so the color reflects the
                    // new favorite state.
                    movieDetail.toggleMovieFavorite(getActivity());
                    movieDetail.updateMovieTitleColor(getView());
                }
            });
        }

        // Colors the title once when the view is created, before any tap.
        movieDetail.updateMovieTitleColor(view);

        loadMovieContent(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onViewCreated, so history saved in onSaveInstanceState refills the web view
        // whose URL load was skipped.
        WebView webView = (WebView) getView().findViewById(R.id.webView);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Status bar padding is added to the action bar panel and the web view.
        AppUiHelper.addStatusBarPadding(getActivity(), getView(), new int[]{R.id.action_bar_panel_container, R.id.webView});
    }

    @Override
    public void onIndexChanged(int position) {
        // A pager index change only recolors the title; the web page is not reloaded.
        movieDetail.updateMovieTitleColor(getView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws IllegalStateException when the fragment is not attached, so the
        // cast below always has an activity to work on.
        requireActivity();

        ShowFromWXActivity host = (ShowFromWXActivity) getActivity();
        // Each onCreate overwrites the static field for every instance of this fragment.
        movieDetail = host.sharedState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movie_douban, container, false);
    }

    @Override
    public void releasePage() {
    }

    @Override
    public void refreshPage() {
    }

    @Override
    public void loadPage() {
        // Passing null makes loadMovieContent load the URL again even when a page is already
        // shown.
        loadMovieContent(null);
    }
}

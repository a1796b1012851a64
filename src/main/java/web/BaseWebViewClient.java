package web;

import android.webkit.WebViewClient;

/**
 * Common WebViewClient of the app's web views; subclasses override the page callbacks and call
 * super.
 */
public class BaseWebViewClient extends WebViewClient {
}

package com.ralnozo.sdkdemo.work;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the work page's links in its own WebView.
 */
public class DetailWebViewClient extends WebViewClient {
    public DetailWebViewClient(Activity activity) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}

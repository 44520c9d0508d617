/*
 * Shows the user's CPD page from the membership site in a WebView with swipe-to-refresh and a back
 * button. onCreate builds the URL from APIHelper's host and UserHelper's token, configures the
 * view and posts the first load. The inner Client then decides for each navigation whether a URL
 * leaves the app.
 */
package com.velrarex.iiee.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;

public class CPDPoints extends Base {

    // TODO ========================================================================================
    // TODO        ANDROID
    // TODO ========================================================================================
    private WebView             mWebView;
    private WebSettings         mWebSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_cpdpoints);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        String sUrl = "https://" + APIHelper.with(this).getMembershipUrl() + "/cpd?authToken=" + UserHelper.with(this).getToken();
        mWebView = findViewById(R.id.webview);
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setAllowFileAccess(true);

        mWebView.setWebViewClient(new Client());
        mWebView.setWebChromeClient(new ChromeClient());
        // Hardware layer on API 19 and above, software layer on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Posting defers the first load to a later turn of the main thread's message loop, after
        // onCreate has returned.
        new Handler().post(() -> mWebView.loadUrl(sUrl));

        SwipeRefreshLayout mRefreshLayout = findViewById(R.id.refresh);
        mRefreshLayout.setOnRefreshListener(() -> {
            // The spinner is cleared right after reload() is requested, not when the page finishes
            // loading.
            mWebView.reload();
            mRefreshLayout.setRefreshing(false);
        });

        ((TextView) findViewById(R.id.text_title)).setText("CPD Points");
    }

    public class Client extends WebViewClient {

        // Payment pages are opened outside the app
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL containing this substring goes to an external ACTION_VIEW intent and returns
            // true, so the WebView itself never loads it; with no app to handle it, startActivity
            // throws ActivityNotFoundException.
            if (url.contains("dragonpay")) {
                Log.d("Debug", url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }
            // Other URLs get the default answer, false, so they load inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public class ChromeClient extends WebChromeClient {

    }
    // TODO ========================================================================================
    // TODO        ANDROID
    // TODO ========================================================================================
}

/*
 * Shows the membership renewal page inside an embedded WebView, building its address from the
 * membership host and the signed-in user's token. onCreate sets up the view, attaches the two
 * client classes and queues the first load with a posted Runnable. A pull-to-refresh gesture
 * reloads whatever page is currently shown. Client sends web links whose URL contains a fixed
 * substring to an external browsing app instead of loading them in place.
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

public class RenewalRequest extends Base {
    private WebView mWebView;
    private WebSettings mWebSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_renewal_request);

        findViewById(R.id.btn_back).setOnClickListener(v -> {
            finish();
        });


        String url = "https://" + APIHelper.with(this).getMembershipUrl() +
                "/renewal-request?authToken=" + UserHelper.with(this).getToken();

        mWebView = (WebView) findViewById(R.id.webview);
        mWebSettings = mWebView.getSettings();

        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setAllowFileAccess(false);

        mWebView.setWebViewClient(new Client());
        mWebView.setWebChromeClient(new ChromeClient());

        // Hardware layers are used from KitKat up, and software layers on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Posting queues the load on the main thread's message queue, so it runs only after
        // onCreate has returned.
        new Handler().post(() -> {
            mWebView.loadUrl(url);
        });

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);

        refresh.setOnRefreshListener(() -> {

            mWebView.reload();

            // The refresh indicator is cleared at once; it does not wait for the reload to finish.
            refresh.setRefreshing(false);
        });

        ((TextView) findViewById(R.id.text_title)).setText("Renewal Request");
    }

    /**
     * Adds nothing to WebChromeClient, so the default chrome behaviour applies.
     */
    public class ChromeClient extends WebChromeClient {

    }

    public class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            boolean isWeb = "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);

            // Only http or https URLs that contain the substring leave the WebView. Returning true
            // stops the WebView from loading them itself, and all other URLs fall through to the
            // default handling below.
            if (isWeb && url.contains("dragonpay")) {
                Log.d("Debug", url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                view.getContext().startActivity(intent);

                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}

/*
 * Loads the membership site's change-chapter page for the current user in a WebView, refreshable
 * by swiping and closed by the back button. The URL joins APIHelper's host with the change-chapter
 * path and UserHelper's token. After the settings and clients are attached, the load is posted so
 * it runs once onCreate finishes, and Client routes matching navigations to an outside app.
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

public class ChangeChapter extends Base {

    // TODO ========================================================================================
    // TODO        ANDROID
    // TODO ========================================================================================
    private WebView             mWebView;
    private WebSettings         mWebSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_change_chapter);

        // APIHelper's value must be a bare host, because the scheme is added here; the token is
        // sent as the authToken query value.
        String sUrl = "https://" + APIHelper.with(this).getMembershipUrl() + "/change-chapter?authToken=" + UserHelper.with(this).getToken();
        mWebView = findViewById(R.id.webview);
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setAllowFileAccess(true);

        mWebView.setWebViewClient(new Client());
        mWebView.setWebChromeClient(new ChromeClient());
        // KitKat (API 19) and newer render the view on a hardware layer; older releases fall back
        // to software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        new Handler().post(() -> mWebView.loadUrl(sUrl));

        SwipeRefreshLayout mRefreshLayout = findViewById(R.id.refresh);
        mRefreshLayout.setOnRefreshListener(() -> {
            mWebView.reload();
            // Only the reload is requested here, so the refresh indicator disappears before the
            // page has actually reloaded.
            mRefreshLayout.setRefreshing(false);
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.text_title)).setText("Change Chapter");
    }

    public class Client extends WebViewClient {

        // Payment pages are opened outside the app
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A match opens the URL through an external ACTION_VIEW intent, and true tells the
            // WebView to skip it; startActivity throws ActivityNotFoundException when no app can
            // view the URL.
            if (url.contains("dragonpay")) {
                Log.d("Debug", url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * No overrides, so it behaves as a plain WebChromeClient.
     */
    public class ChromeClient extends WebChromeClient {

    }

	// TODO ========================================================================================
    // TODO        ANDROID
    // TODO ========================================================================================
}

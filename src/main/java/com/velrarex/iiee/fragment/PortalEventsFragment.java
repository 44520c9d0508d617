/*
 * Shows the membership portal's events page inside a WebView, with the user's token passed as a
 * query parameter. JavaScript is enabled and file access turned off. Swipe-to-refresh reloads the
 * current page. The custom WebViewClient sends matching payment URLs to an external app instead of
 * loading them in place.
 */
package com.velrarex.iiee.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.EventObject;

import java.util.ArrayList;
import java.util.List;

public class PortalEventsFragment extends Fragment {

    public List<EventObject> mObjects = new ArrayList<>();
    private WebView webView;
    private WebSettings webSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_portal_events, container, false);

        // The token is read once, when the view is created, so a later token change takes effect
        // only when the view is recreated.
        final String _url = "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/events" + "?authToken=" + UserHelper.with(getContext()).getToken();

        webView = (WebView) v.findViewById(R.id.webview);

        webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(false);

        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());

        // Hardware layers are used from KitKat (API 19) on, and software rendering on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Posting the load defers it to a later pass of the main looper, after onCreateView has
        // returned the view.
        new Handler().post(() -> {
            webView.loadUrl(_url);
        });

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Reload is asynchronous, so the pull indicator is dismissed at once rather than
            // tracking page progress.
            webView.reload();
            swipeRefreshLayout.setRefreshing(false);
        });

        return v;
    }


    public class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Payment pages are opened outside the WebView
            final Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            // Only http or https links whose host contains the fixed substring match. getHost can
            // be null for URLs without an authority, hence the check.
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && host != null && host.toLowerCase().contains("dragonpay")) {
                Log.d("Debug", url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Returning true stops the WebView from loading the URL itself, leaving it to
                // whatever app handles ACTION_VIEW.
                view.getContext().startActivity(intent);
                return true;
            }

            // Every other URL falls through to the default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public class ChromeClient extends WebChromeClient {

    }
}

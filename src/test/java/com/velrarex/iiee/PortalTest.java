/*
 * Drives the portal screen reached after a member signs in, each test running the real activity
 * against the inherited `server` and `app`. The tests cover the bottom navigation and its pager,
 * the quick link into Main, the banner that cycles through exhibitors, the forced-update dialog,
 * the news list with its error view and pull to refresh, and the events WebView with its payment
 * links. Shared helpers carry the tricky steps: `adsShown` rebuilds the banner history from
 * broadcasts, `row` lays out a list row before reading it, `page` finds a fragment by type, `pull`
 * fires a refresh as a gesture would, and `get` reads the server's answers directly.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velrarex.iiee.activity.ExhibitorInfo;
import com.velrarex.iiee.activity.Login;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.activity.Portal;
import com.velrarex.iiee.fragment.PortalEventsFragment;
import com.velrarex.iiee.fragment.PortalNewsFragment;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.ExhibitorObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalTest extends Harness {

    @Test
    public void tabsSwitchQuickLinkOpensMainAndBannerRotatesPackageA() {
        Portal portal = (Portal) signIn("member@example.com", "member1234");
        ViewPager pager = portal.findViewById(R.id.pager);
        BottomNavigationView navigation = portal.findViewById(R.id.navigation);
        // The two arrays pair by index, so tab_events must land on page 1 and so on; tab_home
        // comes last so the check also covers returning to page 0 after leaving it.
        int[] tabs = {R.id.tab_events, R.id.tab_profile, R.id.tab_transaction, R.id.tab_more, R.id.tab_home};
        int[] pages = {1, 2, 3, 4, 0};
        for (int i = 0; i < tabs.length; i++) {
            navigation.setSelectedItemId(tabs[i]);
            assertEquals(pages[i], pager.getCurrentItem());
        }

        View quickLink = portal.findViewById(R.id.layout_quicklinks);
        // The quick link is polled until visible rather than read straight after setup, because it
        // shows only once the portal has its event.
        waitFor(() -> quickLink.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) portal.findViewById(R.id.text_eventname)).getText().toString()
                .endsWith(" Annual National Convention and Electrical Expo"));
        quickLink.performClick();
        // `nextStarted` is compared with a class name, so it yields the component class of the
        // activity the portal launched.
        assertEquals(Main.class.getName(), nextStarted(portal));

        // One banner every 10 s through the package "A" exhibitors, then round again; a tap opens the one shown.
        waitFor(() -> !adsShown().isEmpty());
        List<String> packageA = Arrays.asList("Apex Transformers Corp.", "Brightline Controls Corp.",
                "Delta Switchgear Philippines", "Gridwise Meters", "Kinetic Drives Asia");
        // Tick 0 checks the first banner as it stands; ticks 1 to 5 each advance the main looper
        // 10 s, so the six checks cover all five exhibitors and wrap once.
        for (int tick = 0; tick < 6; tick++) {
            if (tick > 0) ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            List<String> shown = adsShown();
            // The whole history is checked on every tick, and the modulo wraps the expectation:
            // with five names, the sixth banner (index 5) must be `packageA.get(0)`, "Apex
            // Transformers Corp.".
            for (int i = 0; i < shown.size(); i++) assertEquals(packageA.get(i % packageA.size()), shown.get(i));
            portal.findViewById(R.id.image_ads).performClick();
            Intent info = shadowOf(portal).getNextStartedActivity();
            assertEquals(ExhibitorInfo.class.getName(), info.getComponent().getClassName());
            // The tapped banner must open the exhibitor of the latest AD_CHANGED broadcast, not an
            // earlier one.
            assertEquals(shown.get(shown.size() - 1), ((ExhibitorObject) info.getParcelableExtra("object")).getName());
        }
        // More than five broadcasts proves the rotation went past the last exhibitor instead of
        // stopping there.
        assertTrue(adsShown().size() > packageA.size());
    }

    @Test
    public void newerSupportedVersionShowsUpdateDialogWhoseCloseFinishes() {
        // The supported version is raised before sign-in so the portal sees it when it first
        // checks.
        server.setSupportedVersion("1.0.1");
        Portal portal = (Portal) signIn("member@example.com", "member1234");
        waitFor(() -> "Please update the IIEE App to the latest version to continue.".equals(dialogText()));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(portal.isFinishing());
    }

    @Test
    public void newsHeadlinesFromWebsiteOpenTheirUrl() throws Exception {
        Portal portal = (Portal) signIn("member@example.com", "member1234");
        RecyclerView list = page(portal, PortalNewsFragment.class).getView().findViewById(R.id.list_news);
        // The expected headlines are read straight from the server, so the list must show exactly
        // as many rows as the server returns.
        JSONArray headlines = new JSONArray(get("/api/web/getHeadlinesImages/getAll"));
        waitFor(() -> list.getAdapter().getItemCount() == headlines.length());

        row(list, 0).performClick();
        // `getNextStartedActivity` takes intents off a queue, so this removes row 0's intent and a
        // later null means nothing new was started.
        Intent view = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(headlines.getJSONObject(0).getString("url"), view.getDataString());
        // A headline without a url opens nothing.
        assertTrue(headlines.getJSONObject(2).isNull("url"));
        row(list, 2).performClick();
        assertNull(shadowOf(portal).getNextStartedActivity());
    }

    @Test
    public void newsSnapViewWhenWebsiteDownAndPullToRefreshReloads() throws Exception {
        // The website is marked down before sign-in so the news page's first load fails.
        server.setDown("website", true);
        Portal portal = (Portal) signIn("member@example.com", "member1234");
        View news = page(portal, PortalNewsFragment.class).getView();
        RecyclerView list = news.findViewById(R.id.list_news);
        View snap = news.findViewById(R.id.snap);
        waitFor(() -> snap.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());

        server.setDown("website", false);
        pull(news.findViewById(R.id.swipe_refresh));
        // The error view must hide as soon as the refresh starts, before the new answer arrives.
        assertEquals(View.GONE, snap.getVisibility());
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, snap.getVisibility());
        assertEquals(View.GONE, news.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void newsAnswerAfterTheScreenIsDestroyedIsDropped() throws Exception {
        // Signs in by hand so the test keeps the ActivityController of the Portal started by Login
        // and can drive its lifecycle.
        Login login = start(Login.class);
        type(login, R.id.input_email, "member@example.com");
        type(login, R.id.input_password, "member1234");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        ActivityController<Portal> c = Robolectric.buildActivity(Portal.class, shadowOf(login).getNextStartedActivity()).setup();
        View news = page(c.get(), PortalNewsFragment.class).getView();
        RecyclerView list = news.findViewById(R.id.list_news);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // A pull to refresh, then the system destroys the screen (not finished) before the answer comes.
        pull(news.findViewById(R.id.swipe_refresh));
        // Pause, stop and destroy without `finish()`, as the system does when it reclaims a
        // screen.
        c.pause().stop().destroy();
        // The pending answer comes after the fragment's view is gone; the test passes as long as
        // handling it throws nothing.
        pumpFor(2000);
    }

    @Test
    public void eventsTabLoadsPageWithTokenAndHandsPaymentOut() throws Exception {
        Portal portal = (Portal) signIn("member@example.com", "member1234");
        WebView web = page(portal, PortalEventsFragment.class).getView().findViewById(R.id.webview);
        // Runs queued main-thread work so the fragment has loaded its page before the last loaded
        // URL is read.
        ShadowLooper.idleMainLooper();
        String token = UserHelper.with(app).getToken();
        // The expected page address carries the session token as the authToken query parameter,
        // over https on the server's port.
        String url = "https://localhost:" + server.port() + "/events?authToken=" + token;
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The page's Pay links go to the payment gateway, whose host holds "dragonpay".
        server.setPaymentHost("gw.dragonpay.example");
        Matcher pay = Pattern.compile("href=\"(https://gw\\.dragonpay[^\"]+)\"")
                .matcher(get("/events?authToken=" + token));
        assertTrue(pay.find());
        // The href comes from HTML source, so "&amp;" is turned back into "&": "a=1&amp;b=2"
        // becomes "a=1&b=2".
        String payUrl = pay.group(1).replace("&amp;", "&");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true keeps the WebView from loading the payment link; the app hands it to an
        // ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(web, payUrl));
        Intent outside = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(payUrl, outside.getDataString());

        // The events page's own address returns false, so it stays in the WebView and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(web, url));
        assertNull(shadowOf(portal).getNextStartedActivity());
    }

    @Test
    public void exhibitorWithoutProductShotsIsStillRead() throws Exception {
        // The stand-in always sends both fields: take one of its exhibitors and drop them.
        JSONObject json = new JSONArray(get("/api/exhibitor")).getJSONObject(0);
        // Both product shot fields are removed from an otherwise complete exhibitor to test
        // parsing without them.
        json.remove("productShotsUrl");
        json.remove("productShotsLink");
        // `getExhibitorObject` is private, so it is reached through reflection.
        java.lang.reflect.Method read = Portal.class.getDeclaredMethod("getExhibitorObject", JSONObject.class);
        read.setAccessible(true);
        // Called on an activity that was constructed but never taken through onCreate.
        ExhibitorObject exhibitor = (ExhibitorObject) read.invoke(Robolectric.buildActivity(Portal.class).get(), json);
        assertEquals("Apex Transformers Corp.", exhibitor.getName());
        // Missing fields must yield empty lists, neither null nor an exception.
        assertTrue(exhibitor.getProductShotsUrlArray().isEmpty());
        assertTrue(exhibitor.getProductShotsLinkArray().isEmpty());
    }

    /**
     * Rebuilds the banner history in order from every broadcast the app has sent, keeping
     * AD_CHANGED ones; nothing is cleared, so each call returns the whole history so far.
     */
    private List<String> adsShown() {
        List<String> names = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("AD_CHANGED".equals(i.getAction())) names.add(((ExhibitorObject) i.getParcelableExtra("object")).getName());
        }
        return names;
    }

    /**
     * Scrolls and idles so the row gets a laid-out view holder; `findViewHolderForAdapterPosition`
     * returns null for a row not laid out.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the first fragment of the given type and fails with the type's name when there is
     * none.
     */
    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getName());
    }

    /** A pull on the SwipeRefreshLayout, as the user's gesture ends it. */
    static void pull(SwipeRefreshLayout refresh) throws Exception {
        // `mListener` is private, so reflection reads the refresh listener; `setRefreshing(true)`
        // alone never calls it, so both steps are taken.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
    }

    /** A page or answer of the stand-in, fetched as the app would. */
    static String get(String path) throws Exception {
        // Plain HTTP on the server's port; the whole body is decoded as UTF-8, and
        // try-with-resources closes the stream.
        try (InputStream in = new URL("http://localhost:" + server.port() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

/*
 * Drives the menu of Portal's more page as a signed-in member. The first test taps rows 0 to 3.
 * Three of them open a web screen whose WebView loads a portal page with the session token
 * appended as authToken; row 2 starts ECardRequest instead. Inside each web screen, a payment URL
 * is handed to an outside ACTION_VIEW intent, while the page's own URL stays in the WebView. The
 * second test checks that row 4 asks before logging out, and that confirming clears the token and
 * the survey and favourites preferences, leaving Login on its form.
 */
package com.velrarex.iiee;

import static com.velrarex.iiee.PortalTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velrarex.iiee.activity.ECardRequest;
import com.velrarex.iiee.activity.Login;
import com.velrarex.iiee.activity.Portal;
import com.velrarex.iiee.fragment.PortalMoreFragment;
import com.velrarex.iiee.helper.FavoritesHelper;
import com.velrarex.iiee.helper.SurveyHelper;
import com.velrarex.iiee.helper.UserHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class PortalMoreTest extends Harness {

    @Test
    public void webPagesLoadWithTokenAndPaymentLinksOpenOutside() {
        Portal portal = (Portal) signIn("member@example.com", "member1234");
        String base = "https://localhost:" + server.port();
        String token = UserHelper.with(app).getToken();
        // Indexes match menu rows; the null entry marks the row that starts ECardRequest rather
        // than a web screen.
        String[] paths = {"/change-chapter", "/cpd", null, "/renewal-request"};
        for (int row = 0; row < paths.length; row++) {
            tap(portal, row);
            if (paths[row] == null) {
                assertEquals(ECardRequest.class.getName(), nextStarted(portal));
                continue;
            }
            Activity screen = startNext(portal);
            WebView web = screen.findViewById(R.id.webview);
            // Idling lets the WebView receive its first load before the last loaded URL is
            // checked.
            ShadowLooper.idleMainLooper();
            String url = base + paths[row] + "?authToken=" + token;
            assertEquals(url, shadowOf(web).getLastLoadedUrl());

            WebViewClient client = shadowOf(web).getWebViewClient();
            String pay = base + "/dragonpay/pay?txnid=T-1&amount=600.00";
            // Returning true keeps the payment URL out of the WebView; the screen starts an
            // ACTION_VIEW intent for it instead.
            assertTrue(client.shouldOverrideUrlLoading(web, pay));
            Intent outside = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(pay, outside.getDataString());
            // The page's own URL returns false, so the WebView loads it itself and no intent is
            // started.
            assertFalse(client.shouldOverrideUrlLoading(web, url));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void logoutAsksThenClearsUserSurveyAndFavouritesAndShowsLogin() {
        Portal portal = (Portal) signIn("member@example.com", "member1234");
        // A stored survey answer and a favourite are seeded so that their removal on logout can be
        // observed.
        new SurveyHelper(app).setSurvey("[\"Power\"]");
        new FavoritesHelper(app).addFavorite("1");

        tap(portal, 4);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to logout?", dialogText());
        // Declining keeps Portal open and leaves the token in place.
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(portal.isFinishing());
        assertFalse(UserHelper.with(app).getToken().isEmpty());

        tap(portal, 4);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(portal.isFinishing());
        // Logging out leaves the token as an empty string rather than removing it.
        assertEquals("", UserHelper.with(app).getToken());
        // Login shows its form: no stored session skips it.
        Login login = (Login) startNext(portal);
        assertNull(nextStarted(login));
        assertFalse(login.isFinishing());
        // The "survey" and "favorites" preference files must both be emptied.
        assertTrue(app.getSharedPreferences("survey", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("favorites", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    private static void tap(Portal portal, int row) {
        ListView menu = page(portal, PortalMoreFragment.class).getView().findViewById(R.id.list_menu);
        // Clicks a freshly built row view with the row as both position and id; idling lets the
        // resulting dialog or activity start appear before the caller checks it.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        ShadowLooper.idleMainLooper();
    }
}

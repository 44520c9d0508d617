/*
 * Exercises Main for a visitor and for a member coming from Portal. It covers the title taken from
 * the upcoming event, which bottom tabs exist and which pager page each opens, and which exhibitor
 * the rotating banner opens. It also checks the topic survey's empty-answer check, local storage
 * and single upload, the fallback title when the event service is down, and the forced update
 * dialog. visitor and member are static sign-in helpers that other test classes call. tick
 * advances simulated time so the banner and survey timers move on between assertions.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.koushikdutta.ion.Ion;
import com.velrarex.iiee.activity.ExhibitorInfo;
import com.velrarex.iiee.activity.LoginGuest;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.design.NonSwipableViewPager;
import com.velrarex.iiee.helper.SurveyHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.ExhibitorObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainTest extends Harness {

    /**
     * Title expected once the upcoming event has loaded, for both the visitor and the member path.
     */
    private static final String EVENT = "Annual National Convention and Electrical Expo";

    /** Signs in through LoginGuest as the visitor; also used by ExhibitorsTest and MapTest. */
    static Main visitor() {
        LoginGuest guest = start(LoginGuest.class);
        type(guest, R.id.input_email, "guest@example.com");
        type(guest, R.id.input_password, "guest1234");
        click(guest, R.id.btn_login);
        waitFor(guest::isFinishing);
        return (Main) startNext(guest);
    }

    /** Signs in as a member and opens Main from the Portal quick link, once Portal's banner runs. */
    static Main member() {
        // signIn returns the activity the member lands on; both checks below wait until its quick
        // links and banner are ready before Main is started from it.
        Activity portal = signIn("member@example.com", "member1234");
        waitFor(() -> portal.findViewById(R.id.layout_quicklinks).getVisibility() == View.VISIBLE
                && portal.findViewById(R.id.image_ads).hasOnClickListeners());
        click(portal, R.id.layout_quicklinks);
        return (Main) startNext(portal);
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.text_title)).getText().toString();
    }

    /**
     * Taps a bottom tab, then reads the pager index it switched to. For example, the visitor has
     * no schedules tab, yet the map tab gives index 3, so pager index 2 is simply never reached
     * from the visitor's menu.
     */
    private static int page(Main main, int tabId) {
        click(main, tabId);
        return ((NonSwipableViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    /** Taps the banner and returns the name of the exhibitor it opens. */
    private static String bannerOpens(Activity main) {
        // Fails unless the tap started ExhibitorInfo; the exhibitor is read from the intent's
        // "object" parcelable extra.
        click(main, R.id.image_ads);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ExhibitorInfo.class.getName(), next.getComponent().getClassName());
        return ((ExhibitorObject) next.getParcelableExtra("object")).getName();
    }

    private static void tick() {
        // Runs ten seconds of simulated main-looper time, which the tests use to move the banner
        // to its next exhibitor and to let the survey upload run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    @Test
    public void visitorMainTitleTabsAndRotatingBanner() {
        Main main = visitor();
        waitFor(() -> title(main).equals(EVENT));
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        assertEquals(4, nav.getMenu().size());
        // The visitor menu has four items because the schedules tab is absent; the member menu
        // below has five.
        assertNull(nav.getMenu().findItem(R.id.tab_schedules));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_back).getVisibility());
        assertEquals(1, page(main, R.id.tab_exhibitors));
        assertEquals(3, page(main, R.id.tab_map));
        assertEquals(4, page(main, R.id.tab_more));
        assertEquals(0, page(main, R.id.tab_home));

        // The banner only gets a click listener once it has started rotating, so tapping earlier
        // would open nothing.
        waitFor(() -> main.findViewById(R.id.image_ads).hasOnClickListeners());
        assertEquals("Apex Transformers Corp.", bannerOpens(main));
        // One tick moves the banner from the first exhibitor to the second.
        tick();
        assertEquals("Brightline Controls Corp.", bannerOpens(main));
    }

    @Test
    public void surveyRejectsEmptyStoresAndSyncsOnce() {
        Main main = visitor();
        // answered once the banner has started, so that its next turn sends the answer
        waitFor(() -> main.findViewById(R.id.image_ads).hasOnClickListeners());
        // The survey dialog opened with Main is the most recent dialog.
        MaterialDialog survey = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(survey.isShowing());
        assertEquals("What topic do you suggest for next year?", dialogText());
        // Confirming with an empty input sets an error on the field, keeps the dialog open and
        // stores nothing.
        survey.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Please input your answer.", survey.getInputEditText().getError().toString());
        assertTrue(survey.isShowing());
        assertFalse(new SurveyHelper(app).isSurveyTaken());

        survey.getInputEditText().setText("Smart grids");
        survey.getActionButton(DialogAction.POSITIVE).performClick();
        // A valid answer closes the dialog and is saved locally, but nothing reaches the server
        // until the next banner turn.
        assertFalse(survey.isShowing());
        assertEquals("Smart grids", new SurveyHelper(app).getSurvey());
        assertEquals(0, server.topicSurveys().size());

        // The next tick uploads the answer; the stored record carries the comment and the member
        // number, and the request went to /api/survey/topic over a secure connection.
        tick();
        waitFor(() -> new SurveyHelper(app).isSynced());
        assertEquals(1, server.topicSurveys().size());
        Map<String, String> stored = server.topicSurveys().get(0);
        assertEquals("Smart grids", stored.get("comment"));
        assertEquals(UserHelper.with(app).getMemberNumber(), stored.get("memberNumber"));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/api/survey/topic") && r.secure));

        // Two more ticks still leave one stored survey: once synced, the answer is not sent again.
        tick();
        tick();
        assertEquals(1, server.topicSurveys().size());

        // left unanswered, it is asked again on every fifth start after the first
        new SurveyHelper(app).setSurvey("");
        // assertEquals compares booleans here: starts 1 to 4 must not show a new dialog, and only
        // start 5 must show one.
        for (int i = 1; i <= 5; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            start(Main.class);
            Dialog latest = ShadowDialog.getLatestDialog();
            assertEquals(i == 5, latest != before && latest.isShowing());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bannerTapWithoutPackageAExhibitors() throws Exception {
        // Reaches into the server's private state object and its exhibitors list by reflection,
        // both made accessible, then removes every exhibitor whose packageType is "A". The banner
        // then has no exhibitor to open, so tapping it starts nothing.
        java.lang.reflect.Field f = server.getClass().getDeclaredField("state"), list;
        f.setAccessible(true);
        (list = f.get(server).getClass().getDeclaredField("exhibitors")).setAccessible(true);
        ((java.util.List<com.google.gson.JsonObject>) list.get(f.get(server)))
                .removeIf(o -> o.get("packageType").getAsString().equals("A"));
        Main main = visitor();
        waitFor(() -> main.findViewById(R.id.image_ads).hasOnClickListeners());
        click(main, R.id.image_ads);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void titleWithoutEventAndVersionCheck() {
        server.setDown("event", true);
        Main main = visitor();
        // Waits until the upcoming-event request has been made and Ion has no pending requests
        // tied to main, so the failure has been handled.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path.equals("/api/event/upcoming"))
                && Ion.getDefault(app).getPendingRequestCount(main) == 0);
        // The counter lives in an array because the lambda can only capture an effectively final
        // variable. The condition is false for the values 0 to 10, so waitFor evaluates it twelve
        // times before the title is read.
        int[] pumps = {0};
        waitFor(() -> pumps[0]++ > 10);
        assertEquals("Event Information", title(main));

        server.setDown("event", false);
        // With the event service back and the supported version set to 9.0.0, a fresh Main shows
        // the update dialog, and confirming it finishes that activity.
        server.setSupportedVersion("9.0.0");
        Main again = start(Main.class);
        waitFor(() -> "Please update the IIEE App to the latest version to continue.".equals(dialogText()));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void memberFromPortalGetsScheduleBackAndPortalAds() {
        Main main = member();
        // Asserted without waiting, because Portal finished loading before Main was opened from
        // it.
        assertEquals(EVENT, title(main));
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        assertEquals(5, nav.getMenu().size());
        // The schedules tab exists for the member and maps to pager index 2, the index the visitor
        // never reaches.
        assertEquals(2, page(main, R.id.tab_schedules));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_back).getVisibility());
        // A null dialog text means no survey or other dialog is shown on this path.
        assertNull(dialogText());

        // The banner is not clickable at first; after one tick it opens the second exhibitor seen
        // in the visitor's rotation.
        assertFalse(main.findViewById(R.id.image_ads).hasOnClickListeners());
        tick();
        assertEquals("Brightline Controls Corp.", bannerOpens(main));
        // The back button, visible only on this path, finishes Main.
        click(main, R.id.btn_back);
        assertTrue(main.isFinishing());
    }
}

/*
 * Checks the schedule page in Main, whose inner pager holds an upcoming list (tab 0) and a past
 * list (tab 1), both filled from the server's event data. One test reads each list as "title |
 * speaker" strings through `rows`, rates a speaker through the dialog opened from a row, and
 * checks that rebinding rows does not mix speakers. The other marks the event API down to see the
 * error view and a pull to refresh that reloads both lists. `memberMain` and `schedulePage` carry
 * the shared path: sign in, follow the quick link into Main, open the schedules tab.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.adapter.PagerAdapter;
import com.velrarex.iiee.fragment.MainScheduleFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ScheduleTest extends Harness {

    @Test
    public void memberSeesSessionsSplitByEndAndRatesASpeaker() {
        Main main = memberMain();
        View page = schedulePage(main);
        RecyclerView upcoming = list(page, 0), past = list(page, 1);
        // The adapter may still be null before data arrives, so it is checked before its count.
        waitFor(() -> upcoming.getAdapter() != null && upcoming.getAdapter().getItemCount() > 0);

        // the clinic began an hour ago and is not over: upcoming, soonest start first
        List<String> sessions = Arrays.asList("Power Quality Clinic | Eduardo Navarro",
                "Rooftop Solar and Net Metering | Carmela Tan",
                "Automation for Small Plants | Liza Mendoza | Eduardo Navarro",
                "Closing Plenary");
        assertEquals(sessions, rows(upcoming));
        assertEquals(Arrays.asList("Electrical Safety in Buildings | Victor Salazar",
                "Grid Reliability in a Growing Economy | Ramon Dizon | Grace Aquino",
                "Opening Ceremonies | Ramon Dizon"), rows(past));

        upcoming.scrollToPosition(2);
        ShadowLooper.idleMainLooper();
        // Row 2 is "Automation for Small Plants", whose first speaker is Liza Mendoza.
        ViewGroup speakers = upcoming.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layout_speakers);
        speakers.getChildAt(0).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Liza Mendoza", ((TextView) dialog.getCustomView().findViewById(R.id.text_name)).getText().toString());
        EditText comment = dialog.getCustomView().findViewById(R.id.input_comments);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Please input your answer.", comment.getError().toString());
        // An empty comment sets a field error and keeps the dialog open.
        assertTrue(dialog.isShowing());

        comment.setText("Clear and practical");
        ((RadioButton) dialog.getCustomView().findViewById(R.id.btn_p3)).setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> !server.speakerSurveys().isEmpty());
        Map<String, String> rating = server.speakerSurveys().get(0);
        assertEquals("M-000101", rating.get("memberNumber"));
        assertEquals("4", rating.get("speakerId"));
        assertEquals("3", rating.get("rate"));
        assertEquals("Clear and practical", rating.get("comment"));
        // Exactly one rating was recorded, so the rejected first attempt sent nothing.
        assertEquals(1, server.speakerSurveys().size());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/api/survey/speaker") && r.secure));

        // back on the tab the rows are bound anew, each to another session: a row lists only its own speakers
        click(main, R.id.tab_map);
        click(main, R.id.tab_schedules);
        assertEquals(sessions, rows(upcoming));
    }

    @Test
    public void eventApiDownShowsSnapAndPullReloads() throws Exception {
        Activity portal = signIn("member@example.com", "member1234");
        View link = portal.findViewById(R.id.layout_quicklinks);
        waitFor(() -> link.getVisibility() == View.VISIBLE);
        // The event API goes down after the portal is ready but before Main opens, so only Main's
        // schedule load fails.
        server.setDown("event", true);
        link.performClick();
        View page = schedulePage((Main) startNext(portal));
        waitFor(() -> page.findViewById(R.id.snap).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.loading_view).getVisibility());

        server.setDown("event", false);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh);
        // `mListener` is private; reflection calls the listener as the end of a pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(View.GONE, page.findViewById(R.id.snap).getVisibility());
        waitFor(() -> list(page, 1).getAdapter().getItemCount() == 3);
        // Once reloaded, the past list has 3 rows and the upcoming list 4.
        assertEquals(4, list(page, 0).getAdapter().getItemCount());
    }

    private static Main memberMain() {
        Activity portal = signIn("member@example.com", "member1234");
        View link = portal.findViewById(R.id.layout_quicklinks);
        waitFor(() -> link.getVisibility() == View.VISIBLE);
        link.performClick();
        return (Main) startNext(portal);
    }

    private static View schedulePage(Main main) {
        click(main, R.id.tab_schedules);
        // The schedules tab must be pager page 2 before its fragment is looked up.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MainScheduleFragment) return f.getView();
        throw new AssertionError("no schedule page");
    }

    private static RecyclerView list(View page, int tab) {
        PagerAdapter tabs = (PagerAdapter) ((ViewPager) page.findViewById(R.id.pager)).getAdapter();
        // `tab` indexes the inner pager's adapter: 0 for upcoming, 1 for past.
        return tabs.getItem(tab).getView().findViewById(R.id.list_schedule);
    }

    /** Each row as "title | speaker | speaker", scrolled into view one by one. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Each row is laid out before its holder is read, since off-screen positions have
            // none.
            ShadowLooper.idleMainLooper();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            StringBuilder b = new StringBuilder(((TextView) row.findViewById(R.id.text_title)).getText());
            ViewGroup speakers = row.findViewById(R.id.layout_speakers);
            for (int s = 0; s < speakers.getChildCount(); s++)
                b.append(" | ").append(((TextView) speakers.getChildAt(s).findViewById(R.id.text_name)).getText());
            rows.add(b.toString());
        }
        return rows;
    }
}

/*
 * Drives the news page of Main as a signed-in visitor against the test server. It finds the
 * MainNewsFragment's view and waits for four headlines. It checks that tapping a headline with a
 * page starts a browser intent, while a headline without one starts nothing. It then marks the
 * "website" service down and refreshes through the swipe listener to see the failure view replace
 * the list. Finally it brings the service back and refreshes again, expecting the list to refill
 * while the failure view stays hidden.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrarex.iiee.activity.LoginGuest;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.fragment.MainNewsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class MainNewsTest extends Harness {

    @Test
    public void visitorOpensHeadlinesAndRefreshesAfterWebsiteFailure() throws Exception {
        Main main = visitorMain();
        // Main must already hold a MainNewsFragment among its fragments; if none matches, page
        // stays null and the findViewById call below throws.
        View page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MainNewsFragment) page = f.getView();
        RecyclerView list = page.findViewById(R.id.list_news);
        // Both conditions are needed: the adapter can report four items before the RecyclerView
        // has laid out any row, and findViewHolderForAdapterPosition below only returns holders
        // for laid-out rows.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The expected URL is built from the same server.port(), so it matches whichever port the
        // test server listens on.
        assertEquals("http://localhost:" + server.port() + "/news/1", open.getDataString());
        // Row 2 may not be laid out yet; scrolling to it and idling the main looper gives the
        // RecyclerView a layout pass so a holder exists for that position.
        list.scrollToPosition(2);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(2).itemView.performClick(); // a headline without a page
        assertNull(shadowOf(main).getNextStartedActivity());

        View snap = page.findViewById(R.id.snap);
        // Marking the website service down makes the refresh below fail.
        server.setDown("website", true);
        pull(page.findViewById(R.id.swipe_refresh));
        // The failure view appears only after the request fails, so the test waits for it; by then
        // the list must be empty and the loading view hidden.
        waitFor(() -> snap.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, page.findViewById(R.id.loading_view).getVisibility());

        server.setDown("website", false);
        pull(page.findViewById(R.id.swipe_refresh));
        // Checked right after the pull and before any response arrives: starting a refresh must
        // hide the failure view at once.
        assertEquals(View.GONE, snap.getVisibility());
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // The failure view must still be hidden once the four headlines are back.
        assertEquals(View.GONE, snap.getVisibility());
    }

    /**
     * Types the guest credentials into LoginGuest, waits for it to finish, then starts the
     * activity it launched, cast to Main.
     */
    private static Main visitorMain() {
        LoginGuest login = start(LoginGuest.class);
        type(login, R.id.input_email, "guest@example.com");
        type(login, R.id.input_password, "guest1234");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        return (Main) startNext(login);
    }

    /** Pulls the list down as a user does: SwipeRefreshLayout calls its listener. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener is read from SwipeRefreshLayout's private field mListener and invoked
        // directly, so the fragment's refresh code runs without a drag gesture; this depends on
        // the library keeping that field name.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}

/*
 * Drives the More tab of Main: the visitor card and its QR code, the menu rows for each user type,
 * the screens each row opens, the logout confirmation and what logout clears, and the speaker
 * list's failure and refresh path. Helpers tap a menu row, idle the looper and then start whatever
 * Main launched through Harness.startNext. QR images are decoded back to text with ZXing.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velrarex.iiee.activity.AboutUs;
import com.velrarex.iiee.activity.ActivitySchedule;
import com.velrarex.iiee.activity.Login;
import com.velrarex.iiee.activity.LoginGuest;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.activity.SpeakerList;
import com.velrarex.iiee.adapter.PagerAdapter;
import com.velrarex.iiee.fragment.MainMoreFragment;
import com.velrarex.iiee.helper.FavoritesHelper;
import com.velrarex.iiee.helper.SurveyHelper;
import com.velrarex.iiee.helper.UserHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainMoreTest extends Harness {

    @Test
    public void visitorCardQrMenuScreensAndLogout() throws Exception {
        // Signs in as a visitor straight from the guest screen and continues in the Main it opens.
        LoginGuest login = start(LoginGuest.class);
        type(login, R.id.input_email, "guest@example.com");
        type(login, R.id.input_password, "guest1234");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        Main main = (Main) startNext(login);
        View page = morePage(main);

        assertEquals("Visitor", text(page, R.id.text_type));
        assertEquals("Paolo Garcia Cruz", text(page, R.id.text_name));
        assertEquals("Member ID: V-000001", text(page, R.id.text_id));
        // The card's QR code must decode to the member number shown beside it.
        assertEquals("V-000001", decode(page.findViewById(R.id.img_qr)));
        page.findViewById(R.id.img_qr).performClick();
        // A tap on the code opens an AlertDialog with a larger copy and the number as text.
        AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertEquals("Member Number: V-000001", ((TextView) qr.findViewById(R.id.text_code)).getText().toString());
        assertEquals("V-000001", decode(qr.findViewById(R.id.img_qr)));
        ((View) qr.findViewById(R.id.text_code).getParent()).performClick();
        // A click on the parent of the code text closes the dialog.
        assertFalse(qr.isShowing());

        // Visitors get three rows; members also get Speakers at the top, so every later position
        // moves down by one.
        assertEquals(Arrays.asList("Activity Schedules", "About Us", "Logout"), menu(page));
        ActivitySchedule days = (ActivitySchedule) open(main, page, 0, ActivitySchedule.class);
        TabLayout tabs = days.findViewById(R.id.tab_layout);
        PagerAdapter pages = (PagerAdapter) ((ViewPager) days.findViewById(R.id.pager)).getAdapter();
        List<String> seen = new ArrayList<>();
        // Each of the four day tabs is selected and the looper idled so its fragment is built; the
        // test then records the tab title, row count and first title.
        for (int i = 0; i < 4; i++) {
            tabs.getTabAt(i).select();
            ShadowLooper.idleMainLooper();
            // pages.getItem(i) is expected to return the fragment shown for that tab, with its
            // view already created.
            RecyclerView list = pages.getItem(i).getView().findViewById(R.id.list);
            seen.add(tabs.getTabAt(i).getText() + ": " + list.getAdapter().getItemCount() + ", "
                    + ((TextView) list.getChildAt(0).findViewById(R.id.text_title)).getText());
        }
        assertEquals(Arrays.asList("Nov. 27: 11, Job Fair", "Nov. 28: 12, Opening Ceremonies",
                "Nov. 29: 14, Student Quiz Show", "Nov. 30: 9, RME Forum"), seen);

        Activity about = open(main, page, 1, AboutUs.class);
        // The back button on About Us finishes that screen.
        click(about, R.id.btn_back);
        assertTrue(about.isFinishing());

        // A survey answer and favourite "3" are saved first, so the test can show that logout
        // removes them.
        new SurveyHelper(app).setSurvey("Smart grids");
        new FavoritesHelper(app).addFavorite("3");
        // Confirming logout starts Login, finishes Main and clears the member number, the survey
        // and the favourites.
        logoutDialog(page, 2).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Login.class.getName(), nextStarted(main));
        assertTrue(main.isFinishing());
        assertEquals("", UserHelper.with(app).getMemberNumber());
        assertFalse(new SurveyHelper(app).isSurveyTaken());
        assertFalse(new FavoritesHelper(app).isFavorite("3"));
    }

    @Test
    public void memberMenuOpensSpeakersAndEachScreen() {
        Activity portal = signIn("member@example.com", "member1234");
        View link = portal.findViewById(R.id.layout_quicklinks);
        // Portal shows the quick links only once its data has arrived, so the test waits for them
        // before tapping.
        waitFor(() -> link.getVisibility() == View.VISIBLE);
        link.performClick();
        Main main = (Main) startNext(portal);
        View page = morePage(main);
        assertEquals("Member ID: M-000101", text(page, R.id.text_id));
        assertEquals(Arrays.asList("Speakers", "Activity Schedules", "About Us", "Logout"), menu(page));

        SpeakerList speakers = (SpeakerList) open(main, page, 0, SpeakerList.class);
        RecyclerView list = speakers.findViewById(R.id.list_speaker);
        // The test waits for six speakers and at least one bound row before it reads the first.
        waitFor(() -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 0);
        assertEquals("Ramon Dizon", text(list.getChildAt(0), R.id.text_name));
        assertEquals("National Grid Operations", text(list.getChildAt(0), R.id.text_subtitle));
        assertEquals("Transmission Planning Engineer", text(list.getChildAt(0), R.id.text_desc));
        open(main, page, 1, ActivitySchedule.class);
        open(main, page, 2, AboutUs.class);

        // The negative button cancels logout, so nothing starts and the member number stays
        // stored.
        logoutDialog(page, 3).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(null, nextStarted(main));
        assertEquals("M-000101", UserHelper.with(app).getMemberNumber());
    }

    @Test
    public void speakersShowFailureViewThenRefresh() throws Exception {
        // With the event service down, SpeakerList shows the snap view and hides its loading view.
        server.setDown("event", true);
        SpeakerList speakers = start(SpeakerList.class);
        View snap = speakers.findViewById(R.id.snap);
        waitFor(() -> snap.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, speakers.findViewById(R.id.loading_view).getVisibility());

        server.setDown("event", false);
        SwipeRefreshLayout swipe = speakers.findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout gives no public way to fire its listener, so the private mListener
        // field is read by reflection and called the way a pull would call it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Refreshing hides the failure view at once, before any answer arrives, and it stays
        // hidden once the list holds six speakers.
        assertEquals(View.GONE, snap.getVisibility());
        RecyclerView list = speakers.findViewById(R.id.list_speaker);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, snap.getVisibility());
    }

    private static View morePage(Main main) {
        click(main, R.id.tab_more);
        // Returns the view of the first MainMoreFragment the manager holds, and fails if there is
        // none.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MainMoreFragment) return f.getView();
        throw new AssertionError("no more page");
    }

    private static List<String> menu(View page) {
        ListView menu = page.findViewById(R.id.list_menu);
        List<String> items = new ArrayList<>();
        // Rows are read as strings from the list's adapter positions, in display order.
        for (int i = 0; i < menu.getCount(); i++) items.add((String) menu.getItemAtPosition(i));
        return items;
    }

    /** Taps a menu row, checks the screen it starts and starts it. */
    private static Activity open(Main main, View page, int position, Class<?> screen) {
        ListView menu = page.findViewById(R.id.list_menu);
        // performItemClick needs a row view, so one is built from the adapter, and the position
        // doubles as the id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        ShadowLooper.idleMainLooper();
        Activity next = startNext(main);
        assertEquals(screen, next.getClass());
        return next;
    }

    private static MaterialDialog logoutDialog(View page, int position) {
        ListView menu = page.findViewById(R.id.list_menu);
        // Taps the logout row, checks the confirmation text and returns the dialog so the caller
        // can press a button.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        ShadowLooper.idleMainLooper();
        assertEquals("Do you want to logout?", dialogText());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View parent, int id) {
        // This is the same lookup as ExhibitorsTest.text, kept private here.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String decode(ImageView image) throws Exception {
        // the 500 px code before its scaling to 450 px, which Robolectric's bitmaps keep no pixels of
        Bitmap qr = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The pixels are copied row by row, with the stride equal to the width, into one ARGB
        // array of width times height entries.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns luminance into black and white. QRCodeReader throws when it finds
        // no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }
}

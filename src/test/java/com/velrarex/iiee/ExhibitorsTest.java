/*
 * Exercises the Exhibitors tab of Main and the Exhibitor Info screen under Robolectric, against
 * the StubServer that Harness configures. Helpers open the tab, lay out the RecyclerView by hand
 * so that every row exists as a child view, and read names, stars and info lines from those rows.
 * The filter popup is found through Robolectric's record of the latest PopupWindow. Tests cover
 * sorting, search, category and favourite filters, stars that last into a new Main, the info
 * screen's fields and links, and the booth link that returns a result and moves Main to its map.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velrarex.iiee.activity.ExhibitorInfo;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.fragment.MainExhibitorsFragment;
import com.velrarex.iiee.fragment.MainMap1FFragment;
import com.velrarex.iiee.fragment.MainMap2FFragment;
import com.velrarex.iiee.fragment.MainMapFragment;
import com.velrarex.iiee.model.ExhibitorObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ExhibitorsTest extends Harness {

    /**
     * The twelve names in ascending order, which is what every unfiltered list must show;
     * exhibitors() treats twelve rows as the sign that loading is done.
     */
    private static final List<String> ALL = Arrays.asList("Apex Transformers Corp.", "Brightline Controls Corp.",
            "Copperline Cables Inc.", "Delta Switchgear Philippines", "Evergreen Solar Systems", "Fulcrum Lighting",
            "Gridwise Meters", "Harbor Generators", "Ionix Safety Devices", "Juno Electrical Supply",
            "Kinetic Drives Asia", "Luminex Arresters");

    /** Opens the Exhibitors tab and waits for its list. */
    private static View exhibitors(Main main) {
        click(main, R.id.tab_exhibitors);
        // The fragment is found by class among those the support fragment manager holds, and its
        // root view becomes the page that all later helpers search.
        View page = MapTest.fragment(main.getSupportFragmentManager().getFragments(), MainExhibitorsFragment.class).getView();
        // Rows arrive from the server through Ion, so the main looper is pumped until all twelve
        // are laid out; any other final count fails after waitFor's twenty-second limit.
        waitFor(() -> rows(page).size() == 12);
        return page;
    }

    private static List<View> rows(View page) {
        RecyclerView list = page.findViewById(R.id.list_exhibitors);
        // Robolectric does no real layout pass, so the list is measured at 1000 by 20000 px, tall
        // enough for the RecyclerView to bind all twelve rows as children; a shorter height would
        // leave later rows out of the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        // Ending item animations after layout drops rows that a search or filter just removed, so
        // they are not counted as children with the rows still shown.
        list.getItemAnimator().endAnimations();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Names come back in screen order, so equality with a list checks both the content and the
     * sort.
     */
    private static List<String> names(View page) {
        return rows(page).stream().map(row -> text(row, R.id.text_name)).collect(Collectors.toList());
    }

    private static View row(View page, String name) {
        // Returns the first row whose name matches exactly; when a search or filter hides that
        // name, the test fails with the name as its message.
        for (View row : rows(page)) if (text(row, R.id.text_name).equals(name)) return row;
        throw new AssertionError(name);
    }

    static String text(View in, int id) {
        // Throws if the id is missing or is not a TextView, so callers must pass a view that
        // contains it.
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static List<String> lines(Activity info, int id) {
        ViewGroup group = info.findViewById(id);
        List<String> lines = new ArrayList<>();
        // Each child of the container is one line, and its R.id.title text is read in display
        // order.
        for (int i = 0; i < group.getChildCount(); i++) lines.add(text(group.getChildAt(i), R.id.title));
        return lines;
    }

    private static PopupWindow filter(View page) {
        page.findViewById(R.id.btn_filter).performClick();
        // The filter button opens a PopupWindow, and Robolectric's application shadow records the
        // latest one, which lets tests pick from it or click it.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void pick(PopupWindow popup, String category) {
        ListView list = popup.getContentView().findViewById(R.id.list_category);
        // Every adapter item equal to the category is clicked with a freshly built row view, using
        // the position as the id; a name that is not listed clicks nothing, so the filter stays as
        // it was.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(category))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private boolean starred(View row) {
        // A star counts as set only when the favourite button's text colour equals colorPrimary;
        // any other colour counts as unset.
        return ((TextView) row.findViewById(R.id.btn_fav)).getCurrentTextColor()
                == ContextCompat.getColor(app, R.color.colorPrimary);
    }

    /** Taps the row; returns the Exhibitor Info intent it starts. */
    private static Intent open(Main main, View page, String name) {
        row(page, name).performClick();
        // getNextStartedActivity consumes the recorded intent, so each call sees only what was
        // started after the previous call.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ExhibitorInfo.class.getName(), next.getComponent().getClassName());
        // The exhibitor travels as a Parcelable extra under the key "object", and its name must
        // match the tapped row.
        assertEquals(name, ((ExhibitorObject) next.getParcelableExtra("object")).getName());
        return next;
    }

    private static ExhibitorInfo info(Intent intent) {
        // setup() takes the activity through create, start and resume; idling the looper
        // afterwards runs work posted during those steps before any check.
        ExhibitorInfo info = Robolectric.buildActivity(ExhibitorInfo.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return info;
    }

    @Test
    public void listSortedSearchedFilteredAndOpensInfo() throws Exception {
        // the stand-in lists them in name order: reverse its list so the sort shows
        Field f = server.getClass().getDeclaredField("state");
        f.setAccessible(true);
        // The server's private state object and its exhibitors list are reached by reflection and
        // the list is reversed in place, so the ascending order checked next can only come from
        // the app's own sort; startServer calls server.reset() before each test.
        Field list = f.get(server).getClass().getDeclaredField("exhibitors");
        list.setAccessible(true);
        Collections.reverse((List<?>) list.get(f.get(server)));

        Main main = MainTest.visitor();
        View page = exhibitors(main);
        assertEquals(ALL, names(page));
        EditText search = page.findViewById(R.id.input_search);
        // The search ignores case and looks beyond names: the upper-case term keeps two
        // exhibitors, and the second has no such word in its name.
        search.setText("TESTING");
        assertEquals(Arrays.asList("Apex Transformers Corp.", "Harbor Generators"), names(page));
        // A lower-case part of one name narrows the list to that one exhibitor.
        search.setText("kinetic");
        assertEquals(Arrays.asList("Kinetic Drives Asia"), names(page));
        // An empty search brings back all twelve in order.
        search.setText("");
        assertEquals(ALL, names(page));

        PopupWindow popup = filter(page);
        ListView categories = popup.getContentView().findViewById(R.id.list_category);
        String shown = "";
        // Each category is followed by a comma, so the expected string ends in one; "All" comes
        // first and the rest follow in alphabetical order.
        for (int i = 0; i < categories.getAdapter().getCount(); i++) shown += categories.getAdapter().getItem(i) + ",";
        assertEquals("All,Automation,Drives and Motors,Energy Storage,Fire Protection,Generators,Instrumentation,Lighting,"
                + "Lightning Protection,Metering,Security,Solar,Switchgear,Testing Services,Transformers,Wires and Cables,"
                + "Wiring Devices,", shown);
        // Picking a category closes the popup and keeps the exhibitors filed under it; one of the
        // two kept rows does not have the category in its name.
        pick(popup, "Transformers");
        assertTrue(!popup.isShowing());
        assertEquals(Arrays.asList("Apex Transformers Corp.", "Delta Switchgear Philippines"), names(page));

        // Choosing "All" from a new popup removes the category filter.
        pick(filter(page), "All");
        assertEquals(ALL, names(page));
    }

    @Test
    public void starsToggleFilterFavouritesAndOutliveARestart() {
        Main main = MainTest.visitor();
        View page = exhibitors(main);
        // Each tap on a star toggles it: two exhibitors are starred here, and the second is then
        // tapped again to clear it.
        row(page, "Gridwise Meters").findViewById(R.id.btn_fav).performClick();
        row(page, "Copperline Cables Inc.").findViewById(R.id.btn_fav).performClick();
        assertTrue(starred(row(page, "Gridwise Meters")) && starred(row(page, "Copperline Cables Inc.")));
        row(page, "Copperline Cables Inc.").findViewById(R.id.btn_fav).performClick();
        assertTrue(!starred(row(page, "Copperline Cables Inc.")));

        PopupWindow popup = filter(page);
        // A click on the popup's own content view, rather than on a category row, closes it and
        // leaves only starred exhibitors.
        popup.getContentView().performClick();
        assertTrue(!popup.isShowing());
        assertEquals(Arrays.asList("Gridwise Meters"), names(page));

        // A second Main with no state from the first must still show the star and the favourites
        // filter, so both have to be stored outside the activity.
        Main again = start(Main.class);
        View fresh = exhibitors(again);
        // Each row must be starred exactly when it is the one favourite kept above.
        for (View row : rows(fresh)) assertEquals(text(row, R.id.text_name).equals("Gridwise Meters"), starred(row));
        filter(fresh).getContentView().performClick();
        assertEquals(Arrays.asList("Gridwise Meters"), names(fresh));
    }

    @Test
    public void infoShowsDetailsWebsiteAndProductShots() {
        Main main = MainTest.visitor();
        View page = exhibitors(main);
        ExhibitorInfo info = info(open(main, page, "Apex Transformers Corp."));
        View root = info.getWindow().getDecorView();
        // The logo appears only after it has loaded, so the test waits for it before reading the
        // other fields.
        waitFor(() -> info.findViewById(R.id.image_logo).getVisibility() == View.VISIBLE);
        assertEquals("Apex Transformers Corp.", text(root, R.id.text_name));
        assertEquals("Maker of distribution and power transformers up to 100 MVA.", text(root, R.id.text_desc));
        // Seven contact rows here against five placeholder rows for the bare exhibitor below, so a
        // contact group with several entries gets one row per entry.
        assertEquals(Arrays.asList("KM 21 East Service Road, Muntinlupa City", "sales@apextransformers.example.com",
                "09171110001", "09181110001", "(02) 8771 0001", "(02) 8771 0002", "www.apextransformers.example.com"),
                lines(info, R.id.contact));
        assertEquals(Arrays.asList("Transformers", "Testing Services"), lines(info, R.id.services));
        // This exhibitor has no booth row, so that section stays GONE.
        assertEquals(View.GONE, info.findViewById(R.id.booth).getVisibility());

        ((ViewGroup) info.findViewById(R.id.contact)).getChildAt(6).performClick();
        Intent web = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.apextransformers.example.com", web.getDataString());

        View carousel = info.findViewById(R.id.carouselView);
        // The carousel is laid out by hand at 800 by 400 so that its ViewPager, the first child,
        // creates page views to read.
        carousel.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        carousel.layout(0, 0, 800, 400);
        ViewPager pages = (ViewPager) ((ViewGroup) carousel).getChildAt(0);
        assertEquals(3, pages.getAdapter().getCount());
        ImageView shot = (ImageView) pages.getChildAt(0);
        // The first product shot loads over the network; once it has a drawable, a tap opens its
        // image URL on the local server at /products/1/1.
        waitFor(() -> shot.getDrawable() != null);
        shot.performClick();
        assertEquals("http://localhost:" + server.port() + "/products/1/1",
                shadowOf(info).getNextStartedActivity().getDataString());

        // An exhibitor without details shows the no-description string and one placeholder line
        // per contact group, and it hides both the logo and the product-shot section.
        ExhibitorInfo bare = info(open(main, page, "Fulcrum Lighting"));
        assertEquals(app.getString(R.string.no_avail_desc), text(bare.getWindow().getDecorView(), R.id.text_desc));
        assertEquals(Arrays.asList("No address available", "No e-mail available", "No mobile number available",
                "No fax number available", "No website available"), lines(bare, R.id.contact));
        assertEquals(Arrays.asList("Lighting"), lines(bare, R.id.services));
        assertEquals(View.GONE, bare.findViewById(R.id.image_logo).getVisibility());
        assertEquals(View.GONE, bare.findViewById(R.id.productshots).getVisibility());
        ((ViewGroup) bare.findViewById(R.id.contact)).getChildAt(4).performClick();
        // Tapping the placeholder website row, child 4, starts no activity.
        assertNull(shadowOf(bare).getNextStartedActivity());
    }

    @Test
    public void linkToBoothFromPortalShowsMapPanelAndOnePinPerBooth() throws Exception {
        // Signs in as a member through MainTest before opening the exhibitor.
        Main main = MainTest.member();
        View page = exhibitors(main);
        Intent request = open(main, page, "Kinetic Drives Asia");
        ExhibitorInfo info = info(request);
        // The booth link finishes the info screen with RESULT_OK, but Robolectric does not deliver
        // that result, so it is passed to Main by hand along with the original request intent.
        click(info, R.id.btn_linktobooth);
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        ShadowLooper.idleMainLooper();

        // Main's pager moves to page 3 and the bottom navigation selects the map tab.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(R.id.tab_map, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        MainMapFragment map = MapTest.fragment(main.getSupportFragmentManager().getFragments(), MainMapFragment.class);
        View mapView = map.getView();
        // The map's info panel opens with the exhibitor's name and its booth numbers joined by a
        // comma.
        assertEquals(View.VISIBLE, mapView.findViewById(R.id.layout_info).getVisibility());
        assertEquals("Kinetic Drives Asia", text(mapView, R.id.text_name));
        assertEquals("Booth #: 206,207", text(mapView, R.id.text_boothnum));
        // The map's inner pager shows page 1; MainMap2FFragment gets two pins, one per booth, and
        // MainMap1FFragment gets none.
        assertEquals(1, ((ViewPager) mapView.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(Arrays.asList("1152,960", "384,1536"), MapTest.pins(map, MainMap2FFragment.class));
        assertEquals(Collections.emptyList(), MapTest.pins(map, MainMap1FFragment.class));
    }
}

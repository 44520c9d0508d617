/*
 * Drives the map tab of Main, opened once twelve exhibitors are loaded. Helpers type into the
 * search box, read result names from freshly built rows, tap a result, and read the floor pager
 * index. pins reads pin positions from the layout params of the TileView's children. The tests
 * check the floor tabs and search filtering. Picking a result must show its info panel, switch to
 * its floor and pin its booths only there, and closing must clear the panel, the search and the
 * pins. A new search must drop the previous pick.
 */
package com.velrarex.iiee;

import static com.velrarex.iiee.ExhibitorsTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.qozix.tileview.TileView;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.fragment.MainMap1FFragment;
import com.velrarex.iiee.fragment.MainMap2FFragment;
import com.velrarex.iiee.fragment.MainMapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MapTest extends Harness {

    /**
     * Returns the first fragment of the given type, or throws AssertionError naming the type if
     * none is present.
     */
    static <T extends Fragment> T fragment(List<Fragment> in, Class<T> type) {
        for (Fragment f : in) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName());
    }

    /** Opens the Map tab once the exhibitors are in; returns the map fragment. */
    private static MainMapFragment map(Main main) {
        // Waits for all twelve exhibitors, since the map's search runs over them.
        waitFor(() -> main.getExhibitors().size() == 12);
        click(main, R.id.tab_map);
        return fragment(main.getSupportFragmentManager().getFragments(), MainMapFragment.class);
    }

    /** Types into the map's search box and waits for that many results. */
    private static ListView search(MainMapFragment map, String text, int results) {
        ((EditText) map.getView().findViewById(R.id.input_search)).setText(text);
        ListView list = map.getView().findViewById(R.id.list_search);
        // Waits for exactly the given number of rows, so stale results from a previous query are
        // not read.
        waitFor(() -> list.getAdapter().getCount() == results);
        return list;
    }

    private static List<String> found(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(list.getAdapter().getView(i, null, list), R.id.text_name));
        return names;
    }

    private static void pick(ListView list, int position) {
        // Clicking a freshly built row triggers the adapter's row click handler; idling the looper
        // lets queued main-thread work finish before the caller asserts.
        list.getAdapter().getView(position, null, list).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int floor(MainMapFragment map) {
        return ((ViewPager) map.getView().findViewById(R.id.pager)).getCurrentItem();
    }

    /** The pins of a floor as "x,y" map pixels (also used by ExhibitorsTest). */
    static List<String> pins(MainMapFragment map, Class<? extends Fragment> floor) throws Exception {
        View page = fragment(map.getChildFragmentManager().getFragments(), floor).getView();
        // The TileView is the first child of the floor's container_map.
        TileView tiles = (TileView) ((ViewGroup) page.findViewById(R.id.container_map)).getChildAt(0);
        List<String> pins = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Each child of the TileView is taken as a pin. Its layout params hold private double
            // fields x and y, read by reflection and rounded to whole pixels; for example, 767.6
            // and 384.2 give "768,384".
            Object lp = tiles.getChildAt(i).getLayoutParams();
            Field x = lp.getClass().getDeclaredField("x"), y = lp.getClass().getDeclaredField("y");
            x.setAccessible(true);
            y.setAccessible(true);
            pins.add(Math.round(x.getDouble(lp)) + "," + Math.round(y.getDouble(lp)));
        }
        return pins;
    }

    @Test
    public void memberSearchesPicksPinsAndCloses() throws Exception {
        MainMapFragment map = map(MainTest.member());
        View view = map.getView();
        TabLayout tabs = view.findViewById(R.id.tab_layout);
        assertEquals("1F", tabs.getTabAt(0).getText().toString());
        assertEquals("2F", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).view.performClick();
        assertEquals(1, floor(map));
        tabs.getTabAt(0).view.performClick();
        assertEquals(0, floor(map));

        // "tr" matches three exhibitors, listed in this order.
        ListView list = search(map, "tr", 3);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(Arrays.asList("Apex Transformers Corp.", "Brightline Controls Corp.", "Juno Electrical Supply"),
                found(list));
        // The returned list is ignored because it is the same list_search view as before, so the
        // pick below taps the single "harbor" result.
        search(map, "harbor", 1);
        pick(list, 0);
        // Picking a result hides the result list and shows the info panel with name, services and
        // booths.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_info).getVisibility());
        assertEquals("Harbor Generators", text(view, R.id.text_name));
        assertEquals("Generators,Testing Services", text(view, R.id.text_services));
        assertEquals("Booth #: 202,203", text(view, R.id.text_boothnum));
        // Harbor's booths 202 and 203 become two pins on 2F; the pager moves to index 1, and 1F
        // has no pins.
        assertEquals(1, floor(map));
        assertEquals(Arrays.asList("768,384", "1152,384"), pins(map, MainMap2FFragment.class));
        assertEquals(Collections.emptyList(), pins(map, MainMap1FFragment.class));

        // Closing hides the panel, empties the search box and removes the pins.
        view.findViewById(R.id.btn_close).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.layout_info).getVisibility());
        assertEquals("", text(view, R.id.input_search));
        assertEquals(Collections.emptyList(), pins(map, MainMap2FFragment.class));
    }

    @Test
    public void newSearchDropsThePreviousPickAndFirstFloorPinsGoToOneF() throws Exception {
        MainMapFragment map = map(MainTest.visitor());
        View view = map.getView();
        // The "kinetic" exhibitor gets two pins on 2F.
        pick(search(map, "kinetic", 1), 0);
        assertEquals(Arrays.asList("1152,960", "384,1536"), pins(map, MainMap2FFragment.class));

        // Typing a new search alone hides the info panel and removes the previous pins, before
        // anything new is picked.
        ListView list = search(map, "apex", 1);
        assertEquals(View.GONE, view.findViewById(R.id.layout_info).getVisibility());
        assertEquals(Collections.emptyList(), pins(map, MainMap2FFragment.class));
        pick(list, 0);
        assertEquals("Apex Transformers Corp.", text(view, R.id.text_name));
        // Apex is on the first floor: the pager goes to index 0, its two pins go to 1F, and 2F
        // stays empty.
        assertEquals(0, floor(map));
        assertEquals(Arrays.asList("768,512", "1792,512"), pins(map, MainMap1FFragment.class));
        assertEquals(Collections.emptyList(), pins(map, MainMap2FFragment.class));
    }
}

/*
 * Checks Portal's profile and transaction tabs for the seeded member against the test server's own
 * JSON. The profile test compares the tab's name, member number and type, checks that its buttons
 * start EditProfile and Profile, and checks that Profile's overview and membership fragments show
 * each field of the server's member record. The transaction test compares every row's number,
 * channel, status, amount and formatted date with the server's transaction list. The failure test
 * marks the portal service down, refreshes, and expects the failure view with an empty list.
 */
package com.velrarex.iiee;

import static com.velrarex.iiee.PortalTest.page;
import static com.velrarex.iiee.PortalTest.pull;
import static com.velrarex.iiee.PortalTest.row;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrarex.iiee.activity.EditProfile;
import com.velrarex.iiee.activity.Portal;
import com.velrarex.iiee.activity.Profile;
import com.velrarex.iiee.fragment.PortalProfileFragment;
import com.velrarex.iiee.fragment.PortalTransactionFragment;
import com.velrarex.iiee.fragment.ProfileMembershipFragment;
import com.velrarex.iiee.fragment.ProfileOverviewFragment;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class PortalProfileTest extends Harness {

    @Test
    public void profileTabShowsMemberAndOpensProfileAndEditProfile() {
        Portal portal = (Portal) signIn("member@example.com", "member1234");
        ((BottomNavigationView) portal.findViewById(R.id.navigation)).setSelectedItemId(R.id.tab_profile);
        // The expected values come from the server's member record rather than literals, so the
        // test follows the seed data.
        JsonObject member = server.memberJson("member@example.com", "localhost:" + server.port());
        View tab = page(portal, PortalProfileFragment.class).getView();
        assertEquals("Maria Santos Reyes", text(tab, R.id.text_name));
        assertEquals("Member Number: M-000101", text(tab, R.id.text_membernumber));
        assertEquals(member.get("membershipType").getAsString(), text(tab, R.id.text_type));

        tab.findViewById(R.id.btn_editprofile).performClick();
        assertEquals(EditProfile.class.getName(), nextStarted(portal));

        tab.findViewById(R.id.btn_profile).performClick();
        Profile profile = (Profile) startNext(portal);
        assertEquals("Maria Santos Reyes", ((TextView) profile.findViewById(R.id.text_name)).getText().toString());
        View overview = page(profile, ProfileOverviewFragment.class).getView();
        // ids and keys are parallel arrays, so ids[i] must show member field keys[i]; the key is
        // also the assertion message, so a failure names the field.
        int[] ids = {R.id.text_email, R.id.text_mobilenumber, R.id.text_housenumber, R.id.text_streetname,
                R.id.text_barangay, R.id.text_city, R.id.text_province, R.id.text_zipcode, R.id.text_country};
        String[] keys = {"email", "mobileNumber", "houseNumber", "streetName", "barangay", "city", "province",
                "zipCode", "countryName"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], member.get(keys[i]).getAsString(), text(overview, ids[i]));
        }
        View membership = page(profile, ProfileMembershipFragment.class).getView();
        // The same parallel-array check is repeated for the membership fragment.
        ids = new int[]{R.id.text_membernumber, R.id.text_membershiptype, R.id.text_region, R.id.text_chapter,
                R.id.text_licensenumber};
        keys = new String[]{"memberNumber", "membershipType", "regionName", "chapterName", "licenseNumber"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], member.get(keys[i]).getAsString(), text(membership, ids[i]));
        }
    }

    @Test
    public void transactionsListTheMembersWithAmountsFromTheirDetails() {
        Portal portal = (Portal) signIn("member@example.com", "member1234");
        ((BottomNavigationView) portal.findViewById(R.id.navigation)).setSelectedItemId(R.id.tab_transaction);
        RecyclerView list = page(portal, PortalTransactionFragment.class).getView().findViewById(R.id.list_transactions);
        JsonArray expected = server.transactions("M-000101");
        waitFor(() -> list.getAdapter().getItemCount() == expected.size());
        // Seeded: a discounted price (1200 of 1500), a plain price (600), two details (150 + 150).
        String[] amounts = {"₱ 300.0", "₱ 600.0", "₱ 1200.0"};
        for (int i = 0; i < expected.size(); i++) {
            JsonObject t = expected.get(i).getAsJsonObject();
            View row = row(list, i);
            assertEquals(t.get("transactionNumber").getAsString(), text(row, R.id.text_transaction_number));
            assertEquals(t.get("paymentChannel").getAsString(), text(row, R.id.text_channel));
            assertEquals(t.get("status").getAsString(), text(row, R.id.text_status));
            assertEquals(amounts[i], text(row, R.id.text_amount));
            // The row shows dateUpdated, or dateCreated when dateUpdated is empty; the server's
            // "yyyy-MM-dd HH:mm:ss" text is reformatted to a 12-hour "MMM dd, yyyy hh:mm a" form
            // before comparing.
            String date = t.get(t.get("dateUpdated").getAsString().isEmpty() ? "dateCreated" : "dateUpdated").getAsString();
            assertEquals(LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .format(DateTimeFormatter.ofPattern("MMM dd, yyyy hh:mm a")), text(row, R.id.text_date));
        }
    }

    @Test
    public void transactionsFailureViewWhenPortalIsDown() throws Exception {
        Portal portal = (Portal) signIn("member@example.com", "member1234");
        View tab = page(portal, PortalTransactionFragment.class).getView();
        RecyclerView list = tab.findViewById(R.id.list_transactions);
        // The three seeded transactions must be loaded before the failure is triggered, so
        // emptying the list is observable.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // With the portal service down, the refresh fails: the failure view appears, the list
        // empties and the loading view is hidden.
        server.setDown("portal", true);
        pull(tab.findViewById(R.id.swipe_refresh));
        waitFor(() -> tab.findViewById(R.id.snap).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, tab.findViewById(R.id.loading_view).getVisibility());
    }

    /**
     * Reads the text of the TextView with the given id inside parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

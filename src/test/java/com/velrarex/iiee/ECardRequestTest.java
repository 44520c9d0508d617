package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.velrarex.iiee.EditProfileTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrarex.iiee.activity.ECardRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import stubserver.StubServer;

public class ECardRequestTest extends Harness {

    /** Signs in, opens the More tab and taps E-Card Request; waits for the form to load. */
    private static ECardRequest openECardRequest(String email, String password) {
        return openECardRequest(signIn(email, password));
    }

    private static ECardRequest openECardRequest(Activity portal) {
        ((BottomNavigationView) portal.findViewById(R.id.navigation)).setSelectedItemId(R.id.tab_more);
        ListView menu = portal.findViewById(R.id.list_menu);
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        ECardRequest ecard = (ECardRequest) startNext(portal);
        waitFor(() -> !text(ecard, R.id.input_address).isEmpty());
        return ecard;
    }

    private static void pickOption(Activity a, int index) {
        click(a, R.id.input_deliveryopts);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static StubServer.Recorded lastPost() {
        return server.requests().stream().filter(r -> r.method.equals("POST") && r.path.equals("/api/ecard-request"))
                .reduce((a, b) -> b).orElse(null);
    }

    private static Intent submitAndWaitForPayment(ECardRequest ecard) {
        click(ecard, R.id.btn_renewalrequest_submit);
        waitFor(() -> shadowOf(ecard).peekNextStartedActivity() != null);
        return shadowOf(ecard).getNextStartedActivity();
    }

    @Test
    public void requestFromPortalOpensPayment() {
        ECardRequest ecard = openECardRequest("member@example.com", "member1234");
        assertEquals("12 Mabini Street San Isidro Quezon City Metro Manila 1100 Philippines", text(ecard, R.id.input_address));
        assertEquals("\u20B1 150.00", text(ecard, R.id.input_renewalfee));
        assertEquals(View.GONE, ecard.findViewById(R.id.layout_required).getVisibility());

        pickOption(ecard, 1);
        assertEquals("Metro Manila", text(ecard, R.id.input_deliveryopts));
        assertEquals("\u20B1 150.00", text(ecard, R.id.input_deliveryrate));
        Intent payment = submitAndWaitForPayment(ecard);

        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        assertTrue(payment.getDataString().matches("https://.*/dragonpay/pay\\?.*"));
        Map<String, String> sent = lastPost().fields;
        assertEquals("Metro Manila", sent.get("deliveryOption"));
        assertEquals("150.00", sent.get("deliveryRate"));
        assertEquals("Ecard Request", sent.get("description"));
        assertEquals(text(ecard, R.id.input_address), sent.get("mailingAddress"));
        assertEquals("Metro Manila", server.ecardRequests("M-000101").get(0).getAsJsonObject().get("deliveryOption").getAsString());
    }

    @Test
    public void optionIsRequiredAndNoneCostsNothing() {
        ECardRequest ecard = openECardRequest("member@example.com", "member1234");
        click(ecard, R.id.btn_renewalrequest_submit);
        assertEquals("This field is required!", ((TextView) ecard.findViewById(R.id.input_deliveryopts)).getError().toString());
        assertEquals(null, lastPost());

        pickOption(ecard, 4);
        assertEquals("\u20B1 1500.00", text(ecard, R.id.input_deliveryrate));
        pickOption(ecard, 0);
        assertEquals("None", text(ecard, R.id.input_deliveryopts));
        assertEquals("\u20B1 0.00", text(ecard, R.id.input_deliveryrate));
        assertEquals(null, ((TextView) ecard.findViewById(R.id.input_deliveryopts)).getError());
        submitAndWaitForPayment(ecard);
        assertEquals("None", lastPost().fields.get("deliveryOption"));
        assertEquals("0", lastPost().fields.get("deliveryRate"));
    }

    @Test
    public void formShowsTheMemberItLoadsNotTheStoredOne() throws Exception {
        Activity portal = signIn("member@example.com", "member1234");
        // The member moves, through the portal's website, while the app keeps its stored copy.
        HttpURLConnection put = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/members").openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Authorization", "Bearer " + server.issueToken("member@example.com"));
        put.setDoOutput(true);
        put.getOutputStream().write("city=Pasig City&streetName=Shaw Boulevard".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());

        ECardRequest ecard = openECardRequest(portal);
        assertEquals("12 Shaw Boulevard San Isidro Pasig City Metro Manila 1100 Philippines", text(ecard, R.id.input_address));
    }

    @Test
    public void memberMissingDetailsSeesRequiredPanelAndDisabledInputs() {
        ECardRequest ecard = openECardRequest("new.member@example.com", "newmember1234");
        assertEquals(View.VISIBLE, ecard.findViewById(R.id.layout_required).getVisibility());
        assertEquals("\u2022 Avatar is required\n\u2022 Signature is required\n\u2022 License Number is required\n"
                + "\u2022 Please contact IIEE for Membership Number", text(ecard, R.id.text_required_fields));
        assertFalse(ecard.findViewById(R.id.input_address).isEnabled());
        assertFalse(ecard.findViewById(R.id.input_deliveryopts).isEnabled());
    }

    @Test
    public void historyListsLoadsMoreOnScrollAndRefreshes() throws Exception {
        ECardRequest ecard = openECardRequest("member@example.com", "member1234");
        ((TabLayout) ecard.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView list = ecard.findViewById(R.id.list_events);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        JsonObject newest = StreamSupport.stream(server.ecardRequests("M-000101").spliterator(), false)
                .map(JsonElement::getAsJsonObject)
                .filter(o -> o.get("description").getAsString().equals("Ecard Request")).findFirst().get();
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("Trans #: " + newest.get("transactionNumber").getAsString(),
                ((TextView) list.getChildAt(0).findViewById(R.id.text_transaction_number)).getText().toString());

        Supplier<List<String>> pages = () -> server.requests().stream()
                .filter(r -> r.path.equals("/api/ecard-request") && r.method.equals("GET"))
                .map(r -> r.query).collect(Collectors.toList());
        assertEquals(1, pages.get().size());
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("offset=10&limit=10&description=Ecard%20Request", pages.get().get(1));

        ((TabLayout) ecard.findViewById(R.id.tab_layout)).getTabAt(0).select();
        pickOption(ecard, 2);
        submitAndWaitForPayment(ecard);
        ((TabLayout) ecard.findViewById(R.id.tab_layout)).getTabAt(1).select();
        SwipeRefreshLayout swipe = ecard.findViewById(R.id.swipe_refresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0 && !swipe.isRefreshing()
                && ((TextView) list.getChildAt(0).findViewById(R.id.text_deliveryopts)).getText().toString()
                .equals("Delivery Opts: Luzon (Provincial)"));
        assertTrue(server.requests().stream().filter(r -> r.path.matches("/api/(ecard-request|delivery-options|members)"))
                .allMatch(r -> r.secure));
    }

    @Test
    public void optionsThatFailedToLoadOpenNoPicker() {
        signIn("member@example.com", "member1234");
        server.setUnreachable("portal", true);
        Activity ecard = Robolectric.buildActivity(ECardRequest.class).setup().get();
        waitFor(() -> dialogText() != null && dialogText().startsWith("An error occurred"));
        click(ecard, R.id.input_deliveryopts);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingWhileARequestIsInFlightDoesNotCrash() {
        signIn("member@example.com", "member1234");
        ActivityController<ECardRequest> screen = Robolectric.buildActivity(ECardRequest.class).setup();
        waitFor(() -> !text(screen.get(), R.id.input_address).isEmpty());
        pickOption(screen.get(), 1);
        screen.get().findViewById(R.id.btn_renewalrequest_submit).performClick();
        screen.recreate(); // turned while the request is sent
        waitFor(() -> lastPost() != null);
        pumpFor(1000);
    }
}

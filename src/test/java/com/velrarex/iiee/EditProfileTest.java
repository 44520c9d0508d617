package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velrarex.iiee.activity.EditProfile;
import com.velrarex.iiee.activity.Portal;
import com.velrarex.iiee.helper.UserHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer;

public class EditProfileTest extends Harness {

    private static final String EMAIL = "member@example.com";

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<StubServer.Recorded> sent(String method, String path) {
        return server.requests().stream().filter(r -> r.method.equals(method) && r.path.equals(path))
                .collect(Collectors.toList());
    }

    static EditProfile openEditProfile() {
        Activity portal = signIn(EMAIL, "member1234");
        ((BottomNavigationView) portal.findViewById(R.id.navigation)).setSelectedItemId(R.id.tab_profile);
        click(portal, R.id.btn_editprofile);
        EditProfile edit = (EditProfile) startNext(portal);
        waitFor(() -> !text(edit, R.id.input_firstname).isEmpty());
        return edit;
    }

    /** Taps the named row of a picker. */
    private static void pick(Activity a, int id, String name) {
        click(a, id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text_title)).getText().toString().equals(name)) {
                row.performClick();
                return;
            }
        }
        fail("no " + name + " in the picker");
    }

    /** Submits and waits for the reload to store the field. */
    private void submitAndReload(EditProfile edit, int button, String field, String value) {
        click(edit, button);
        waitFor(() -> value.equals(server.member(EMAIL).get(field)));
        waitFor(() -> value.equals(app.getSharedPreferences("user", 0).getString(field, null)));
    }

    @Test
    public void editProfileShowsMemberAndSubmitsOnlyChangedFields() {
        EditProfile edit = openEditProfile();
        List<String> loads = server.requests().stream().map(r -> r.path).filter(p -> p.matches(
                "/api/(nationalities|countries|marital-status-types|license-types|members)")).collect(Collectors.toList());
        assertEquals(List.of("/api/nationalities", "/api/countries", "/api/marital-status-types", "/api/license-types",
                "/api/members"), loads);
        Map<String, String> m = server.member(EMAIL);
        int[] ids = {R.id.input_firstname, R.id.input_middlename, R.id.input_lastname, R.id.input_suffix,
                R.id.input_mobilenumber, R.id.input_email, R.id.input_housenumber, R.id.input_streetnumber,
                R.id.input_barangay, R.id.input_city, R.id.input_province, R.id.input_zipcode,
                R.id.input_licensenumber, R.id.input_companyname, R.id.input_companyaddress, R.id.input_position,
                R.id.input_specialization, R.id.input_companytelnumber, R.id.input_companymobilenumber,
                R.id.input_companyemail, R.id.input_website};
        String[] keys = {"firstName", "middleName", "lastName", "suffixName", "mobileNumber", "email", "houseNumber",
                "streetName", "barangay", "city", "province", "zipCode", "licenseNumber", "companyName",
                "companyAddress", "position", "specialization", "companyTelNumber", "companyMobileNumber",
                "companyEmail", "websiteUrl"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], m.get(keys[i]), text(edit, ids[i]));
        }
        assertEquals("Filipino", text(edit, R.id.input_nationality));
        assertEquals("Married", text(edit, R.id.input_maritalstatus));
        assertEquals("Philippines", text(edit, R.id.input_country));
        assertEquals("Registered Electrical Engineer", text(edit, R.id.input_licensetype));

        type(edit, R.id.input_mobilenumber, "09170000001");
        pick(edit, R.id.input_nationality, "Japanese");
        pick(edit, R.id.input_country, "Singapore");
        submitAndReload(edit, R.id.btn_member_submit, "countryCode", "SG");
        assertEquals(Map.of("mobileNumber", "09170000001", "nationalityId", "3", "countryCode", "SG"),
                sent("PUT", "/api/members").get(0).fields);
        assertEquals("3", server.member(EMAIL).get("nationalityId"));
        assertEquals("Japanese", text(edit, R.id.input_nationality));
        assertEquals("Singapore", text(edit, R.id.input_country));
        assertEquals("09170000001", text(edit, R.id.input_mobilenumber));

        type(edit, R.id.input_position, "Lead Engineer");
        submitAndReload(edit, R.id.btn_employment_submit, "position", "Lead Engineer");
        assertEquals(Map.of("position", "Lead Engineer"), sent("PUT", "/api/employment").get(0).fields);
        assertEquals("Lead Engineer", text(edit, R.id.input_position));

        pick(edit, R.id.input_licensetype, "Professional Electrical Engineer");
        submitAndReload(edit, R.id.btn_membership_submit, "licenseTypeId", "2");
        assertEquals(Map.of("licenseTypeId", "2", "membershipTypeId", "1"), sent("PUT", "/api/membership").get(0).fields);
        assertEquals("Professional Electrical Engineer", text(edit, R.id.input_licensetype));
        assertEquals("0045678", text(edit, R.id.input_licensenumber));
        assertTrue(server.requests().stream().filter(r -> r.method.equals("PUT")).allMatch(r -> r.secure));
    }

    @Test
    public void lookupAnswerThatIsNotTheListShowsError() {
        Activity portal = signIn(EMAIL, "member1234");
        ((BottomNavigationView) portal.findViewById(R.id.navigation)).setSelectedItemId(R.id.tab_profile);
        click(portal, R.id.btn_editprofile);
        server.setDown("portal", true);
        startNext(portal);
        waitFor(() -> "An error occurred. Please try again".equals(dialogText()));
    }

    @Test
    public void memberAndLicenseChecksStopSubmit() {
        EditProfile edit = openEditProfile();
        int[] ids = {R.id.input_mobilenumber, R.id.input_email, R.id.input_barangay, R.id.input_city, R.id.input_province};
        String[] names = {"Mobile Number", "Email Address", "Barangay", "City", "Province"};
        for (int i = 0; i < ids.length; i++) {
            String before = text(edit, ids[i]);
            type(edit, ids[i], "  ");
            click(edit, R.id.btn_member_submit);
            assertEquals(names[i] + " is required!", dialogText());
            type(edit, ids[i], before);
        }

        type(edit, R.id.input_licensenumber, "");
        pick(edit, R.id.input_licensetype, "Registered Master Electrician");
        click(edit, R.id.btn_membership_submit);
        assertEquals("License Number is required!", dialogText());
        assertTrue(sent("PUT", "/api/members").isEmpty());
        assertTrue(sent("PUT", "/api/membership").isEmpty());

        pick(edit, R.id.input_licensetype, "No License");
        submitAndReload(edit, R.id.btn_membership_submit, "licenseTypeId", "1");
        assertEquals(Map.of("licenseTypeId", "1", "membershipTypeId", "2", "licenseNumber", ""),
                sent("PUT", "/api/membership").get(0).fields);
        assertEquals("", server.member(EMAIL).get("licenseNumber"));
    }

    @Test
    public void settingsChangesPasswordAndTheNewOneSignsIn() {
        EditProfile edit = openEditProfile();
        type(edit, R.id.input_currentpassword, "member1234");
        type(edit, R.id.input_newpassword, "changed5678");
        type(edit, R.id.input_newpassword_confirm, "changed5678");
        click(edit, R.id.btn_password_submit);
        waitFor(() -> "Successfully Updated!".equals(dialogText()));
        assertEquals("", text(edit, R.id.input_currentpassword));
        assertEquals("", text(edit, R.id.input_newpassword));
        assertEquals("", text(edit, R.id.input_newpassword_confirm));

        UserHelper.with(app).logout();
        assertTrue(signIn(EMAIL, "changed5678") instanceof Portal);
    }

    @Test
    public void settingsChecksAndWrongCurrentPassword() {
        EditProfile edit = openEditProfile();
        click(edit, R.id.btn_password_submit);
        assertEquals("This field is required!", error(edit, R.id.input_currentpassword).toString());
        type(edit, R.id.input_currentpassword, "wrong");
        click(edit, R.id.btn_password_submit);
        assertEquals("This field is required!", error(edit, R.id.input_newpassword).toString());
        type(edit, R.id.input_newpassword, "changed5678");
        click(edit, R.id.btn_password_submit);
        assertEquals("This field is required!", error(edit, R.id.input_newpassword_confirm).toString());
        type(edit, R.id.input_newpassword_confirm, "Changed5678");
        click(edit, R.id.btn_password_submit);
        assertEquals("Password didn't match", error(edit, R.id.input_newpassword_confirm).toString());
        assertTrue(sent("POST", "/api/members/change-password").isEmpty());

        type(edit, R.id.input_newpassword_confirm, "changed5678");
        click(edit, R.id.btn_password_submit);
        waitFor(() -> "The current password is incorrect.".equals(dialogText()));
        assertEquals("wrong", text(edit, R.id.input_currentpassword));
        assertEquals("member1234", server.memberPassword(EMAIL));
    }

    @Test
    public void answersAfterTheScreenIsDestroyedAreDropped() {
        Activity portal = signIn(EMAIL, "member1234");
        ((BottomNavigationView) portal.findViewById(R.id.navigation)).setSelectedItemId(R.id.tab_profile);
        click(portal, R.id.btn_editprofile);
        ActivityController<EditProfile> c = Robolectric.buildActivity(EditProfile.class,
                shadowOf(portal).getNextStartedActivity()).setup();
        EditProfile edit = c.get();
        waitFor(() -> !text(edit, R.id.input_firstname).isEmpty());
        type(edit, R.id.input_position, "Lead Engineer");
        type(edit, R.id.input_currentpassword, "member1234");
        type(edit, R.id.input_newpassword, "changed5678");
        type(edit, R.id.input_newpassword_confirm, "changed5678");
        edit.findViewById(R.id.btn_employment_submit).performClick();
        edit.findViewById(R.id.btn_password_submit).performClick();
        // The system destroys the screen (not finished) while both requests are out; their answers come later.
        c.pause().stop().destroy();
        waitFor(() -> "changed5678".equals(server.memberPassword(EMAIL)) && "Lead Engineer".equals(server.member(EMAIL).get("position")));
        pumpFor(2000);
    }
}

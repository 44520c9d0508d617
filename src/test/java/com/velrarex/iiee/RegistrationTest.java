/*
 * Walks both sign-up flows, the three-step Registration1st, Registration2nd and Registration3rd
 * and the one-page Registration with its survey dialog. The tests check the order in which fields
 * are validated, the rejection of an email that is already taken, and what the server recorded and
 * UserHelper stored. Helpers handle the dialogs: `pick` opens a picker field and taps its items,
 * `stopsAt` presses continue and expects a field error with nothing started, and `survey` ticks
 * one box per survey group and submits. Every successful run must send all /api/visitors/ requests
 * over a secure connection.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.velrarex.iiee.activity.Login;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.activity.Registration;
import com.velrarex.iiee.activity.Registration1st;
import com.velrarex.iiee.activity.Registration2nd;
import com.velrarex.iiee.activity.Registration3rd;
import com.velrarex.iiee.helper.UserHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import stubserver.StubServer;

public class RegistrationTest extends Harness {

    /**
     * Each container holds a row of boxes; `survey` taps the child at index `box` in every group.
     */
    private static final int[] SURVEY = {R.id.container_jobfunction, R.id.container_businesstype,
            R.id.container_productinterest, R.id.container_purpose, R.id.container_role, R.id.container_learn};
    /**
     * Listed in the order step 3 validates them; the check loop relies on this order, since each
     * continue must stop at the first empty picker.
     */
    private static final int[] PICKERS = {R.id.input_1st, R.id.input_2nd, R.id.input_3rd, R.id.input_4th,
            R.id.input_5th, R.id.input_6th};

    /** Clicks a picker field, taps the given items and, for a multi-choice list, "Select". */
    private static void pick(Activity activity, int id, int... items) {
        click(activity, id);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Items are tapped by position in the order given; on a multi-choice list each tap
        // toggles, so repeating an item unticks it.
        for (int item : items) picker.getListView().performItemClick(null, item, item);
        // A single-choice list closes on its tap, so "Select" is pressed only if the dialog is
        // still open.
        if (picker.isShowing()) picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs posted work so the chosen text is in the field before the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks "continue" and checks that it stops with an error on the given field. */
    private static void stopsAt(Activity activity, int id) {
        click(activity, R.id.btn_continue);
        // A field error alone is not enough: no activity may have been started either.
        assertNotNull(error(activity, id));
        assertNull(nextStarted(activity));
    }

    @Test
    public void threeStepSignUpOpensMainAndStoresVisitor() {
        Login login = start(Login.class);
        click(login, R.id.btn_login_guest);
        Activity guest = startNext(login);
        click(guest, R.id.btn_register);
        Activity step1 = startNext(guest);
        type(step1, R.id.input_email, "ana.reyes@example.com");
        type(step1, R.id.input_password, "ana12345");
        type(step1, R.id.input_confirmpassword, "ana12345");
        click(step1, R.id.btn_continue);
        Activity step2 = startNext(step1);
        type(step2, R.id.input_firstname, "Ana");
        type(step2, R.id.input_lastname, "Reyes");
        // Item 1 of the age list is later stored as "21 - 30".
        pick(step2, R.id.input_agerange, 1);
        type(step2, R.id.input_companyname, "Luzon Power");
        type(step2, R.id.input_position, "Engineer");
        type(step2, R.id.input_mobilenumber, "09171234567");
        click(step2, R.id.btn_continue);
        Activity step3 = startNext(step2);
        for (int id : PICKERS) pick(step3, id, 0);
        click(step3, R.id.btn_continue);
        // Submission is asynchronous, so the test waits for step 3 to finish before reading what
        // started.
        waitFor(step3::isFinishing);
        assertEquals(Main.class.getName(), nextStarted(step3));

        Map<String, String> visitor = server.visitor("ana.reyes@example.com");
        assertEquals("Visitor", visitor.get("type"));
        assertEquals("21 - 30", visitor.get("ageRange"));
        assertEquals("Luzon Power", visitor.get("companyName"));
        // Multi-choice answers are stored as JSON array strings.
        assertEquals("[\"Decision Maker\"]", visitor.get("purchasingRole"));
        // The member number kept on the device must match the one the server assigned.
        assertEquals(visitor.get("memberNumber"), UserHelper.with(app).getMemberNumber());
        assertEquals("Ana", UserHelper.with(app).getUser().getFirstName());
        for (StubServer.Recorded r : server.requests()) if (r.path.startsWith("/api/visitors/")) assertTrue(r.path, r.secure);
    }

    @Test
    public void stepChecksPickersAndTakenEmail() {
        Registration1st step1 = start(Registration1st.class);
        // Empty fields are flagged in order: email, then password, then confirmation, each only
        // once the ones before it are filled.
        stopsAt(step1, R.id.input_email);
        type(step1, R.id.input_email, "guest@example.com");
        stopsAt(step1, R.id.input_password);
        type(step1, R.id.input_password, "guest5678");
        stopsAt(step1, R.id.input_confirmpassword);
        // With every field filled, a malformed email is rejected with the text checked below.
        type(step1, R.id.input_email, "guest.example.com");
        type(step1, R.id.input_confirmpassword, "guest5678");
        click(step1, R.id.btn_continue);
        assertEquals("Please input a valid email address", error(step1, R.id.input_email).toString());
        type(step1, R.id.input_email, "guest@example.com");
        // A mismatch marks both password fields, not only the confirmation.
        type(step1, R.id.input_confirmpassword, "guest0000");
        stopsAt(step1, R.id.input_confirmpassword);
        assertEquals("Passwords did not match", error(step1, R.id.input_password).toString());
        assertEquals("Passwords did not match", error(step1, R.id.input_confirmpassword).toString());
        type(step1, R.id.input_confirmpassword, "guest5678");
        click(step1, R.id.btn_continue);
        Registration2nd step2 = (Registration2nd) startNext(step1);

        stopsAt(step2, R.id.input_firstname);
        type(step2, R.id.input_firstname, "Paolo");
        stopsAt(step2, R.id.input_lastname);
        type(step2, R.id.input_lastname, "Cruz");
        stopsAt(step2, R.id.input_agerange);
        pick(step2, R.id.input_agerange, 4);
        assertEquals("50 & ABOVE", text(step2, R.id.input_agerange));
        stopsAt(step2, R.id.input_companyname);
        TextInputLayout company = step2.findViewById(R.id.layout_input_companyname);
        // "Student" turns the company field into "School*" and fills position with "Student";
        // "Visitor" restores the hint and clears the position.
        click(step2, R.id.btn_student);
        assertEquals("School*", company.getHint().toString());
        assertEquals("Student", text(step2, R.id.input_position));
        click(step2, R.id.btn_visitor);
        assertEquals("Company Name*", company.getHint().toString());
        assertEquals("", text(step2, R.id.input_position));
        type(step2, R.id.input_companyname, "Mapua");
        // Switching back to Visitor emptied the position, so continue stops there until Student
        // fills it again.
        stopsAt(step2, R.id.input_position);
        click(step2, R.id.btn_student);
        stopsAt(step2, R.id.input_mobilenumber);
        type(step2, R.id.input_mobilenumber, "09181234567");
        click(step2, R.id.btn_continue);
        // Built through a controller so the activity can be recreated further down.
        ActivityController<Registration3rd> controller = Robolectric.buildActivity(Registration3rd.class,
                Shadows.shadowOf(step2).getNextStartedActivity()).setup();
        Registration3rd step3 = controller.get();

        for (int i = 0; i < PICKERS.length; i++) {
            // Each continue must stop at picker i, which shows the earlier pickers are filled and
            // this one is the first empty.
            stopsAt(step3, PICKERS[i]);
            if (PICKERS[i] == R.id.input_5th) {
                pick(step3, PICKERS[i], 2);
                assertEquals("1 Selected", text(step3, PICKERS[i]));
            } else {
                // Taps 0, 2, 3, 2 toggle to ticks on 0 and 3, since the second tap on 2 unticks
                // it, hence "2 Selected".
                pick(step3, PICKERS[i], 0, 2, 3, 2);
                assertEquals("2 Selected", text(step3, PICKERS[i]));
            }
        }
        // After recreation the clicks go to the new instance, so a successful submit proves the
        // picks survived.
        step3 = controller.recreate().get(); // a rotation keeps the picks
        click(step3, R.id.btn_continue);
        // Waits past the "Please wait" dialog for the server's answer.
        waitFor(() -> dialogText() != null && !dialogText().equals("Please wait"));
        assertEquals("The email address guest@example.com is already taken.", dialogText());
        assertFalse(step3.isFinishing());
        // The address was already registered, so the rejected submission adds no visitor.
        assertEquals(1, server.visitorCount());
        // The last recorded request is the rejected submission; its fields show what the form
        // sent.
        Map<String, String> sent = server.requests().get(server.requests().size() - 1).fields;
        assertEquals("Student", sent.get("type"));
        assertEquals("Student", sent.get("position"));
        assertEquals("50 & ABOVE", sent.get("ageRange"));
        assertEquals("[\"Agent/Dealership\",\"Distributorship\"]", sent.get("businessIndustry"));
        assertEquals("[\"Recommendation Provider\"]", sent.get("purchasingRole"));
        // A failed sign-up leaves no member number stored.
        assertEquals("", UserHelper.with(app).getMemberNumber());
    }

    /** Opens the survey from the one-page form, ticks the given box of each group (0: none) and submits. */
    private static void survey(Registration page, int box) {
        click(page, R.id.btn_register);
        Dialog survey = ShadowDialog.getLatestDialog();
        assertTrue(survey.isShowing());
        for (int id : SURVEY) {
            // A `box` of 0 ticks nothing, which leaves every group empty.
            if (box > 0) ((LinearLayout) survey.findViewById(id)).getChildAt(box).performClick();
        }
        // The dialog's own btn_register is the submit button, separate from the page's.
        survey.findViewById(R.id.btn_register).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void onePageRegistrationWithSurvey() {
        Registration page = start(Registration.class, new Intent(app, Registration.class));
        click(page, R.id.btn_register);
        // An empty form stops at the email field.
        assertNotNull(error(page, R.id.input_email));
        type(page, R.id.input_email, "guest@example.com");
        type(page, R.id.input_password, "lito1234");
        type(page, R.id.input_confirmpassword, "lito0000");
        type(page, R.id.input_firstname, "Lito");
        type(page, R.id.input_lastname, "Santos");
        type(page, R.id.input_mobilenumber, "09191234567");
        type(page, R.id.input_companyname, "Mapua");
        type(page, R.id.input_position, "Student");
        click(page, R.id.btn_register);
        // On this page a password mismatch shows as a dialog, not as a field error.
        assertEquals("Passwords did not match", dialogText());
        type(page, R.id.input_confirmpassword, "lito1234");
        // btn_age3 is later stored as "31 - 40".
        click(page, R.id.btn_age3);
        click(page, R.id.btn_student);

        survey(page, 0);
        assertEquals("Please fill up all the fields", dialogText());
        // The empty survey is rejected on the device, before any request is sent.
        assertTrue(server.requests().isEmpty());

        survey(page, 2);
        waitFor(() -> dialogText() != null && !dialogText().equals("Please wait"));
        assertEquals("The email address guest@example.com is already taken.", dialogText());

        type(page, R.id.input_email, "lito.santos@example.com");
        // A fresh address with box 1 in each group succeeds; for jobFunction that box is stored as
        // "Architect".
        survey(page, 1);
        waitFor(page::isFinishing);
        assertEquals(Main.class.getName(), nextStarted(page));
        Map<String, String> visitor = server.visitor("lito.santos@example.com");
        assertEquals("Student", visitor.get("type"));
        assertEquals("31 - 40", visitor.get("ageRange"));
        assertEquals("[\"Architect\"]", visitor.get("jobFunction"));
        assertEquals("[\"Decision Maker\"]", visitor.get("purchasingRole"));
        assertEquals(visitor.get("memberNumber"), UserHelper.with(app).getMemberNumber());
        for (StubServer.Recorded r : server.requests()) if (r.path.startsWith("/api/visitors/")) assertTrue(r.path, r.secure);
    }
}

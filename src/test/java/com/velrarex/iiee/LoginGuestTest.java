/*
 * Covers the visitor sign-in screen: a sign-in that stores the visitor's details and opens Main,
 * local field checks that send no request, a rejection from the server shown in a dialog, and an
 * unreachable visitor service. In both failure cases the screen stays open and no member number is
 * stored.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrarex.iiee.activity.Login;
import com.velrarex.iiee.activity.LoginGuest;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.UserObject;

import org.junit.Test;

import stubserver.StubServer;

public class LoginGuestTest extends Harness {

    @Test
    public void visitorSignsInFromLoginAndMainOpens() {
        // The visitor screen is reached through Login's guest button, the way a user gets there.
        Login login = start(Login.class);
        click(login, R.id.btn_login_guest);
        LoginGuest guest = (LoginGuest) startNext(login);
        type(guest, R.id.input_email, "guest@example.com");
        type(guest, R.id.input_password, "guest1234");
        click(guest, R.id.btn_login);
        waitFor(guest::isFinishing);
        assertEquals(Main.class.getName(), nextStarted(guest));
        // The stored user must carry the visitor number, type, e-mail and first name from the
        // server's reply.
        UserObject user = UserHelper.with(app).getUser();
        assertEquals("V-000001", user.getMemberNumber());
        assertEquals("Visitor", user.getMembershipType());
        assertEquals("guest@example.com", user.getEmail());
        assertEquals("Paolo", user.getFirstName());
        // Every request under /api/visitors/ must have used TLS, and the failing path is the
        // assertion message.
        for (StubServer.Recorded r : server.requests()) if (r.path.startsWith("/api/visitors/")) assertTrue(r.path, r.secure);

        // The stored visitor skips the form.
        assertEquals(Main.class.getName(), nextStarted(start(LoginGuest.class)));
    }

    @Test
    public void fieldChecksServerMessageAndUnreachableServer() {
        LoginGuest guest = start(LoginGuest.class);
        click(guest, R.id.btn_login);
        // Errors come one field at a time: first the empty e-mail, then the empty password, then
        // the malformed address with its own message.
        assertNotNull(error(guest, R.id.input_email));
        type(guest, R.id.input_email, "guest@example.com");
        click(guest, R.id.btn_login);
        assertNotNull(error(guest, R.id.input_password));
        type(guest, R.id.input_email, "guest.example.com");
        type(guest, R.id.input_password, "guest1234");
        click(guest, R.id.btn_login);
        assertEquals("Please input a valid email address", error(guest, R.id.input_email).toString());
        // None of these local checks reached the server.
        assertTrue(server.requests().isEmpty());

        type(guest, R.id.input_email, "guest@example.com");
        type(guest, R.id.input_password, "wrong");
        click(guest, R.id.btn_login);
        // The first dialog is "Please wait", so the test waits until it is replaced by the result
        // text.
        waitFor(() -> dialogText() != null && !dialogText().equals("Please wait"));
        assertEquals("Invalid email or password.", dialogText());
        assertFalse(guest.isFinishing());
        assertNull(nextStarted(guest));
        // An empty member number shows that nothing was stored.
        assertEquals("", UserHelper.with(app).getMemberNumber());

        // With the visitor service set unreachable, the same form shows a dialog starting "An
        // error occurred" and still stores nothing.
        server.setUnreachable("visitor", true);
        type(guest, R.id.input_password, "guest1234");
        click(guest, R.id.btn_login);
        waitFor(() -> dialogText() != null && dialogText().startsWith("An error occurred"));
        assertFalse(guest.isFinishing());
        assertEquals("", UserHelper.with(app).getMemberNumber());
    }
}

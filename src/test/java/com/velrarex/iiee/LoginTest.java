/*
 * Checks the member Login screen. A member reaches Portal with a token and the member number the
 * server holds, a visitor-type account reaches Main, and a later Login skips the form. Empty,
 * malformed or wrong credentials keep the screen open.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrarex.iiee.activity.Login;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.activity.Portal;
import com.velrarex.iiee.helper.UserHelper;

import org.junit.Test;

public class LoginTest extends Harness {

    @Test
    public void memberSignsInAndPortalOpens() {
        // signIn returns the activity that Login started, which must be Portal for this account.
        assertTrue(signIn("member@example.com", "member1234") instanceof Portal);
        assertFalse(UserHelper.with(app).getToken().isEmpty());
        // The stored number must equal the server's record for the same e-mail.
        assertEquals(server.member("member@example.com").get("memberNumber"), UserHelper.with(app).getMemberNumber());
    }

    @Test
    public void visitorMemberOpensMainAndStoredSessionSkipsForm() {
        Login login = start(Login.class);
        type(login, R.id.input_email, "visitor.member@example.com");
        type(login, R.id.input_password, "visitor1234");
        click(login, R.id.btn_login);
        waitFor(() -> login.isFinishing());
        assertEquals(Main.class.getName(), nextStarted(login));

        // With the session stored, a new Login starts Main at once, without any input.
        Login again = start(Login.class);
        assertEquals(Main.class.getName(), nextStarted(again));
    }

    @Test
    public void fieldChecksAndWrongPassword() {
        Login login = start(Login.class);
        click(login, R.id.btn_login);
        assertNotNull(error(login, R.id.input_email));
        type(login, R.id.input_email, "member@example.com");
        click(login, R.id.btn_login);
        assertNotNull(error(login, R.id.input_password));
        type(login, R.id.input_email, "not-an-email");
        type(login, R.id.input_password, "x");
        click(login, R.id.btn_login);
        // A malformed address is rejected before any password check, with this exact message.
        assertEquals("Please input a valid email address", error(login, R.id.input_email).toString());

        type(login, R.id.input_email, "member@example.com");
        type(login, R.id.input_password, "wrong");
        click(login, R.id.btn_login);
        waitFor(() -> dialogText() != null && !dialogText().equals("Please wait"));
        // After a wrong password, Login stays open, starts nothing and shows the server's message.
        assertFalse(login.isFinishing());
        assertNull(nextStarted(login));
        assertEquals("Invalid email or password.", dialogText());
    }
}

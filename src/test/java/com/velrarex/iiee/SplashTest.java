/*
 * Checks the splash screen's start-up work: on a first run it clears the stored token, and it
 * opens Login only after a delay of about two seconds. The looper is advanced in measured steps to
 * place that launch between 1.9 s and 2.1 s, and to see what pausing, resuming or destroying the
 * splash within that time does.
 */
package com.velrarex.iiee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.velrarex.iiee.activity.Login;
import com.velrarex.iiee.activity.Splash;
import com.velrarex.iiee.helper.UserHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends Harness {

    @Test
    public void firstRunClearsSessionThenOpensLoginAfterTwoSeconds() {
        Context context = app;
        // Sets the first-run value to 0 and a stale token before the splash starts.
        UserHelper.with(context).setFirstRun(0);
        UserHelper.with(context).setToken("stale");
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        assertEquals("", UserHelper.with(context).getToken());
        assertTrue(UserHelper.with(context).isFirstRun());

        // After 1.9 s nothing has started; 0.2 s more (2.1 s in all) brings Login and finishes the
        // splash.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A second launch must leave a newly set token untouched.
        UserHelper.with(context).setToken("kept");
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals("kept", UserHelper.with(context).getToken());
        assertFalse(UserHelper.with(context).getToken().isEmpty());
    }

    @Test
    public void leavingWithinTwoSecondsCancelsTheLaunch() {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Pausing and resuming at 1 s still yields exactly one Login launch; the second read being
        // null rules out a duplicate.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        Splash splash = controller.get();
        assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        controller = Robolectric.buildActivity(Splash.class).setup();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Destroyed at 1 s, the splash starts nothing even after 3.1 s.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }
}

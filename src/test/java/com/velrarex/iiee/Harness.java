/*
 * Runs each subclass under Robolectric with Conscrypt off, and gives it helpers to build
 * activities, type, click, read field errors and dialog text, and wait by pumping the main looper.
 * Ion delivers its answers on the main looper, so any check after a network call must go through
 * waitFor or pumpFor. click only runs what is already queued on the looper.
 */
package com.velrarex.iiee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.PicassoProvider;
import com.velrarex.iiee.activity.Login;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import stubserver.StubServer;

/**
 * Shared by the tests: starts the stand-in server once, points the app's four server settings at
 * it, trusts its certificate, and resets the app's singletons and the server's state per test.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class Harness {

    /**
     * The field is static, so one server outlives the test instances that JUnit creates per
     * method; it starts on port 0, which picks a free port that port() reports.
     */
    protected static StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Only the first test starts the server, and every test then resets it.
        if (server == null) server = StubServer.start(0);
        server.reset();
        // Each helper's static INSTANCE field is set to null by reflection, so no instance left
        // from an earlier test is reused; this must happen before the with(app) calls below.
        for (Class<?> c : new Class<?>[]{APIHelper.class, UserHelper.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // All four server settings receive host and port only, with no scheme, for example
        // "localhost:40123".
        String hostPort = "localhost:" + server.port();
        APIHelper.with(app).setMembershipUrl(hostPort);
        APIHelper.with(app).setWebsiteUrl(hostPort);
        APIHelper.with(app).setEventUrl(hostPort);
        APIHelper.with(app).setVisitorUrl(hostPort);
        // Ion's SSL middleware gets the server's client context and the trust managers built from
        // its certificate, so HTTPS calls to localhost complete.
        Ion.getDefault(app).getHttpClient().getSSLSocketMiddleware().setSSLContext(StubServer.clientSslContext());
        Ion.getDefault(app).getHttpClient().getSSLSocketMiddleware().setTrustManagers(trustManagers());
        // Robolectric does not install content providers by itself, so Picasso's provider is
        // registered by hand under the authority Picasso expects.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        UserHelper.with(app).setFirstRun(1);
    }

    private static TrustManager[] trustManagers() throws Exception {
        // localhost.p12 is read from the server's home directory as a PKCS12 store, and
        // default-algorithm trust managers are built from it; the stream closes even when loading
        // fails.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(StubServer.findHome().resolve("localhost.p12"))) {
            keys.load(in, StubServer.KEYSTORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keys);
        return factory.getTrustManagers();
    }

    /** Pumps the main looper until the condition holds (Ion answers arrive on it). */
    protected static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 20 s. Each round runs 10 ms of looper time and sleeps 10 ms so
        // that background threads can deliver, and a condition that already holds returns before
        // any pumping.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Pumps the main looper for the given time, so that answers still on their way arrive. */
    protected static void pumpFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // For example, pumpFor(500) loops for about 500 ms; any value over 20000 fails with the
        // timeout.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static Activity startNext(Activity activity) {
        // The intent is consumed. If nothing was started, next is null and getComponent throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in through the Login screen and returns the screen it opens (Portal, or Main for a Visitor). */
    protected static Activity signIn(String email, String password) {
        Login login = start(Login.class);
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        click(login, R.id.btn_login);
        // Login finishes only after the server answers, which is what ends this wait.
        waitFor(login::isFinishing);
        return startNext(login);
    }

    /** The next activity the given one started, or null. */
    protected static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // This also consumes the intent, so a second call returns what was started later, or null.
        return next == null ? null : next.getComponent().getClassName();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static CharSequence error(Activity activity, int id) {
        // Returns the error shown on the field, or null when it has none.
        return ((TextView) activity.findViewById(id)).getError();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The looper is idled after the click so that handlers it posted run; network answers
        // still need waitFor.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the dialog on screen, or null. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a MaterialDialog that is showing counts. A dialog with no content view gives "",
        // which callers can tell apart from null, meaning no dialog.
        if (!(dialog instanceof MaterialDialog) || !dialog.isShowing()) return null;
        TextView content = ((MaterialDialog) dialog).getContentView();
        return content == null ? "" : content.getText().toString();
    }
}

package org.valrino.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.AppServer;

/**
 * Runs the app under Robolectric against the app server stand-in, started in-process on the port
 * that app_server_url names. Does the host's part that a device would: installs the manifest's
 * Picasso provider.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppServerTest {
    protected AppServer server;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        server = AppServer.start(8080, Paths.get("stubs/seed.txt"));
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "org.valrino.tracker.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The session cache that LoginActivity reads and writes. */
    protected File sessionFile() {
        return new File(app.getCacheDir(), app.getString(R.string.file_sessionInfo));
    }

    /** Lets responses reach the main thread, and frames pass, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        boolean holds = condition.getAsBoolean();
        for (int i = 0; i < 500 && !holds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            holds = condition.getAsBoolean();
        }
        assertTrue("timed out", holds);
    }

    /**
     * Waits for an activity that this one starts, for a result or not, and checks its class. Of
     * several started, the last comes first.
     */
    protected Intent nextStarted(Activity from, Class<? extends Activity> activityClass) throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        assertEquals(activityClass.getName(), started[0].intent.getComponent().getClassName());
        return started[0].intent;
    }

    protected void waitForToast(String text) throws InterruptedException {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int textViewId) {
        return ((TextView) activity.findViewById(textViewId)).getText().toString();
    }

    protected static void type(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    /** Fills in LoginActivity's form and taps Sign in. */
    protected static LoginActivity submitSignIn(String username, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_editText_username, username);
        type(login, R.id.login_editText_password, password);
        login.findViewById(R.id.login_button_signIn).performClick();
        return login;
    }

    /** Signs in through LoginActivity and gives the intent that opens ScanActivity. */
    protected Intent signIn(String username, String password) throws InterruptedException {
        return nextStarted(submitSignIn(username, password), ScanActivity.class);
    }

    /** Types a code on the scan screen, submits it and waits for the person's name, or for a toast. */
    protected static void submitQrCode(ScanActivity scan, String qrCodeId) throws InterruptedException {
        ShadowToast.reset();
        type(scan, R.id.scan_editText_qrCodeId, qrCodeId);
        scan.submitQrCode(null);
        waitUntil(() -> scan.findViewById(R.id.scan_textView_personName).getVisibility() == View.VISIBLE
                || ShadowToast.getTextOfLatestToast() != null);
    }

    /** The background colour of the scan screen's status. */
    protected static int statusColor(ScanActivity scan) {
        return ((ColorDrawable) scan.findViewById(R.id.scan_textView_status).getBackground()).getColor();
    }

    protected ScanActivity scanScreen(String username, String password) throws InterruptedException {
        return Robolectric.buildActivity(ScanActivity.class, signIn(username, password)).setup().get();
    }
}

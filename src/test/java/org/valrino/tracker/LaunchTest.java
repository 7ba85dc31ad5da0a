package org.valrino.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LaunchTest extends AppServerTest {

    @Test
    public void withoutSessionShowsSignInForm_withCachedSessionGoesToScan() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("Tracker", ((Toolbar) login.findViewById(R.id.login_toolbar_logoTitle)).getTitle().toString());
        assertEquals("Username", ((EditText) login.findViewById(R.id.login_editText_username)).getHint().toString());
        assertEquals("Password", ((EditText) login.findViewById(R.id.login_editText_password)).getHint().toString());
        assertEquals(View.GONE, login.findViewById(R.id.login_button_goToPasswordReset).getVisibility());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        Files.write(sessionFile().toPath(), "3\nsession-7\nQ\n".getBytes(StandardCharsets.UTF_8));
        LoginActivity cached = Robolectric.setupActivity(LoginActivity.class);
        Intent scan = nextStarted(cached, ScanActivity.class);
        assertEquals("3", scan.getStringExtra(LoginActivity.EXTRA_userId));
        assertEquals("session-7", scan.getStringExtra(LoginActivity.EXTRA_sessionId));
        assertEquals("Q", scan.getStringExtra(LoginActivity.EXTRA_roleCode));
        // With no form to show, the login screen closes when the scan screen ends
        shadowOf(cached).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertTrue(cached.isFinishing());
    }
}

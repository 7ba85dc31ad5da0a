package org.valrino.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** ScanActivity's language and version menu items. */
public class MenuTest extends AppServerTest {

    private ScanActivity scanScreen() {
        Intent intent = new Intent(app, ScanActivity.class).putExtra(LoginActivity.EXTRA_roleCode, "Q");
        return Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
    }

    @Test
    public void languageTogglesAndRestartsInHindi() throws Exception {
        ScanActivity scan = scanScreen();
        shadowOf(scan).clickMenuItem(R.id.action_setLanguage);
        assertEquals("hi", app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("selectedLanguageCode", null));
        Intent rebirth = nextStarted(scan, ProcessPhoenix.class);
        ArrayList<Intent> restart = rebirth.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(ScanActivity.class.getName(), restart.get(0).getComponent().getClassName());

        // On the next start the app applies the stored language
        App restarted = new App();
        restarted.attachBaseContext(app);
        assertEquals("साइन इन करें", restarted.getString(R.string.action_signIn));
        RuntimeEnvironment.setQualifiers("hi");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("साइन इन करें", ((Button) login.findViewById(R.id.login_button_signIn)).getText().toString());

        shadowOf(scanScreen()).clickMenuItem(R.id.action_setLanguage);
        assertEquals("en", app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("selectedLanguageCode", null));
    }

    @Test
    public void versionDialog() {
        shadowOf(scanScreen()).clickMenuItem(R.id.action_version);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tracker 2.2", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}

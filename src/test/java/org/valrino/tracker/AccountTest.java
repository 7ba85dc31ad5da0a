package org.valrino.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric tests of sign-in, sign-out, an expired session, changing a password and resetting it
 * by OTP, run against the in-process server that AppServerTest starts for each test. Each test
 * types into fields and clicks buttons or calls the handlers directly. It then waits with
 * nextStarted, waitForToast or waitUntil, because responses reach the main thread asynchronously.
 * changePasswordScreen and submitPasswords prepare and fill ChangePasswordActivity as either of
 * its two callers would.
 */
public class AccountTest extends AppServerTest {

    @Test
    public void signIn() throws Exception {
        // A username of one space is trimmed to empty and gets the required-field error; no
        // response is awaited.
        LoginActivity empty = submitSignIn(" ", "x");
        assertEquals("This field is required", ((EditText) empty.findViewById(R.id.login_editText_username)).getError());
        empty = submitSignIn("busguard", "");
        assertEquals("This field is required", ((EditText) empty.findViewById(R.id.login_editText_password)).getError());

        // An existing account of another role is refused, and a wrong password gives a different
        // toast.
        submitSignIn("librarian", "library1234");
        waitForToast("This account may not use this app");
        submitSignIn("busguard", "wrong");
        waitForToast("Incorrect username or password");

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_editText_username, "busguard");
        type(login, R.id.login_editText_password, "bus1234");
        ((SwitchCompat) login.findViewById(R.id.login_switch_keepSignedIn)).setChecked(true);
        login.signIn(null);
        Intent scan = nextStarted(login, ScanActivity.class);
        assertEquals("1", scan.getStringExtra(LoginActivity.EXTRA_userId));
        assertEquals("B", scan.getStringExtra(LoginActivity.EXTRA_roleCode));
        assertTrue(sessionFile().exists());

        // With the session file present, a new LoginActivity skips the form and opens ScanActivity
        // with the same session id.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(scan.getStringExtra(LoginActivity.EXTRA_sessionId),
                nextStarted(again, ScanActivity.class).getStringExtra(LoginActivity.EXTRA_sessionId));
    }

    @Test
    public void signOutFromMenu() throws Exception {
        ScanActivity scan = scanScreen("canteen", "canteen1234");
        shadowOf(scan).clickMenuItem(R.id.action_signOut);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels sign-out, so no activity is started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(scan).getNextStartedActivityForResult());

        // The file is created first so that the positive path's deletion of it can be observed.
        sessionFile().createNewFile();
        shadowOf(scan).clickMenuItem(R.id.action_signOut);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Login opens once the response has deleted the session cache
        waitUntil(() -> !sessionFile().exists());
        // Sign-out reopens login with CLEAR_TOP, and nothing else is started after it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, nextStarted(scan, LoginActivity.class).getFlags());
        assertNull(shadowOf(scan).getNextStartedActivityForResult());

        // The old session is refused afterwards
        type(scan, R.id.scan_editText_qrCodeId, "S1001");
        scan.submitQrCode(null);
        nextStarted(scan, LoginActivity.class);
    }

    @Test
    public void expiredSessionOpensLogin() throws Exception {
        // Created so the test can check that an expired session removes the cache.
        sessionFile().createNewFile();
        Intent intent = new Intent(app, ScanActivity.class)
                .putExtra(ScanActivity.EXTRA_userId, "2")
                .putExtra(ScanActivity.EXTRA_sessionId, "ended")
                .putExtra(LoginActivity.EXTRA_roleCode, "C");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        type(scan, R.id.scan_editText_qrCodeId, "S1001");
        scan.submitQrCode(null);
        Intent login = nextStarted(scan, LoginActivity.class);
        // An expired session clears the whole task, unlike sign-out, which uses CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertFalse(sessionFile().exists());
        // The refused lookup shows no person.
        assertEquals(View.GONE, scan.findViewById(R.id.scan_textView_personName).getVisibility());
    }

    /** ChangePasswordActivity as its caller starts it for a result. */
    private ChangePasswordActivity changePasswordScreen(Intent intent, Class<?> caller) {
        ActivityController<ChangePasswordActivity> controller = Robolectric.buildActivity(ChangePasswordActivity.class, intent);
        // Set on the shadow before setup runs the lifecycle, so getCallingActivity already answers
        // during onCreate.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, caller));
        return controller.setup().get();
    }

    private void submitPasswords(ChangePasswordActivity screen, String oldPassword, String newPassword, String reentered) {
        // Errors are cleared first so that a stale error from the previous submit cannot satisfy
        // the next assertions.
        for (int id : new int[]{R.id.changePassword_editText_oldPassword, R.id.changePassword_editText_newPassword, R.id.changePassword_editText_reenterNewPassword})
            ((EditText) screen.findViewById(id)).setError(null);
        type(screen, R.id.changePassword_editText_oldPassword, oldPassword);
        type(screen, R.id.changePassword_editText_newPassword, newPassword);
        type(screen, R.id.changePassword_editText_reenterNewPassword, reentered);
        screen.findViewById(R.id.changePassword_button_submit).performClick();
    }

    @Test
    public void changePasswordFromMenu() throws Exception {
        ScanActivity scan = scanScreen("gateguard", "gate1234");
        shadowOf(scan).clickMenuItem(R.id.action_changePassword);
        ChangePasswordActivity screen = changePasswordScreen(nextStarted(scan, ChangePasswordActivity.class), ScanActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.changePassword_editText_oldPassword).getVisibility());

        // Three checks fail at once: the old password is empty, "abc" is shorter than 4
        // characters, and the re-entry differs.
        submitPasswords(screen, "", "abc", "abd");
        assertEquals("This field is required", ((EditText) screen.findViewById(R.id.changePassword_editText_oldPassword)).getError());
        assertEquals("The password must have at least 4 characters", ((EditText) screen.findViewById(R.id.changePassword_editText_newPassword)).getError());
        assertEquals("The passwords do not match", ((EditText) screen.findViewById(R.id.changePassword_editText_reenterNewPassword)).getError());

        // The server path is tried with a wrong old password, then with an unchanged one, then
        // with a valid change. The "+" checks that the value survives encoding.
        submitPasswords(screen, "wrong", "gate+5678", "gate+5678");
        waitForToast("The old password is incorrect");
        submitPasswords(screen, "gate1234", "gate1234", "gate1234");
        waitForToast("The new password must differ from the old one");
        submitPasswords(screen, "gate1234", "gate+5678", "gate+5678");
        waitForToast("Password changed");
        assertTrue(screen.isFinishing());

        // The new password signs in, and the account keeps role Q.
        assertEquals("Q", signIn("gateguard", "gate+5678").getStringExtra(LoginActivity.EXTRA_roleCode));
    }

    @Test
    public void passwordResetByOtp() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.goToPasswordReset(null);
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, nextStarted(login, PasswordResetActivity.class)).setup().get();
        // Pressing the button with an empty address only sets the field error.
        reset.findViewById(R.id.passwordReset_button_sendOtp).performClick();
        assertEquals("This field is required", ((EditText) reset.findViewById(R.id.passwordReset_editText_emailAddress)).getError());
        type(reset, R.id.passwordReset_editText_emailAddress, "nobody@valrino.example");
        reset.sendPasswordResetOtp(null);
        // An unknown address and an inactive account each end in their own toast before a valid
        // address opens the OTP screen.
        waitForToast("No account has this e-mail address");
        type(reset, R.id.passwordReset_editText_emailAddress, "retired@valrino.example");
        reset.sendPasswordResetOtp(null);
        waitForToast("This account is not active");
        type(reset, R.id.passwordReset_editText_emailAddress, "canteen@valrino.example");
        reset.sendPasswordResetOtp(null);
        Intent otpIntent = nextStarted(reset, OtpSubmissionActivity.class);
        // The extra carries the plain address, not the encoded one.
        assertEquals("canteen@valrino.example", otpIntent.getStringExtra("org.valrino.tracker.emailAddress"));

        OtpSubmissionActivity otp = Robolectric.buildActivity(OtpSubmissionActivity.class, otpIntent).setup().get();
        TextView advice = otp.findViewById(R.id.otpSubmission_textView_advise);
        // The advice shows the masked address and a count of two resends left.
        assertEquals("An OTP has been sent to c***@valrino.example. You can resend it 2 more times.", advice.getText().toString());
        otp.submitPasswordResetOtp(null);
        assertEquals("This field is required", ((EditText) otp.findViewById(R.id.otpSubmission_editText_verificationOtp)).getError());
        type(otp, R.id.otpSubmission_editText_verificationOtp, "wrong");
        otp.submitPasswordResetOtp(null);
        waitForToast("Incorrect OTP");

        View resend = otp.findViewById(R.id.otpSubmission_button_resendOtp);
        // Each resend lowers the count by one. After the second, the resend button is hidden and
        // the count reads 0.
        resend.performClick();
        waitUntil(() -> advice.getText().toString().endsWith("resend it 1 more times."));
        resend.performClick();
        waitUntil(() -> resend.getVisibility() == View.GONE);
        assertTrue(advice.getText().toString().endsWith("resend it 0 more times."));

        // server.otps holds the OTP last sent to the address, so the correct code is typed here.
        type(otp, R.id.otpSubmission_editText_verificationOtp, server.otps.get("canteen@valrino.example"));
        otp.findViewById(R.id.otpSubmission_button_submitOtp).performClick();
        ChangePasswordActivity change = changePasswordScreen(nextStarted(otp, ChangePasswordActivity.class), OtpSubmissionActivity.class);
        // Coming from the OTP screen, the old-password field is hidden, so "" is passed for it.
        assertEquals(View.GONE, change.findViewById(R.id.changePassword_editText_oldPassword).getVisibility());
        submitPasswords(change, "", "fresh1234", "fresh1234");
        waitForToast("Password changed");
        // A change reached by reset opens ScanActivity and finishes the screen, and the new
        // password then signs in.
        assertNotNull(nextStarted(change, ScanActivity.class));
        assertTrue(change.isFinishing());
        assertEquals("C", signIn("canteen", "fresh1234").getStringExtra(LoginActivity.EXTRA_roleCode));

        // Cancelling the OTP screen returns to login with CLEAR_TOP.
        otp.findViewById(R.id.otpSubmission_button_cancel).performClick();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, nextStarted(otp, LoginActivity.class).getFlags());
    }
}

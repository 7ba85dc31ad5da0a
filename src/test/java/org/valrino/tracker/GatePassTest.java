/*
 * Robolectric tests of the role Q scan screen. They cover a camera scan, a table of pass states
 * with their status text, colour and approve button, plain approval, and approval with warning,
 * including a captured document photo. Native graphics mode gives bitmaps real pixels and real
 * JPEG encoding, which the photo comparison relies on. status reduces the screen to three strings
 * that the cases compare, and warningScreen and approveWithWarning drive
 * GateEntryExitWarningActivity and feed its result back to the scan screen.
 */
package org.valrino.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Role Q: gate passes scanned, typed, approved and approved with warning. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatePassTest extends AppServerTest {
    /**
     * The status background is compared with these three colours; any other colour reads "?".
     */
    private static final int GREEN = Color.parseColor("#339933"), YELLOW = Color.parseColor("#ffcc00"), RED = Color.RED;

    /** The status shown, its colour and the approve button's text, or "" when it is hidden. */
    private static String[] status(ScanActivity scan) {
        Button approve = scan.findViewById(R.id.scan_button_approve);
        int color = statusColor(scan);
        // Returns the status text, the colour name and the approve label, or "" when the button is
        // not visible.
        return new String[]{text(scan, R.id.scan_textView_status),
                color == GREEN ? "GREEN" : color == YELLOW ? "YELLOW" : color == RED ? "RED" : "?",
                approve.getVisibility() == View.VISIBLE ? approve.getText().toString() : ""};
    }

    @Test
    public void cameraScan() throws Exception {
        ScanActivity scan = scanScreen("gateguard", "gate1234");
        scan.findViewById(R.id.scan_button_scan).performClick();
        // The scan button starts the barcode capture activity with the SCAN action.
        Intent scanner = nextStarted(scan, com.journeyapps.barcodescanner.CaptureActivity.class);
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());

        // receiveResult plays the scanner returning the code "S3001" in SCAN_RESULT.
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "S3001"));
        waitUntil(() -> scan.findViewById(R.id.scan_textView_status).getVisibility() == View.VISIBLE);
        assertEquals("Departure Green", text(scan, R.id.scan_textView_personName));

        // A new scan hides the previous status at once, and a cancelled capture gives a toast.
        scan.scanQrCode(null);
        assertEquals(View.GONE, scan.findViewById(R.id.scan_textView_status).getVisibility());
        shadowOf(scan).receiveResult(nextStarted(scan, com.journeyapps.barcodescanner.CaptureActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gatePassRules() throws Exception {
        ScanActivity scan = scanScreen("gateguard", "gate1234");
        // Each row holds a code, a regex for the status text, a colour and an approve label.
        // Patterns such as "2 h 5\d min" allow minutes 50 to 59, so a little clock drift between
        // setup and check still matches.
        String[][] cases = {
                {"S3001", "DEPARTURE", "GREEN", "Approve"},
                {"S3002", "Late for departure by 1 h.*", "YELLOW", "Approve with warning"},
                {"S3003", "2 days before departure", "RED", ""},
                {"S3004", "2 h 5\\d min.* before departure", "RED", ""},
                {"S3005", "Gate pass expired", "RED", ""},
                {"S3006", "Departure already done", "RED", ""},
                {"S3007", "ARRIVAL", "GREEN", "Approve"},
                {"S3008", "Arrival overdue by 1 days", "YELLOW", "Approve with warning"},
                {"S3009", "Arrival overdue by 2 h.*", "YELLOW", "Approve with warning"},
                {"S3010", "Early for arrival by 2 h 5\\d min.*", "YELLOW", "Approve with warning"},
                {"S3011", "Arrival before departure time", "RED", ""},
                {"S3012", "Arrival already done", "RED", ""},
        };
        for (String[] c : cases) {
            submitQrCode(scan, c[0]);
            String[] shown = status(scan);
            // The failure message includes the code and the text shown.
            assertTrue(c[0] + ": " + shown[0], shown[0].matches(c[1]));
            assertArrayEquals(c[0], new String[]{c[2], c[3]}, new String[]{shown[1], shown[2]});
        }

        submitQrCode(scan, "S3002");
        // (?s) lets "." cross the line breaks of the details block.
        assertTrue(text(scan, R.id.scan_textView_personDetails).matches(
                "(?s)Valrino Institute of Technology\nRegistration no. REG-3002\nComputer Science\nB.Tech.\nYear 1\n\nNight out gate pass: \\d\\d-\\d\\d-\\d{4}\nLate departure: 21:00"));
        submitQrCode(scan, "S3008");
        assertTrue(text(scan, R.id.scan_textView_personDetails).matches(
                "(?s).*\n\nSpecial leave: \\d\\d-\\d\\d-\\d{4} to \\d\\d-\\d\\d-\\d{4}\nLate arrival: 20:00"));
        submitQrCode(scan, "S3007");
        assertTrue(text(scan, R.id.scan_textView_personDetails).matches(
                "(?s).*\nDeparture allowed: \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));

        // A code for someone who is not a student gives a toast instead of a status.
        submitQrCode(scan, "E2001");
        assertEquals("Not a student", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void greenApproval() throws Exception {
        ScanActivity scan = scanScreen("gateguard", "gate1234");
        submitQrCode(scan, "S3001");
        // After approval, both the status and the name are hidden.
        scan.findViewById(R.id.scan_button_approve).performClick();
        waitForToast("Approved");
        assertEquals(View.GONE, scan.findViewById(R.id.scan_textView_status).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.scan_textView_personName).getVisibility());

        // Departed: the same pass now shows the arrival
        submitQrCode(scan, "S3001");
        // After departure, the same pass is judged as an arrival.
        assertTrue(status(scan)[0].startsWith("Early for arrival"));

        submitQrCode(scan, "S3007");
        // Calling the handler directly approves the same way as the button.
        scan.approveGateEntryOrExit(null);
        waitForToast("Approved");
        submitQrCode(scan, "S3007");
        assertEquals("Arrival already done", status(scan)[0]);
    }

    private GateEntryExitWarningActivity warningScreen(ScanActivity scan, String qrCodeId, boolean isDeparture) throws InterruptedException {
        submitQrCode(scan, qrCodeId);
        scan.findViewById(R.id.scan_button_approve).performClick();
        Intent intent = nextStarted(scan, GateEntryExitWarningActivity.class);
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(isDeparture, intent.getBooleanExtra(ScanActivity.EXTRA_isDeparture, !isDeparture));
        assertNotNull(intent.getStringExtra(ScanActivity.EXTRA_sessionId));
        GateEntryExitWarningActivity warning = Robolectric.buildActivity(GateEntryExitWarningActivity.class, intent).setup().get();
        // The document photo button is shown only for arrivals.
        assertEquals(isDeparture ? View.GONE : View.VISIBLE,
                warning.findViewById(R.id.gateEntryExitWarning_imageButton_violationDocumentPicture).getVisibility());
        return warning;
    }

    private void approveWithWarning(ScanActivity scan, GateEntryExitWarningActivity warning) throws InterruptedException {
        warning.findViewById(R.id.gateEntryExitWarning_button_submit).performClick();
        // The warning screen finishes itself with RESULT_OK. Robolectric does not deliver that
        // result, so it is fed to the scan screen by hand below.
        waitUntil(warning::isFinishing);
        assertEquals("Approved", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(warning).getResultCode());
        shadowOf(scan).receiveResult(warning.getIntent(), Activity.RESULT_OK, null);
        assertEquals(View.GONE, scan.findViewById(R.id.scan_textView_status).getVisibility());
    }

    @Test
    public void yellowApprovalWithWarning() throws Exception {
        ScanActivity scan = scanScreen("gateguard", "gate1234");
        GateEntryExitWarningActivity departure = warningScreen(scan, "S3002", true);
        departure.approveGateEntryOrExitWithWarning(null);
        assertEquals("Comments are required", ShadowToast.getTextOfLatestToast());
        type(departure, R.id.gateEntryExitWarning_editText_comments, "Late: bus & rain");
        approveWithWarning(scan, departure);
        // The comment reaches the server unchanged, including the "&".
        assertEquals("Late: bus & rain", server.gatePasses.get("2").violationComments);

        GateEntryExitWarningActivity arrival = warningScreen(scan, "S3010", false);
        arrival.approveGateEntryOrExitWithWarning(null);
        // An arrival warning needs comments or a photo, while a departure needs comments.
        assertEquals("Comments or a document photo are required", ShadowToast.getTextOfLatestToast());

        // The device's part: a camera app, and the user granting the permission
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers an activity for IMAGE_CAPTURE so that the photo intent resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        ImageButton picture = arrival.findViewById(R.id.gateEntryExitWarning_imageButton_violationDocumentPicture);
        picture.performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(arrival).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer is delivered by hand with request code 1.
        arrival.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent capture = shadowOf(arrival).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo URI uses the app's provider authority, and its last segment names the file in
        // the cache directory.
        assertEquals("org.valrino.tracker.provider", output.getAuthority());
        File photoFile = new File(app.getCacheDir(), output.getLastPathSegment());
        // A 32×24 gradient gives the JPEG varied content to encode.
        Bitmap photo = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 24; y++)
                photo.setPixel(x, y, Color.rgb(x * 8, y * 10, (x * y) % 256));
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(arrival).receiveResult(capture, Activity.RESULT_OK, null);
        // A width of 32 shows that the button displays the captured photo at its full size.
        assertEquals(32, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        approveWithWarning(scan, arrival);
        // The server gets the JPEG the app made of the photo, byte for byte
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Decoding the file and re-encoding it at quality 100 reproduces the bytes the server is
        // expected to have received.
        BitmapFactory.decodeFile(photoFile.getPath()).compress(Bitmap.CompressFormat.JPEG, 100, sent);
        assertArrayEquals(sent.toByteArray(), server.gatePasses.get("10").violationDocumentPicture);
        // When only a photo is given, the comments arrive as an empty string.
        assertEquals("", server.gatePasses.get("10").violationComments);
    }
}

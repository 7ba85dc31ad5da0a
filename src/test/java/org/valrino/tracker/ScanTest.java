package org.valrino.tracker;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Native graphics, so that the photos' pixels can be read. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest extends AppServerTest {

    /** The shown picture's pixel at a point given in fractions of its size. */
    private static int pixel(ImageView imageView, float x, float y) {
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight()));
    }

    /** Submits a code and checks that the person's details are shown with the status. */
    private void submit(ScanActivity scan, String qrCodeId) throws InterruptedException {
        submitQrCode(scan, qrCodeId);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan_textView_status).getVisibility());
    }

    private void submitExpectingToast(ScanActivity scan, String qrCodeId, String toast) throws InterruptedException {
        submitQrCode(scan, qrCodeId);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, scan.findViewById(R.id.scan_textView_personName).getVisibility());
    }

    @Test
    public void typedQrCode() throws Exception {
        ScanActivity scan = scanScreen("canteen", "canteen1234");
        scan.findViewById(R.id.scan_button_submit).performClick();
        assertEquals("This field is required", ((EditText) scan.findViewById(R.id.scan_editText_qrCodeId)).getError());

        submit(scan, "S1001");
        assertEquals("Asha Patel", text(scan, R.id.scan_textView_personName));
        assertEquals("Valrino Institute of Technology\nRegistration no. REG-1001\nComputer Science\nB.Tech.\nYear 2 A",
                text(scan, R.id.scan_textView_personDetails));
        assertEquals("PAID", text(scan, R.id.scan_textView_status));

        submit(scan, "E2001");
        assertEquals("Dr. Anil Mehta", text(scan, R.id.scan_textView_personName));
        assertEquals("Valrino Institute of Technology\nEmployee ID EMP-17", text(scan, R.id.scan_textView_personDetails));

        submitExpectingToast(scan, "UNKNOWN", "Invalid QR code");
        submitExpectingToast(scan, "S1005", "This person belongs to another institute");
        submitExpectingToast(scan, "S1006", "Student not found");
    }

    @Test
    public void paymentStatusesAndBusRoute() throws Exception {
        ScanActivity bus = scanScreen("busguard", "bus1234");
        String[][] cases = {{"S1001", "PAID", "#339933", "#5c6bc0"}, {"S1002", "UNKNOWN", "#6666ff", "#757575"}, {"S1003", "NOT PAID", "#ffcc00", "#757575"}};
        for (String[] c : cases) {
            submit(bus, c[0]);
            assertEquals(c[1], text(bus, R.id.scan_textView_status));
            assertEquals(Color.parseColor(c[2]), statusColor(bus));
            // The photo, or the default picture, cut round with a border in the status colour
            ImageView photo = bus.findViewById(R.id.scan_imageView_photo);
            waitUntil(() -> pixel(photo, 0.5f, 0.01f) == Color.parseColor(c[2]));
            assertEquals(Color.parseColor(c[3]), pixel(photo, 0.5f, 0.5f));
            assertEquals(Color.TRANSPARENT, pixel(photo, 0.02f, 0.02f));
        }
        submitExpectingToast(bus, "S1004", "No bus route assigned");

        ScanActivity canteen = scanScreen("canteen", "canteen1234");
        submit(canteen, "S1003");
        assertEquals("DENIED", text(canteen, R.id.scan_textView_status));
        assertEquals(Color.RED, statusColor(canteen));
    }
}

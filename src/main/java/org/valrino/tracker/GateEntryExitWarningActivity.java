/*
 * Records a gate departure or arrival approved with a violation, for the gate pass application
 * passed in by the caller. The isDeparture extra, defaulting to true, decides the form: departures
 * need comments and hide the picture button, while arrivals accept comments or a photo of a
 * document. A photo passes through the camera permission check, then a camera app writing into a
 * temp file, then onActivityResult decoding that file into bitmapCapturedImage. Submitting
 * validates, POSTs the flags, comments and an optional Base64 JPEG, and returns RESULT_OK once the
 * server reports no error; backing out returns RESULT_CANCELED.
 */
package org.valrino.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GateEntryExitWarningActivity extends AppCompatActivity implements OnHttpResponseReceived {
    /**
     * Shared by the permission request and by the camera launch, so onRequestPermissionsResult and
     * onActivityResult both match on this one value.
     */
    private final static int
            REQUEST_CODE_CAMERA_PERMISSION = 1;

    private Context appContext;
    private Activity thisActivity;

    /**
     * Theme and color ids are resolved once in onCreate, after GenericUtils.setTheme, so they
     * follow whatever theme is current at that point; the toolbar and hints use the primary one.
     */
    private Resources.Theme currentTheme;
    private int colorPrimaryResourceId;
    private int colorPrimaryDarkResourceId;
    private int colorAccentResourceId;
    private int colorControlNormalResourceId;
    private int colorBackgroundFloatingResourceId;

    private Toolbar toolbar_logoTitle;

    private EditText editText_comments;

    private ImageButton imageButton_violationDocumentPicture;

    private Button button_submit;

    private String userId;
    private String sessionId;
    /**
     * Identifiers from the caller's extras, sent with the approval request after URI encoding.
     */
    private String studentGatePassApplicationId;
    private Boolean isDeparture;
    /**
     * Path of the temp file the camera app writes to; set before the camera is launched and read
     * back in onActivityResult.
     */
    private String imageFilePath;
    /**
     * Null until a photo is captured; once set, it satisfies the arrival check and adds the image
     * to the request. A later capture replaces it.
     */
    private Bitmap bitmapCapturedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.appContext = getApplicationContext();
        this.thisActivity = this;

        // Get color resource IDs from theme's attributes
        GenericUtils.setTheme(this);
        currentTheme = getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);

        setContentView(R.layout.activity_gate_entry_exit_warning);

        // Get GUI element references
        toolbar_logoTitle = findViewById(R.id.gateEntryExitWarning_toolbar_logoTitle);
        editText_comments = findViewById(R.id.gateEntryExitWarning_editText_comments);
        imageButton_violationDocumentPicture = findViewById(R.id.gateEntryExitWarning_imageButton_violationDocumentPicture);
        button_submit = findViewById(R.id.gateEntryExitWarning_button_submit);

        // Get user / departure flag passed in over previous activity
        Intent intent = this.getIntent();
        this.userId = intent.getStringExtra("org.valrino.tracker.studentId");
        this.sessionId = intent.getStringExtra("org.valrino.tracker.sessionId");
        this.studentGatePassApplicationId = intent.getStringExtra("org.valrino.tracker.studentGatePassApplicationId");
        // A missing flag is treated as a departure.
        this.isDeparture = intent.getBooleanExtra("org.valrino.tracker.isDeparture", true);

        // Set custom theme / logo / title
        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.jlu_app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.app_title));

        // Replace Action bar title with app logo, if applicable
        GenericUtils.setActionbarLogo(this, this.getClass().getSimpleName(), toolbar_logoTitle);

        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set GUI element backgrounds
        editText_comments.setBackgroundResource(GenericUtils.getEditTextDrawable());
        button_submit.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        imageButton_violationDocumentPicture.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());

        // Set GUI element visibilities
        if (this.isDeparture) {
            imageButton_violationDocumentPicture.setVisibility(View.GONE);
        } else {
            imageButton_violationDocumentPicture.setVisibility(View.VISIBLE);
        }

        // Set GUI element hints
        editText_comments.setHint(
                GenericUtils.getColoredString(
                        this, appContext.getString(R.string.hint_comments), colorPrimaryResourceId
                )
        );

        // Set GUI element texts
        button_submit.setText(appContext.getString(R.string.action_submit));

        // Starts with no picture, so an arrival needs comments until a capture succeeds.
        this.bitmapCapturedImage = null;
    }

    @Override
    public void onBackPressed() {
        // Leaving without submitting reports RESULT_CANCELED, letting the caller tell it apart
        // from an approval.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow is handled exactly like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(this.getClass().getSimpleName(), "Came to onActivityResult");
        Log.d(this.getClass().getSimpleName(), "requestCode=" + requestCode + ", resultCode=" + resultCode);

        // A result for this code comes from the camera app started in
        // launchArrivalViolationDocumentPictureCapture, which was told to write the image into
        // imageFilePath rather than return it in data.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            Log.d(this.getClass().getSimpleName(), "onActivityResult: Here");
            Log.d(this.getClass().getSimpleName(), "onActivityResult: requestCode=" + requestCode + ", RESULT_OK=" + RESULT_OK);

            if (resultCode == RESULT_OK) {
                Log.d(this.getClass().getSimpleName(), "onActivityResult: Creating bitmap image");
                // The file is decoded twice: once into the bitmap kept for upload, once for the
                // button preview, which CENTER_INSIDE shows whole, scaled down if needed.
                bitmapCapturedImage = BitmapFactory.decodeFile(imageFilePath);
                imageButton_violationDocumentPicture.setImageBitmap(BitmapFactory.decodeFile(imageFilePath));
                imageButton_violationDocumentPicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            else {
                // A cancelled capture leaves any earlier bitmap in place.
                Toast.makeText(this, appContext.getString(R.string.toast_photo_capture_cancelled), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onHttpResponseReceived(String requestType, String responseString) {
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + responseString);

        // A missing httpErrorResponseCode means success.
        JsonHandler jsonHandler = new JsonHandler(responseString);

        String httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        String httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");

        switch (requestType) {
            case "ApproveEntryOrExit":
                // On a failure the screen stays open so the user can retry.
                if (httpErrorResponseCode == null) {
                    Toast.makeText(appContext, appContext.getString(R.string.toast_approved), Toast.LENGTH_LONG).show();

                    // Return submitted result to the calling activity by passing Activity.RESULT_OK
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }

                break;

            default:
                break;
        }

        // Runs after every response, whatever the request type and including success, when the
        // code is null.
        GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The permission is read back from the system rather than from grantResults, then the
        // capture goes on with the same request code.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                // Permissions were granted; continue with capturing picture
                launchArrivalViolationDocumentPictureCapture(requestCode);
            }
            else {
                // Permissions were not granted, show toast message
                Toast.makeText(this, appContext.getString(R.string.toast_photo_capture_cancelled), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the permission is checked first, then the
     * camera opens.
     */
    public void initiateArrivalViolationDocumentPictureCapture(View view) {
        handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION);
    }

    /**
     * If CAMERA is not held, capture resumes in onRequestPermissionsResult once the user answers;
     * otherwise the camera opens straight away.
     */
    private void handleCameraPermissionStatus(int requestCode) {
        // Handle permission for CAMERA
        if (ActivityCompat.checkSelfPermission(thisActivity,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(getClass().getSimpleName(), "No CAMERA");

            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.CAMERA);

            // Request permission
            ActivityCompat.requestPermissions(
                    thisActivity,
                    permissions.toArray(new String[0]),
                    requestCode);
        } else {
            launchArrivalViolationDocumentPictureCapture(requestCode);
        }
    }

    private void launchArrivalViolationDocumentPictureCapture(int requestCode) {
        // Nothing happens if no installed app can handle ACTION_IMAGE_CAPTURE.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;

            try {
                // A new, uniquely named .jpg in the app cache directory is made for each attempt;
                // if creation throws, the exception is logged and photoFile stays null, so no
                // camera is launched.
                photoFile = File.createTempFile(appContext.getString(R.string.file_image_prefix), ".jpg", this.getCacheDir());
                imageFilePath = photoFile.getPath();
                Log.d(getClass().getSimpleName(), "Image cache file=" + imageFilePath);
            } catch (Exception ex) {
                // Error occurred while creating the File
                Log.d(getClass().getSimpleName(), ex.getMessage());
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app gets a content URI from FileProvider instead of a file path; the
                // authority is the package name plus ".provider" and has to match a provider the
                // app declares.
                Uri photoURI = FileProvider.getUriForFile(this,
                        appContext.getPackageName() + ".provider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the work is in
     * sendHttpRequestApproveGateEntryOrExitWithWarning.
     */
    public void approveGateEntryOrExitWithWarning(View view) {
        sendHttpRequestApproveGateEntryOrExitWithWarning();
    }

    private void sendHttpRequestApproveGateEntryOrExitWithWarning() {
        // Comments are trimmed, so whitespace alone counts as empty.
        String comments = editText_comments.getText().toString().trim();

        // Departures need comments; arrivals need comments or a captured picture, so an arrival
        // with only a photo passes. Either failure shows a toast and sends nothing.
        if (this.isDeparture) {
            if (comments.equals("")) {
                Toast.makeText(this, appContext.getString(R.string.toast_violation_comments_mandatory), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (comments.equals("") && this.bitmapCapturedImage == null) {
                Toast.makeText(this, appContext.getString(R.string.toast_violation_comments_or_picture_mandatory), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Send request to approve the entry or exit with a violation
        HashMap<String, String> parameterHashMap = new HashMap<String, String>();
        parameterHashMap.put("userId", Uri.encode(userId));
        parameterHashMap.put("sessionId", Uri.encode(sessionId));
        parameterHashMap.put("studentGatePassApplicationId", Uri.encode(studentGatePassApplicationId));
        // The departure flag is sent as "Y" or "N" and the violation flag is always "Y", as every
        // request from here records a violation.
        parameterHashMap.put("departureFlag", Uri.encode(this.isDeparture ? "Y" : "N"));
        parameterHashMap.put("violationFlag", Uri.encode("Y"));
        parameterHashMap.put("comments", Uri.encode(comments));

        // The bitmap is re-encoded as JPEG at quality 100, then Base64 with DEFAULT flags, which
        // breaks lines every 76 characters; Uri.encode then escapes those line breaks and the +, /
        // and = characters.
        if (this.bitmapCapturedImage != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            this.bitmapCapturedImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteImage = byteArrayOutputStream.toByteArray();

            String base64EncodedImage = Base64.encodeToString(byteImage, Base64.DEFAULT);
            parameterHashMap.put("arrivalViolationDocumentPictureImage", Uri.encode(base64EncodedImage));
        }

        String appUrl = appContext.getString(R.string.app_server_url);

        HttpApi httpApi = new HttpApi(HttpApi.POST, appUrl, "ap_jsws_gate_entry_exit_approve", parameterHashMap);

        // The tag must match the "ApproveEntryOrExit" case in onHttpResponseReceived.
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "ApproveEntryOrExit");
        sendHttpRequestTask.execute(httpApi);
    }
}

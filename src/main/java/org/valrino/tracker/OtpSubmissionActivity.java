/*
 * Collects the one-time code mailed for a password reset and sends it to the server. The email
 * address and its masked form come in as intent extras. Submit and resend each post a request
 * through SendHttpRequestTask under their own tag. The tag decides which branch of
 * onHttpResponseReceived runs. A successful submit opens ChangePasswordActivity with the studentId
 * from the response. A successful resend rewrites the advice text and hides the resend button once
 * the server reports a count of "2". Back, Up and Cancel all go to LoginActivity.
 */
package org.valrino.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

/**
 * An activity screen that lets the user enter a verification OTP.
 */
public class OtpSubmissionActivity extends AppCompatActivity implements OnHttpResponseReceived {

    /**
     * Holds the same string as LoginActivity.EXTRA_userId, so both constants address the same
     * extra.
     */
    public final static String EXTRA_studentId = "org.valrino.tracker.studentId";

    // Codes of activities to start for results
    private final static int REQUEST_CODE_CHANGE_PASSWORD = 1;
    /**
     * Request codes for the two activities this screen starts for a result.
     */
    private final static int REQUEST_CODE_LOGIN_ACTIVITY = 2;

    // Application context
    private Context appContext;

    // Current activity instance
    private Activity thisActivity;

    // Theme related
    private Resources.Theme currentTheme;
    /**
     * Resolved from the theme in onCreate; the primary colour is used for the toolbar background
     * and the OTP hint.
     */
    private int colorPrimaryResourceId, colorPrimaryDarkResourceId;
    private int colorBackgroundFloatingResourceId, colorAccentResourceId;
    private int colorControlNormalResourceId;

    // UI references
    private Toolbar toolbar_logoTitle;
    private ImageView imageView_logo;
    private TextView textView_advise;
    private EditText editText_verificationOtp;
    private Button button_submitOtp;
    private Button button_resendOtp;
    private Button button_cancel;

    // Data passed from previous activity
    private String emailAddress;
    /**
     * emailAddress is what both requests send to the server; the masked form is only shown in the
     * advice text.
     */
    private String maskedEmailAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        thisActivity = this;

        // Render OTP submission screen
        GenericUtils.setTheme(this);
        // The theme has to be applied before its colours are read and before setContentView
        // inflates the views.
        currentTheme = getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
        setContentView(R.layout.activity_otp_submission);

        // Set up the OTP submission form.
        toolbar_logoTitle = findViewById(R.id.otpSubmission_toolbar_logoTitle);
        imageView_logo = findViewById(R.id.otpSubmission_imageView_logo);
        textView_advise = findViewById(R.id.otpSubmission_textView_advise);
        editText_verificationOtp = findViewById(R.id.otpSubmission_editText_verificationOtp);
        button_submitOtp = findViewById(R.id.otpSubmission_button_submitOtp);
        button_resendOtp = findViewById(R.id.otpSubmission_button_resendOtp);
        button_cancel = findViewById(R.id.otpSubmission_button_cancel);

        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.jlu_app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.app_title));
        GenericUtils.setActionbarLogo(this, getClass().getSimpleName(), toolbar_logoTitle);
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            // Up is shown here and goes to onBackPressed through onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Extract arguments passed in from previous activity
        Intent intent = getIntent();
        // Extras are read with literal keys; an absent extra leaves the field null, and that null
        // is later passed to Uri.encode for both requests.
        emailAddress = intent.getStringExtra("org.valrino.tracker.emailAddress");
        maskedEmailAddress = intent.getStringExtra("org.valrino.tracker.maskedEmailAddress");

        // Setup advise TextView
        textView_advise.setText(String.format(
                appContext.getString(R.string.generic_password_reset_otp_email),
                maskedEmailAddress,
                "2"
        ));

        // Setup remaining UI components
        editText_verificationOtp.setBackgroundResource(GenericUtils.getEditTextDrawable());
        button_submitOtp.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        button_resendOtp.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        button_cancel.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());

        // The hint is coloured with the theme's primary colour, like the fields on the login
        // screen.
        editText_verificationOtp.setHint(GenericUtils.getColoredString(this, appContext.getString(R.string.hint_otp), colorPrimaryResourceId));
        button_submitOtp.setText(appContext.getString(R.string.action_submit));
        button_resendOtp.setText(appContext.getString(R.string.action_resendOtp));
        button_cancel.setText(appContext.getString(R.string.action_cancel));
        setupUserActionListeners();
    }

    // Handler for the "Back" event
    @Override
    public void onBackPressed() {
        // Take the user back to the login screen
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP with a LoginActivity already in the task removes this screen and anything
        // above the login screen. The login screen then starts afresh, so its onCreate repeats the
        // cache check and may jump to ScanActivity if a session is saved.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_LOGIN_ACTIVITY);
    }

    // Handler for the "Home (Up)" button on the action bar
    //   which is an extension of the "Back" event
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow arrives as android.R.id.home and is treated like Back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Handle HTTP responses (redirect to activities for "happy path" scenarios)
    // Toast messages are also displayed appropriately based on the response
    @Override
    public void onHttpResponseReceived(String httpRequestType, String httpResponse) {
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + httpRequestType);
        // Unlike the login screen, the whole response body is written to the log here.
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + httpResponse);
        JsonHandler jsonHandler = new JsonHandler(httpResponse);
        String httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        String httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");
        switch (httpRequestType) {
            case "SubmitPasswordResetOtp":
                // OTP submitted successfully, so go to change password activity
                if (httpErrorResponseCode == null) {
                    // The server's studentId is passed on under EXTRA_studentId so the change
                    // password screen knows which account to update.
                    String studentId = jsonHandler.getKeyValue("studentId");
                    Log.d(getClass().getSimpleName(), "Account unlocked if needed, starting change password activity");
                    Toast.makeText(
                            getApplicationContext(),
                            appContext.getString(R.string.toast_set_new_password),
                            Toast.LENGTH_LONG
                    ).show();
                    Intent intent = new Intent(this, ChangePasswordActivity.class);
                    intent.putExtra(EXTRA_studentId, studentId);
                    startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
                }
                else if (Integer.parseInt(httpErrorResponseCode) == 401) {
                    // Error codes are tested in the order 401, 410, 409. Any other code, or a
                    // success-less response with an unlisted code, falls to the server's own
                    // message. Each test parses the code again, and a non-numeric code throws
                    // NumberFormatException at the first parse.
                    Log.d(getClass().getSimpleName(), "Wrong OTP");
                    Toast.makeText(
                            appContext,
                            appContext.getString(R.string.toast_incorrect_otp),
                            Toast.LENGTH_LONG
                    ).show();
                }
                else if (Integer.parseInt(httpErrorResponseCode) == 410) {
                    Log.d(getClass().getSimpleName(), "Unknown User ID");
                    Toast.makeText(
                            appContext,
                            appContext.getString(R.string.toast_account_unknown),
                            Toast.LENGTH_LONG
                    ).show();
                }
                else if (Integer.parseInt(httpErrorResponseCode) == 409) {
                    Log.d(getClass().getSimpleName(), "Unactivated account");
                    Toast.makeText(
                            appContext,
                            appContext.getString(R.string.toast_account_inactive),
                            Toast.LENGTH_LONG
                    ).show();
                }
                else {
                    Log.d(getClass().getSimpleName(), "Generic error");
                    Toast.makeText(
                            appContext,
                            httpErrorResponseMessage,
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;

            case "ResendPasswordResetOtp":
                // OTP resent successfully
                if (httpErrorResponseCode == null) {
                    Log.d(getClass().getSimpleName(), "OTP resent");
                    // This local shadows the field of the same name, so the field keeps the value
                    // from the intent while the text uses the server's value.
                    String maskedEmailAddress = jsonHandler.getKeyValue("maskedEmailAddress");
                    String otpResendCount = jsonHandler.getKeyValue("otpResendCount");
                    Toast.makeText(
                            appContext,
                            appContext.getString(R.string.toast_otp_resent),
                            Toast.LENGTH_LONG
                    ).show();
                    // The second format argument starts as "2" in onCreate. A resend count of "1"
                    // shows "1", and any other count shows "0". So with counts 1 then 2 the text
                    // shows 2, 1, 0 in turn.
                    textView_advise.setText(String.format(
                            appContext.getString(R.string.generic_password_reset_otp_email),
                            maskedEmailAddress,
                            otpResendCount.equals("1") ? "1" : "0"
                    ));
                    // otpResendCount must be present in a successful resend response, since equals
                    // is called on it here and above. At "2" the resend button is removed from the
                    // layout.
                    if (otpResendCount.equals("2"))
                        button_resendOtp.setVisibility(View.GONE);
                }
                else if (Integer.parseInt(httpErrorResponseCode) == 410) {
                    Log.d(getClass().getSimpleName(), "Unknown User ID");
                    Toast.makeText(
                            appContext,
                            appContext.getString(R.string.toast_account_unknown),
                            Toast.LENGTH_LONG
                    ).show();
                }
                else if (Integer.parseInt(httpErrorResponseCode) == 409) {
                    Log.d(getClass().getSimpleName(), "Unactivated account");
                    Toast.makeText(
                            appContext,
                            appContext.getString(R.string.toast_account_inactive),
                            Toast.LENGTH_LONG
                    ).show();
                }
                else {
                    Log.d(getClass().getSimpleName(), "Generic error");
                    Toast.makeText(
                            appContext,
                            httpErrorResponseMessage,
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
        }
    }

    // Handler for Submit button
    public void submitPasswordResetOtp(View v) {
        // Get user input, perform validations and abort if validations fail
        String verificationOtp = editText_verificationOtp.getText().toString().trim();
        if (verificationOtp.equals("")) {
            editText_verificationOtp.setError(appContext.getString(R.string.validation_empty));
            return;
        }

        // Form HTTP API arguments, form HTTP request to be sent to server and send it
        HashMap<String, String> requestParameters = new HashMap<>();
        // The address comes from the intent, not from anything the user types on this screen.
        requestParameters.put("emailAddress", Uri.encode(emailAddress));
        requestParameters.put("verificationOtp", Uri.encode(verificationOtp));
        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpRequest = new HttpApi(
                HttpApi.POST,
                appServerUrl,
                "ap_cedmaplms_student_password_reset_otp_submit",
                requestParameters
        );
        // The "SubmitPasswordResetOtp" tag routes the reply to the first case of
        // onHttpResponseReceived.
        new SendHttpRequestTask(this, "SubmitPasswordResetOtp").execute(httpRequest);
    }

    // Handler for Resend OTP button
    public void resendPasswordResetOtp(View v) {
        // Form HTTP API arguments, form HTTP request to be sent to server and send it
        HashMap<String, String> requestParameters = new HashMap<>();
        requestParameters.put("emailAddress", Uri.encode(emailAddress));
        // Same address as the submit call, with a resend flag of "Y" added.
        requestParameters.put("resend", Uri.encode("Y"));
        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpRequest = new HttpApi(
                HttpApi.POST,
                appServerUrl,
                "ap_cedmaplms_student_password_reset_otp_send",
                requestParameters
        );
        // The "ResendPasswordResetOtp" tag routes the reply to the second case of
        // onHttpResponseReceived.
        new SendHttpRequestTask(this, "ResendPasswordResetOtp").execute(httpRequest);
    }

    // Handler for Cancel button
    public void cancelOtpSubmission(View v) {
        // Cancel behaves exactly like Back and Up, returning to LoginActivity with CLEAR_TOP.
        onBackPressed();
    }

    private void setupUserActionListeners() {
    }
}

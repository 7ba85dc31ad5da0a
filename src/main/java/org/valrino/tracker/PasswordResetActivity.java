/*
 * Collects an e-mail address, posts it as a SendPasswordResetOtp request through
 * SendHttpRequestTask, and reacts to the answer in onHttpResponseReceived on the main thread. The
 * trimmed address is stored in a field when the button is pressed. The response handler runs
 * later, and on success it passes that address, with the masked address from the response, to
 * OtpSubmissionActivity. Error codes 410 and 409 each get their own toast, and any other error
 * shows the server's message.
 */
package org.valrino.tracker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

/**
 * An activity screen that sends a password reset OTP to the user's e-mail address, then lets
 * OtpSubmissionActivity take it.
 */
public class PasswordResetActivity extends AppCompatActivity implements OnHttpResponseReceived {

    // Codes of activities to start for results
    private final static int REQUEST_CODE_OTP_SUBMISSION_ACTIVITY = 1;

    // Application context
    private Context appContext;

    // UI references
    private EditText editText_emailAddress;

    // The address the OTP was asked for, handed on to OtpSubmissionActivity
    private String emailAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        // Render password reset screen
        GenericUtils.setTheme(this);
        // Resolved after setTheme, so the colour comes from the theme just applied. It is used for
        // both the toolbar background and the hint colour.
        int colorPrimaryResourceId = GenericUtils.getColorResourceId(getTheme(), R.attr.colorPrimary);
        setContentView(R.layout.activity_password_reset);

        Toolbar toolbar_logoTitle = findViewById(R.id.passwordReset_toolbar_logoTitle);
        editText_emailAddress = findViewById(R.id.passwordReset_editText_emailAddress);
        Button button_sendOtp = findViewById(R.id.passwordReset_button_sendOtp);

        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.jlu_app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.app_title));
        GenericUtils.setActionbarLogo(this, getClass().getSimpleName(), toolbar_logoTitle);
        // Once the toolbar is the action bar, getSupportActionBar returns it. The up arrow enabled
        // below arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        editText_emailAddress.setBackgroundResource(GenericUtils.getEditTextDrawable());
        button_sendOtp.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        editText_emailAddress.setHint(GenericUtils.getColoredString(this, appContext.getString(R.string.hint_emailAddress), colorPrimaryResourceId));
        button_sendOtp.setText(appContext.getString(R.string.action_sendOtp));
    }

    // Handler for the "Home (Up)" button on the action bar, which goes back to the login screen
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHttpResponseReceived(String httpRequestType, String httpResponse) {
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + httpRequestType);
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + httpResponse);
        // Both error keys are read before the switch. SendHttpRequestTask puts them only into
        // non-2xx or failed-connection answers, so a 2xx body without them leaves
        // httpErrorResponseCode null, which the first branch takes as success.
        JsonHandler jsonHandler = new JsonHandler(httpResponse);
        String httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        String httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");
        // Only the SendPasswordResetOtp tag is handled; a response with any other tag falls
        // through and nothing happens.
        switch (httpRequestType) {
            case "SendPasswordResetOtp":
                // OTP sent, so let the user submit it
                if (httpErrorResponseCode == null) {
                    Intent intent = new Intent(this, OtpSubmissionActivity.class);
                    // This is the plain trimmed address from the field, not the Uri-encoded form
                    // that was sent.
                    intent.putExtra("org.valrino.tracker.emailAddress", emailAddress);
                    intent.putExtra("org.valrino.tracker.maskedEmailAddress", jsonHandler.getKeyValue("maskedEmailAddress"));
                    startActivityForResult(intent, REQUEST_CODE_OTP_SUBMISSION_ACTIVITY);
                }
                else if (Integer.parseInt(httpErrorResponseCode) == 410) {
                    Log.d(getClass().getSimpleName(), "Unknown e-mail address");
                    Toast.makeText(appContext, appContext.getString(R.string.toast_account_unknown), Toast.LENGTH_LONG).show();
                }
                else if (Integer.parseInt(httpErrorResponseCode) == 409) {
                    Log.d(getClass().getSimpleName(), "Unactivated account");
                    Toast.makeText(appContext, appContext.getString(R.string.toast_account_inactive), Toast.LENGTH_LONG).show();
                }
                else {
                    Log.d(getClass().getSimpleName(), "Generic error");
                    Toast.makeText(appContext, httpErrorResponseMessage, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    // Handler for Send OTP button
    public void sendPasswordResetOtp(View v) {
        // Trimming makes an input of only spaces count as empty. The value stays in the field so
        // the response handler can pass it on.
        emailAddress = editText_emailAddress.getText().toString().trim();
        // An empty address sets an error on the field and returns without sending any request.
        if (emailAddress.equals("")) {
            editText_emailAddress.setError(appContext.getString(R.string.validation_empty));
            return;
        }

        HashMap<String, String> requestParameters = new HashMap<>();
        // Encoded here because SendHttpRequestTask joins parameters as given. For example, "a+b@x"
        // is sent as "a%2Bb%40x".
        requestParameters.put("emailAddress", Uri.encode(emailAddress));
        HttpApi httpRequest = new HttpApi(
                HttpApi.POST,
                appContext.getString(R.string.app_server_url),
                "ap_cedmaplms_student_password_reset_otp_send",
                requestParameters
        );
        // The tag given here must match the case label in onHttpResponseReceived, or the answer is
        // ignored.
        new SendHttpRequestTask(this, "SendPasswordResetOtp").execute(httpRequest);
    }
}

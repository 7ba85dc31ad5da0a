/*
 * Lets a user set a new password in one of two modes, fixed in onCreate by which activity launched
 * this one. Opened from ScanActivity, the change is user-requested and needs the old password and
 * session id. Opened from anywhere else, it follows a reset and the old-password field is hidden.
 * Focus listeners flag length and mismatch errors as fields lose focus,
 * sendHttpRequestChangePassword repeats the checks and POSTs only when no field shows an error,
 * and onHttpResponseReceived reports the outcome. isChangeAfterReset, shared by all these steps,
 * decides what is sent and where the user goes next.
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

public class ChangePasswordActivity extends AppCompatActivity implements OnHttpResponseReceived {
    /**
     * Request code passed when ScanActivity is started after a change that followed a reset.
     */
    private final static int
            REQUEST_CODE_SCAN_ACTIVITY = 1;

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

    private EditText editText_oldPassword;
    private EditText editText_newPassword;
    private EditText editText_reenterNewPassword;

    private Button button_submit;

    /**
     * Both come from intent extras; sessionId is read, and later sent, only in the user-requested
     * mode, so it stays null after a reset.
     */
    private String userId;
    private String sessionId;

    /**
     * True when the screen was not opened from ScanActivity; it hides the old-password field,
     * skips its validation, drops sessionId and oldPassword from the request, and sends the user
     * to ScanActivity instead of back to the caller.
     */
    private Boolean isChangeAfterReset;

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

        setContentView(R.layout.activity_change_password);

        // Get GUI element references
        toolbar_logoTitle = findViewById(R.id.changePassword_toolbar_logoTitle);
        editText_oldPassword = findViewById(R.id.changePassword_editText_oldPassword);
        editText_newPassword = findViewById(R.id.changePassword_editText_newPassword);
        editText_reenterNewPassword = findViewById(R.id.changePassword_editText_reenterNewPassword);
        button_submit = findViewById(R.id.changePassword_button_submit);

        // Assume change is requested by user
        this.isChangeAfterReset = false;

        Intent intent = getIntent();

        // The mode is chosen by the caller's short class name, which carries a leading dot for
        // activities inside this app's package, so only ScanActivity matches; both modes read the
        // user id from the same extra.
        if (getCallingActivity().getShortClassName().equals(".ScanActivity")) {
            userId = intent.getStringExtra("org.valrino.tracker.studentId");
            sessionId = intent.getStringExtra("org.valrino.tracker.sessionId");
        }
        else {
            userId = intent.getStringExtra("org.valrino.tracker.studentId");
            editText_oldPassword.setVisibility(View.GONE);
            this.isChangeAfterReset = true;
        }

        // Set custom theme / logo / title
        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.jlu_app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.app_title));

        // Replace Action bar title with app logo, if applicable
        GenericUtils.setActionbarLogo(this, this.getClass().getSimpleName(), toolbar_logoTitle);

        // The toolbar is set up before being installed as the action bar; the up arrow enabled
        // here reaches onBackPressed through onOptionsItemSelected.
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set GUI element backgrounds
        editText_oldPassword.setBackgroundResource(GenericUtils.getEditTextDrawable());
        editText_newPassword.setBackgroundResource(GenericUtils.getEditTextDrawable());
        editText_reenterNewPassword.setBackgroundResource(GenericUtils.getEditTextDrawable());
        button_submit.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());

        // Set GUI element hints
        editText_oldPassword.setHint(
                GenericUtils.getColoredString(
                        this, appContext.getString(R.string.hint_oldPassword), colorPrimaryResourceId
                )
        );
        editText_newPassword.setHint(
                GenericUtils.getColoredString(
                        this, appContext.getString(R.string.hint_newPassword), colorPrimaryResourceId
                )
        );
        editText_reenterNewPassword.setHint(
                GenericUtils.getColoredString(
                        this, appContext.getString(R.string.hint_reenterNewPassword), colorPrimaryResourceId
                )
        );

        // Set GUI element texts
        button_submit.setText(appContext.getString(R.string.action_submit));

        setupUserActionListeners();
    }

    @Override
    public void onBackPressed() {
        // A user-requested change returns RESULT_OK to the caller. After a reset there is no
        // caller to return to, so ScanActivity is opened with CLEAR_TOP, which drops any
        // activities stacked above an existing ScanActivity, and this screen closes.
        if (!this.isChangeAfterReset) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivityForResult(intent, REQUEST_CODE_SCAN_ACTIVITY);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow arrives as android.R.id.home and is handled exactly like the back key, so
        // both modes navigate the same way.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates when the user leaves a field rather than on each keystroke;
     * sendHttpRequestChangePassword builds on the errors these listeners leave behind.
     */
    private void setupUserActionListeners() {
        // Add listener to new password text field, to validate it when the field loses focus
        editText_newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Clear and set errors, if required
                    editText_newPassword.setError(null);

                    // Text is trimmed before checking, so "  ab  " counts as 2 characters and
                    // fails the minimum of 4, while "abcd" passes.
                    String newPassword = editText_newPassword.getText().toString().trim();

                    if (newPassword.isEmpty() || newPassword.length() < 4) {
                        editText_newPassword.setError(appContext.getString(R.string.validation_password));
                    }

                    // Leaving the new-password field also rechecks the confirmation, so editing
                    // the first field after typing the second still flags a mismatch; an empty
                    // confirmation against an empty new password counts as a match here.
                    editText_reenterNewPassword.setError(null);

                    String reenterNewPassword = editText_reenterNewPassword.getText().toString().trim();

                    if (!reenterNewPassword.equals(newPassword)) {
                        editText_reenterNewPassword.setError(appContext.getString(R.string.validation_password_mismatch));
                    }
                }
            }
        });

        // Add listener to reenter new password text field, to check if it matches the new password
        editText_reenterNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Clear and set errors, if required
                    editText_reenterNewPassword.setError(null);

                    String newPassword = editText_newPassword.getText().toString().trim();

                    String reenterNewPassword = editText_reenterNewPassword.getText().toString().trim();

                    // Only a mismatch is flagged here; an empty confirmation is caught at submit
                    // time.
                    if (!reenterNewPassword.equals(newPassword)) {
                        editText_reenterNewPassword.setError(appContext.getString(R.string.validation_password_mismatch));
                    }
                }
            }
        });
    }

    @Override
    public void onHttpResponseReceived(String requestType, String responseString) {
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + responseString);

        // The response is read as JSON; a missing httpErrorResponseCode means success, and
        // otherwise its value is parsed as an integer to pick the failure message.
        JsonHandler jsonHandler = new JsonHandler(responseString);
        String httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        String httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");

        switch (requestType) {
            case "ChangePassword":
                // On success the user-requested path finishes without setResult, so the caller
                // gets the platform default RESULT_CANCELED, unlike the back key, which sends
                // RESULT_OK.
                if (httpErrorResponseCode == null) {
                    Toast.makeText(appContext, appContext.getString(R.string.toast_password_changed), Toast.LENGTH_LONG).show();

                    if (!isChangeAfterReset) {
                        Log.d(this.getClass().getSimpleName(), "Password changed, returning to home activity");
                        finish();
                    } else {
                        Intent intent = new Intent(this, ScanActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivityForResult(intent, REQUEST_CODE_SCAN_ACTIVITY);
                        finish();
                    }
                } else if (Integer.parseInt(httpErrorResponseCode) == 412) {
                    Log.d(this.getClass().getSimpleName(), "Old password incorrect");

                    Toast.makeText(appContext, appContext.getString(R.string.toast_old_password_incorrect), Toast.LENGTH_LONG).show();
                } else if (Integer.parseInt(httpErrorResponseCode) == 409) {
                    Log.d(this.getClass().getSimpleName(), "Old and new passwords are the same");

                    Toast.makeText(appContext, appContext.getString(R.string.toast_passwords_not_different), Toast.LENGTH_LONG).show();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Takes a View so it can serve as a click handler. Each field is checked only while it shows
     * no error, so an error left by a focus listener is kept rather than replaced, and the request
     * is sent only if no checked field ends up with an error.
     */
    public void sendHttpRequestChangePassword(View view) {
        // Stays empty after a reset, where the old-password field is hidden and not read.
        String oldPassword = "";

        if (!this.isChangeAfterReset) {
            oldPassword = editText_oldPassword.getText().toString().trim();
        }

        String newPassword = editText_newPassword.getText().toString().trim();
        String reenterNewPassword = editText_reenterNewPassword.getText().toString().trim();

        // Check for errors
        if (!this.isChangeAfterReset &&
                editText_oldPassword.getError() == null &&
                oldPassword.isEmpty()) {
            editText_oldPassword.setError(appContext.getString(R.string.validation_empty));
        }

        if (editText_newPassword.getError() == null &&
                (newPassword.isEmpty() || newPassword.length() < 4)) {
            editText_newPassword.setError(appContext.getString(R.string.validation_password));
        }

        // Empty is checked before mismatch, so a blank confirmation gets the empty message even
        // when the new password is also blank.
        if (editText_reenterNewPassword.getError() == null) {
            if (reenterNewPassword.isEmpty()) {
                editText_reenterNewPassword.setError(appContext.getString(R.string.validation_empty));
            }
            else if (!reenterNewPassword.equals(newPassword)) {
                editText_reenterNewPassword.setError(appContext.getString(R.string.validation_password_mismatch));
            }
        }

        // After a reset the hidden old-password field is ignored; its error is never set in that
        // mode.
        if ((this.isChangeAfterReset || editText_oldPassword.getError() == null) &&
                editText_newPassword.getError() == null &&
                editText_reenterNewPassword.getError() == null) {
            // Send request to change the user's password
            HashMap<String, String> parameterHashMap = new HashMap<String, String>();
            // Every value is URI-encoded before it goes into the map, and the passwords are read
            // and trimmed again from the fields rather than reused from above.
            parameterHashMap.put("userId", Uri.encode(this.userId));

            if (!this.isChangeAfterReset) {
                parameterHashMap.put("sessionId", Uri.encode(this.sessionId));
                parameterHashMap.put("oldPassword", Uri.encode(editText_oldPassword.getText().toString().trim()));
            }

            parameterHashMap.put("newPassword", Uri.encode(editText_newPassword.getText().toString().trim()));

            String appUrl = appContext.getString(R.string.app_server_url);

            HttpApi httpApi = new HttpApi(HttpApi.POST, appUrl, "ap_jsws_password_change", parameterHashMap);

            // The tag is what onHttpResponseReceived switches on, so the two "ChangePassword"
            // strings must stay equal.
            SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "ChangePassword");
            sendHttpRequestTask.execute(httpApi);
        }
    }

}

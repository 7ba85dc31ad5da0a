/*
 * Decides at launch whether to skip the sign-in form. If a three-line session file (userId,
 * sessionId, roleCode) exists in the app cache directory, it goes straight to ScanActivity. If
 * not, it themes and builds the form. Tapping sign in validates the two fields and posts them
 * through SendHttpRequestTask under the tag "SignInWithPassword"; the response handler switches on
 * that same tag. On success with an accepted role, the handler may write the same three-line file
 * and then starts ScanActivity with the three extras. A null toolbar field marks the
 * cached-session path for onActivityResult.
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends AppCompatActivity implements OnHttpResponseReceived {

    /**
     * Keys for the extras handed to ScanActivity. The userId key holds the same string as
     * OtpSubmissionActivity.EXTRA_studentId, so either constant reads the same extra.
     */
    public final static String EXTRA_userId = "org.valrino.tracker.studentId";
    public final static String EXTRA_sessionId = "org.valrino.tracker.sessionId";
    public final static String EXTRA_roleCode = "org.valrino.tracker.roleCode";

    // Codes of activities to start for results
    private final static int REQUEST_CODE_PASSWORD_RESET_ACTIVITY = 1;
    /**
     * Only this code is checked in onActivityResult; the password reset result is not examined
     * here.
     */
    private final static int REQUEST_CODE_SCAN_ACTIVITY = 2;

    // Application context
    private Context appContext;

    // Current activity instance
    private Activity thisActivity;

    // Theme related
    private Resources.Theme currentTheme;
    /**
     * Resolved from the current theme in onCreate once the theme is applied; the primary colour
     * feeds the toolbar background and the coloured hint and switch texts.
     */
    private int colorPrimaryResourceId, colorPrimaryDarkResourceId;
    private int colorBackgroundFloatingResourceId, colorAccentResourceId;
    private int colorControlNormalResourceId;

    // UI references.
    private Toolbar toolbar_logoTitle;
    private ImageView imageView_logo;
    private EditText editText_username;
    private EditText editText_password;
    private SwitchCompat switch_keepSignedIn;
    private Button button_signIn;
    private Button button_goToPasswordReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        thisActivity = this;

        // Try to read session information from cache
        try (FileInputStream fis = new FileInputStream(new File(getCacheDir(), getString(R.string.file_sessionInfo)))) {
            // A missing cache file makes the FileInputStream constructor above throw
            // FileNotFoundException, an IOException, so control jumps to the catch and the form is
            // built instead.
            Log.d(getClass().getSimpleName(), "Reading session data from cache...");
            InputStreamReader isr = new InputStreamReader(fis);
            try (BufferedReader bufferedReader = new BufferedReader(isr)) {
                // The read order must match the write order in onHttpResponseReceived. A file with
                // fewer lines gives null for the missing ones, and those nulls are still put into
                // the intent.
                String userId = bufferedReader.readLine();
                String sessionId = bufferedReader.readLine();
                String roleCode = bufferedReader.readLine();
                Log.d(getClass().getSimpleName(), "userId=" + userId);
                // Only whether a session id was present gets logged, never its value.
                Log.d(getClass().getSimpleName(), "sessionId=" + (sessionId != null ? "<hidden>" : null));
                Log.d(getClass().getSimpleName(), "roleCode=" + roleCode);
                Log.d(getClass().getSimpleName(), "Session data read successfully from cache...");

                // Start scan activity
                Intent intent = new Intent(this, ScanActivity.class);
                intent.putExtra(EXTRA_userId, userId);
                intent.putExtra(EXTRA_sessionId, sessionId);
                intent.putExtra(EXTRA_roleCode, roleCode);
                // With CLEAR_TOP, if a ScanActivity is already in the task, the activities above
                // it are removed instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_SCAN_ACTIVITY);
                // Returning here leaves the theme unset, no layout inflated and every view field
                // null. No request is sent on this path, so the response handler never touches
                // them, and onActivityResult closes this screen when ScanActivity ends.
                return;
            }
        }
        catch (IOException exception) {
            // Any read failure, including a missing file, is only logged and the method goes on to
            // show the login form.
            Log.d(getClass().getSimpleName(), exception.getMessage());
        }

        // Render login screen since no cached session could be used
        GenericUtils.setTheme(this);
        // The theme must be applied before getTheme resolves colour attributes and before
        // setContentView inflates the layout; otherwise the views would use the manifest theme.
        currentTheme = getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
        // Every findViewById below depends on this layout being inflated first.
        setContentView(R.layout.activity_login);

        // Set up the login form.
        toolbar_logoTitle = findViewById(R.id.login_toolbar_logoTitle);
        imageView_logo = findViewById(R.id.login_imageView_logo);
        editText_username = findViewById(R.id.login_editText_username);
        editText_password = findViewById(R.id.login_editText_password);
        switch_keepSignedIn = findViewById(R.id.login_switch_keepSignedIn);
        button_signIn = findViewById(R.id.login_button_signIn);
        button_goToPasswordReset = findViewById(R.id.login_button_goToPasswordReset);

        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.jlu_app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.app_title));
        GenericUtils.setActionbarLogo(this, getClass().getSimpleName(), toolbar_logoTitle);
        // The toolbar is configured before it becomes the support action bar. Up is hidden here,
        // but onOptionsItemSelected still routes the home item to onBackPressed.
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        editText_username.setHint(GenericUtils.getColoredString(this, appContext.getString(R.string.hint_username), colorPrimaryResourceId));
        editText_password.setHint(GenericUtils.getColoredString(this, appContext.getString(R.string.hint_password), colorPrimaryResourceId));
        switch_keepSignedIn.setText(GenericUtils.getColoredString(this, appContext.getString(R.string.switch_keepSignedIn), colorPrimaryResourceId));
        button_signIn.setText(appContext.getString(R.string.action_signIn));
        button_goToPasswordReset.setText(appContext.getString(R.string.action_goToPasswordReset));
        editText_username.setBackgroundResource(GenericUtils.getEditTextDrawable());
        editText_password.setBackgroundResource(GenericUtils.getEditTextDrawable());
        button_signIn.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        button_goToPasswordReset.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());

        button_goToPasswordReset.setVisibility(View.GONE);
        setupTextChangeListeners();
    }

    // Handler for the "Back" event
    @Override
    public void onBackPressed() {
        // Send cancel event to caller
        setResult(RESULT_CANCELED, new Intent());

        // Close this activity
        finish();
    }

    // A cached session skipped the login form, so there is nothing to show once ScanActivity ends
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // toolbar_logoTitle is only null when onCreate returned early on the cached-session path.
        // After a normal sign-in the form exists, so this activity stays open when ScanActivity
        // returns.
        if (requestCode == REQUEST_CODE_SCAN_ACTIVITY && toolbar_logoTitle == null) {
            finish();
        }
    }

    // Handler for the "Home (Up)" button on the action bar
    //   which is an extension of the "Back" event
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up item; other items go to the default handling.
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
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response received");
        // A response is treated as success when no httpErrorResponseCode key value comes back,
        // that is when getKeyValue returns null.
        JsonHandler jsonHandler = new JsonHandler(httpResponse);
        String httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        String httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");
        String userId, sessionId, roleCode;
        // Only the "SignInWithPassword" tag is handled; a response with any other tag is logged
        // and ignored.
        switch (httpRequestType) {
            case "SignInWithPassword":
                // User credentials were validated successfully, so check the role and start scan activity
                if (httpErrorResponseCode == null) {
                    userId = jsonHandler.getKeyValue("userId");
                    sessionId = jsonHandler.getKeyValue("sessionId");
                    String firstName = jsonHandler.getKeyValue("firstName");
                    String lastName = jsonHandler.getKeyValue("lastName");
                    roleCode = jsonHandler.getKeyValue("roleCode");
                    String assignedInstituteIds = jsonHandler.getKeyValue("assignedInstituteIds");
                    String enforcePasswordReset = jsonHandler.getKeyValue("enforcePasswordReset");
                    // Only roles B, C and Q may continue. equals is called on roleCode, so a
                    // success response must carry a roleCode value.
                    if (roleCode.equals("B")
                            || roleCode.equals("C")
                            || roleCode.equals("Q")) {
                        // Cache session if required
                        if (switch_keepSignedIn.isChecked()) {
                            try {
                                Log.d(getClass().getSimpleName(), "Saving session data in cache...");
                                // Same cache file name that onCreate reads, so a saved session is
                                // found on the next launch.
                                File sessionCacheFile = new File(getCacheDir(), getString(R.string.file_sessionInfo));
                                Log.d(getClass().getSimpleName(), "Session cache file=" + sessionCacheFile.getPath());
                                // FileOutputStream truncates any earlier session file. Closing the
                                // writer at the end of this block flushes the three lines to disk.
                                try (
                                        FileOutputStream fos = new FileOutputStream(sessionCacheFile);
                                        OutputStreamWriter osw = new OutputStreamWriter(fos);
                                        BufferedWriter bufferedWriter = new BufferedWriter(osw)
                                ) {
                                    // Written as userId, sessionId, roleCode, one per line,
                                    // matching the three readLine calls in onCreate.
                                    bufferedWriter.write(userId);
                                    bufferedWriter.newLine();
                                    bufferedWriter.write(sessionId);
                                    bufferedWriter.newLine();
                                    bufferedWriter.write(roleCode);
                                    bufferedWriter.newLine();
                                }
                                Log.d(getClass().getSimpleName(), "Session data saved successfully in cache");
                            } catch (IOException exception) {
                                // A failed cache write is only logged; ScanActivity is still
                                // started below.
                                Log.d(getClass().getSimpleName(), exception.getMessage());
                            }
                        }

                        // Start scan activity
                        Intent intent = new Intent(this, ScanActivity.class);
                        intent.putExtra(EXTRA_userId, userId);
                        intent.putExtra(EXTRA_sessionId, sessionId);
                        intent.putExtra(EXTRA_roleCode, roleCode);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, REQUEST_CODE_SCAN_ACTIVITY);
                    }
                    else { // Username and password valid, but incorrect role provided
                        Log.d(getClass().getSimpleName(), "Incorrect role");
                        Toast.makeText(
                                appContext,
                                appContext.getString(R.string.toast_incorrect_role),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else if (Integer.parseInt(httpErrorResponseCode) == 401) {
                    // Reached when the error code parses to 401. parseInt on the line above throws
                    // NumberFormatException if the code is not a number.
                    Log.d(getClass().getSimpleName(), "Incorrect credentials");
                    Toast.makeText(
                            appContext,
                            appContext.getString(R.string.toast_login_failure),
                            Toast.LENGTH_LONG
                    ).show();
                }
                else {
                    // Any other error code shows the server's message text as is.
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

    // Handler for Sign In button
    public void signIn(View v) {
        // The View parameter lets this serve as a click handler; the view itself is not used.
        sendHttpRequestSignInWithPassword();
    }

    // Send an HTTP request to verify credentials and login
    private void sendHttpRequestSignInWithPassword() {
        // Get user input, perform validations and abort if validations fail
        String username = editText_username.getText().toString().trim();
        // Input is trimmed before the empty check, so a username of only spaces counts as empty
        // and "  ann " is sent as "ann". The password is trimmed the same way.
        if (username.equals("")) {
            editText_username.setError(appContext.getString(R.string.validation_empty));
            return;
        }

        String password = editText_password.getText().toString().trim();
        if (password.equals("")) {
            editText_password.setError(appContext.getString(R.string.validation_empty));
            return;
        }

        // Form HTTP API arguments, form HTTP request to be sent to server and send it
        HashMap<String, String> requestParameters = new HashMap<>();
        // Uri.encode percent-escapes reserved characters, e.g. "a b&c" becomes "a%20b%26c", before
        // the values go into the request map.
        requestParameters.put("username", Uri.encode(username));
        requestParameters.put("password", Uri.encode(password));
        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpRequest = new HttpApi(
                HttpApi.POST,
                appServerUrl,
                "ap_jsws_sign_in",
                requestParameters
        );
        // The tag given here is the one onHttpResponseReceived switches on.
        new SendHttpRequestTask(this, "SignInWithPassword").execute(httpRequest);
    }

    // Handler for Forgot Password button
    public void goToPasswordReset(View v) {
        // Started for a result under REQUEST_CODE_PASSWORD_RESET_ACTIVITY, which onActivityResult
        // does not act on.
        startActivityForResult(
                new Intent(thisActivity, PasswordResetActivity.class),
                REQUEST_CODE_PASSWORD_RESET_ACTIVITY
        );
    }

    private void setupTextChangeListeners() {
    }
}

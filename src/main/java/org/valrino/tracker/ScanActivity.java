/*
 * Runs a gate scanning screen. A code is either read with the ZXing scanner or typed into the text
 * field, then posted to the server, and the JSON reply fills a name, a details block, a coloured
 * status bar and a bordered photo. roleCode from the launching intent picks the request: "Q" uses
 * the gate-pass endpoint, and any other value uses the general endpoint, with roleCode sent as
 * facilityCode. Each request is handed to SendHttpRequestTask with a tag, and
 * onHttpResponseReceived switches on that tag. A gate-pass reply stores gatePassStatus,
 * isDeparture and studentGatePassApplicationId, which the approve button later reads to either
 * approve at once or open the warning screen first.
 */
package org.valrino.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Implements OnHttpResponseReceived and passes itself to each SendHttpRequestTask, so replies come
 * back into this activity together with the tag the request was sent with.
 */
public class ScanActivity extends AppCompatActivity implements OnHttpResponseReceived {
    /**
     * The user and session keys are read from the launching intent and written again onto the
     * intents for ChangePasswordActivity and GateEntryExitWarningActivity. Those screens must read
     * them with these same constants.
     */
    public static final String EXTRA_userId = "org.valrino.tracker.studentId";
    public static final String EXTRA_sessionId = "org.valrino.tracker.sessionId";
    public static final String EXTRA_studentGatePassApplicationId = "org.valrino.tracker.studentGatePassApplicationId";
    public static final String EXTRA_isDeparture = "org.valrino.tracker.isDeparture";

    /**
     * Only GREEN lets approval go straight to the server. YELLOW shows an approve-with-warning
     * button that routes through GateEntryExitWarningActivity. RED leaves the approve button
     * hidden.
     */
    private static final int GATE_PASS_STATUS_GREEN = 1;
    private static final int GATE_PASS_STATUS_YELLOW = 2;
    private static final int GATE_PASS_STATUS_RED = 3;

    /**
     * onActivityResult tells the warning screen's result apart by this code. Any other request
     * code goes to the scanner branch, where IntentIntegrator decides whether the result is a
     * scan.
     */
    private static final int REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY = 1;
    private static final int REQUEST_CODE_GATE_ENTRY_EXIT_WARNING_ACTIVITY = 2;

    /**
     * The application context supplies every string and toast here, so text comes from the
     * application's resources rather than the activity's.
     */
    private Context appContext;
    /**
     * Holds this activity for the calls that build intents and read SharedPreferences inside
     * onOptionsItemSelected.
     */
    private Activity thisActivity;
    /**
     * Written by each successful SubmitGatePassQrCodeId reply and read by approveGateEntryOrExit.
     * It keeps the last value, which is 0 (matching no status) before the first reply.
     */
    private int gatePassStatus;
    /**
     * A Boolean that stays null until a gate-pass reply sets it. sendHttpRequestApproveEntryOrExit
     * unboxes it, so approval has to follow a successful gate-pass reply, which is the only place
     * the approve button is made visible.
     */
    private Boolean isDeparture;

    /**
     * Read after GenericUtils.setTheme in onCreate, so the colour attributes below resolve against
     * whatever theme that call left in place.
     */
    private Resources.Theme currentTheme;

    /**
     * These hold colour resource ids, not colour values. They are looked up once in onCreate and
     * turned into colours with getResources().getColor each time they are used.
     */
    private int colorPrimaryResourceId;
    private int colorPrimaryDarkResourceId;
    private int colorBackgroundFloatingResourceId;
    private int colorAccentResourceId;
    private int colorControlNormalResourceId;

    private Toolbar toolbar_logoTitle;
    private TextView textView_personName;
    private TextView textView_personDetails;
    private TextView textView_status;
    private Button button_approve;
    private Button button_scan;
    private EditText editText_qrCodeId;
    private Button button_submit;
    private ImageView imageView_photo;
    /**
     * userId and sessionId come from the launching intent and are sent, URI-encoded, with every
     * request. A null value reaches Uri.encode unchanged.
     */
    private String userId;
    private String sessionId;
    /**
     * Set only from a gate-pass reply and sent back in the approval request, so it ties the
     * approval to the code that was last scanned.
     */
    private String studentGatePassApplicationId;

    /**
     * Compared with "Q" on every submit or scan to choose the endpoint. Because it is dereferenced
     * there, the launching intent must supply it.
     */
    private String roleCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the theme is set before it is read and before setContentView
        // inflates the layout, and findViewById only works after setContentView.
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        thisActivity = this;

        GenericUtils.setTheme(this);

        // Get active theme and color attributes
        currentTheme = getTheme();
        // Each call turns a theme attribute into a colour resource id. For example, colorPrimary
        // resolves to the id that later colours the toolbar and the hint text.
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);

        // Must come before the findViewById calls below, which return null if no layout has been
        // inflated.
        setContentView(R.layout.activity_scan);
        toolbar_logoTitle = findViewById(R.id.scan_toolbar_logoTitle);
        textView_personName = findViewById(R.id.scan_textView_personName);
        imageView_photo = findViewById(R.id.scan_imageView_photo);
        textView_personDetails = findViewById(R.id.scan_textView_personDetails);
        textView_status = findViewById(R.id.scan_textView_status);
        button_approve = findViewById(R.id.scan_button_approve);
        button_scan = findViewById(R.id.scan_button_scan);
        editText_qrCodeId = findViewById(R.id.scan_editText_qrCodeId);
        button_submit = findViewById(R.id.scan_button_submit);

        // Get data passed in the intent
        Intent intent = getIntent();
        // The user and session ids use the shared constants, but roleCode is read with a literal
        // key, so whatever starts this activity must use exactly that string.
        userId = intent.getStringExtra(EXTRA_userId);
        sessionId = intent.getStringExtra(EXTRA_sessionId);
        roleCode = intent.getStringExtra("org.valrino.tracker.roleCode");

        // Setup action bar
        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        // The logo and title are set on the toolbar first. GenericUtils.setActionbarLogo then
        // receives the simple class name, and only after that is the toolbar installed as the
        // support action bar.
        toolbar_logoTitle.setLogo(R.mipmap.jlu_app_logo_round);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.app_title));
        GenericUtils.setActionbarLogo(this, this.getClass().getSimpleName(), toolbar_logoTitle);
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the title and up-button settings are applied
        // only when an action bar exists.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            // The up button is turned off, yet onOptionsItemSelected still handles
            // android.R.id.home by treating it like back.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // The name banner uses the dark primary colour with white text. This stays fixed, while
        // the status bar colour changes with each reply.
        textView_personName.setBackgroundColor(getResources().getColor(colorPrimaryDarkResourceId));
        textView_personName.setTextColor(Color.WHITE);

        // The three buttons and the edit text take their drawables from GenericUtils, so all share
        // the same styling helper.
        button_approve.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        button_scan.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        editText_qrCodeId.setBackgroundResource(GenericUtils.getEditTextDrawable());
        button_submit.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());

        // Text content
        button_approve.setText(appContext.getString(R.string.action_approve));
        button_scan.setText(appContext.getString(R.string.action_scan));

        // The hint is wrapped by GenericUtils.getColoredString with the primary colour id, so its
        // colour follows the active theme.
        editText_qrCodeId.setHint(GenericUtils.getColoredString(this, appContext.getString(R.string.hint_qr_code_id), colorPrimaryResourceId));
        button_submit.setText(appContext.getString(R.string.action_submit));

        // The result views start hidden and become visible only once a successful reply fills
        // them.
        textView_personName.setVisibility(View.GONE);
        textView_personDetails.setVisibility(View.GONE);
        textView_status.setVisibility(View.GONE);
        button_approve.setVisibility(View.GONE);

        // Load default profile picture
        Picasso.get().load(R.mipmap.jlu_app_logo_round).fit().centerInside()
                .placeholder(R.mipmap.jlu_app_logo_round)
                .into(imageView_photo);

        // Setup listeners
        setupUserActionListeners();
    }

    /**
     * Back moves the whole task to the background instead of finishing this activity, so returning
     * to the app lands on the same signed-in screen.
     */
    @Override
    public void onBackPressed() {
        // Send the task to the background instead of going back
        moveTaskToBack(true);
    }

    /**
     * Items are titled by position 0 to 3, so toolbar_menu must list at least four items in the
     * order change password, language, version, sign out. menu.getItem throws if an index is
     * missing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        // Set strings
        MenuItem item0 = menu.getItem(0);
        // These titles come from appContext, so after a language switch they follow the restarted
        // process's locale rather than anything set on this activity alone.
        MenuItem item1 = menu.getItem(1);
        MenuItem item2 = menu.getItem(2);
        MenuItem item3 = menu.getItem(3);

        item0.setTitle(appContext.getString(R.string.action_changePassword));
        item1.setTitle(appContext.getString(R.string.action_setLanguage));
        item2.setTitle(appContext.getString(R.string.action_version));
        item3.setTitle(appContext.getString(R.string.action_signOut));

        return true;
    }

    /**
     * Matches the selected id against the four menu ids and android.R.id.home, returns true for
     * each one it handles, and passes anything else to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        int menuItemId = menuItem.getItemId();
        // Reuses onBackPressed, so home also sends the task to the background.
        if(menuItemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (menuItemId == R.id.action_changePassword) {
            // Forwards the current user and session ids. The result returns with request code 1,
            // which has no dedicated branch in onActivityResult.
            Intent intent = new Intent(thisActivity, ChangePasswordActivity.class);
            intent.putExtra(EXTRA_userId, userId);
            intent.putExtra(EXTRA_sessionId, sessionId);

            // Switch activity
            startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY);
            return true;
        }
        else if (menuItemId == R.id.action_setLanguage) {
            // Toggles between two codes. A stored "en" (or nothing stored, which defaults to "en")
            // becomes "hi", and any other stored value, "hi" included, becomes "en".
            String selectedLanguageCode = thisActivity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("selectedLanguageCode", "en");
            Log.d(this.getClass().getSimpleName(), "onOptionsItemSelected: selectedLanguageCode=" + selectedLanguageCode);

            if (selectedLanguageCode.equals("en")) {
                selectedLanguageCode = "hi";
            }
            else {
                selectedLanguageCode = "en";
            }

            // Set selected language code in SharedPreferences
            SharedPreferences.Editor editor = thisActivity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
            editor.putString("selectedLanguageCode", selectedLanguageCode);

            // Store selected language code
            boolean commitStatus = editor.commit();
            Log.d(this.getClass().getSimpleName(), "onCheckedChanged: commitStatus=" + commitStatus);

            Intent intent = new Intent(thisActivity, ScanActivity.class);
            // The app is restarted so that startup code can pick up the stored language. The
            // rebirth intent targets ScanActivity and carries no extras.
            ProcessPhoenix.triggerRebirth(thisActivity, intent); // Restart the app to apply the selected language
            return true;
        }
        else if (menuItemId == R.id.action_version) {
            // Everything is inside one try block, so a missing package entry or any failure while
            // building the dialog is logged and the menu item still returns true.
            try {
                PackageManager packageManager = this.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
                String versionName = packageInfo.versionName;

                // Create the alert dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());
                alertDialogBuilder.setMessage(appContext.getString(R.string.app_name) + " " + versionName);

                // Handle the Ok button
                alertDialogBuilder.setPositiveButton(appContext.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

                // Show the alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show must come before getWindow and getButton, because the dialog's buttons are
                // only available after it has been created and shown.
                alertDialog.show();

                // Get the alert dialog window
                Window alertDialogWindow = alertDialog.getWindow();

                // Set alert dialog background drawable
                int themeDrawable = GenericUtils.getThemeDrawable();
                // getThemeDrawable returning -1 means there is no drawable to apply, and a null
                // window is skipped too. In either case the dialog keeps its default background.
                if ((alertDialogWindow != null) && (themeDrawable != -1)) {
                    alertDialogWindow.setBackgroundDrawableResource(themeDrawable);
                }

                // Set alert dialog buttons' attributes
                Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The button is restyled after show so the changes apply to the view already on
                // screen.
                okButton.setAllCaps(false);
                okButton.setTextColor(getResources().getColor(colorControlNormalResourceId));
            }
            catch (Exception exception) {
                Log.d(this.getClass().getSimpleName(), exception.getMessage());
            }
            return true;
        }
        else if (menuItemId == R.id.action_signOut) {
            // Create the alert dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());
            alertDialogBuilder.setMessage(appContext.getString(R.string.action_signOut));

            // Handle the Yes button
            alertDialogBuilder.setPositiveButton(appContext.getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(this.getClass().getSimpleName(), "Confirmed signing out");
                    // The rest of sign-out, meaning cache deletion and the jump to login, happens
                    // in the SignOut case of onHttpResponseReceived after the server answers.
                    sendHttpRequestSignOut();
                }
            });

            // Handle the No button
            alertDialogBuilder.setNegativeButton(appContext.getString(R.string.action_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(this.getClass().getSimpleName(), "Cancelling signing out");
                }
            });

            // Show the alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            // Get the alert dialog window
            Window alertDialogWindow = alertDialog.getWindow();

            // Set alert dialog background drawable
            int themeDrawable = GenericUtils.getThemeDrawable();
            // Same background rule as the version dialog: apply the theme drawable only when the
            // window exists and the drawable is not -1.
            if (alertDialogWindow != null && (themeDrawable != -1)) {
                alertDialogWindow.setBackgroundDrawableResource(themeDrawable);
            }

            // Set alert dialog buttons' attributes
            Button yesButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button noButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            yesButton.setAllCaps(false);
            yesButton.setTextColor(getResources().getColor(colorControlNormalResourceId));

            noButton.setAllCaps(false);
            noButton.setTextColor(getResources().getColor(colorControlNormalResourceId));

            return true;
        }
        else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Handles two sources: the warning screen, identified by its request code, and the ZXing
     * scanner, identified by IntentIntegrator parsing the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(this.getClass().getSimpleName(), "Came to onActivityResult");
        Log.d(this.getClass().getSimpleName(), "requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Only RESULT_OK from the warning screen resets the screen to the empty state. Any other
        // result code leaves the last student's details and approve button showing.
        if (requestCode == REQUEST_CODE_GATE_ENTRY_EXIT_WARNING_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // Load default profile picture
                Picasso.get().load(R.mipmap.jlu_app_logo_round).fit().centerInside()
                        .placeholder(R.mipmap.jlu_app_logo_round)
                        .into(imageView_photo);

                // Setup listeners
                setupUserActionListeners();

                textView_personName.setVisibility(View.GONE);
                textView_personDetails.setVisibility(View.GONE);
                textView_status.setVisibility(View.GONE);
                button_approve.setVisibility(View.GONE);
            }
        }
        else {
            // parseActivityResult returns null when the request code is not the scanner's, which
            // sends control to the final else branch.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (result != null) {
                // A scan result with null contents means the scanner closed without reading a
                // code, so the user just sees "Cancelled".
                if(result.getContents() == null) {
                    Toast.makeText(getBaseContext(), "Cancelled", Toast.LENGTH_LONG).show();
                }
                else {
                    // Reset qrCodeId
                    editText_qrCodeId.setText("");

                    // Uses the same roleCode choice as submitQrCode, so scanned and typed codes
                    // reach the same endpoint for a given role.
                    if (roleCode.equals("Q")) {
                        sendHttpRequestSubmitGatePassQrCodeId(result.getContents());
                    }
                    else {
                        sendHttpRequestSubmitQrCodeId(result.getContents());
                    }
                }
            }
            else {
                // Not a scan result
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Dispatches on requestType, which must exactly match the tag given to SendHttpRequestTask. In
     * each case a null httpErrorResponseCode means success, and a non-null one is parsed as an
     * integer.
     */
    @Override
    public void onHttpResponseReceived(String requestType, String httpResponse) {
        String httpErrorResponseCode;
        String httpErrorResponseMessage;

        String applicationNum;
        String personName;
        String studentId;
        String gatePassType;
        String leaveStartDateDisplay;
        String leaveEndDateDisplay;
        String instituteId;
        String instituteName;
        String registrationNum;
        String photoPathname;
        // These flags start as "N" but are all overwritten from the JSON in the gate-pass case,
        // the only case that reads them.
        String departureFlag = "N";
        String leaveExpiryFlag = "N";
        String facilityAvailedFlag = "N";
        String departureAllowedDatetimeDisplay;
        String prematureArrivalFlag = "N";
        String instituteBranchName;
        String instituteCourseName;
        String instituteLevelName;
        String timeLate;
        String instituteLevelSectionName;

        // Debugging
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: response = " + httpResponse);

        // Data management
        JsonHandler jsonHandler = new JsonHandler(httpResponse);
        httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");

        switch (requestType) {
            case "SubmitGatePassQrCodeId":
                // If no HTTP error is returned
                if (httpErrorResponseCode == null) {
                    // Kept in the field, not a local, because sendHttpRequestApproveEntryOrExit
                    // sends it back to approve this exact application.
                    studentGatePassApplicationId = jsonHandler.getKeyValue("studentGatePassApplicationId");
                    String admissionApplicationId = jsonHandler.getKeyValue("admissionApplicationId");
                    applicationNum = jsonHandler.getKeyValue("applicationNum");
                    studentId = jsonHandler.getKeyValue("studentId");
                    personName = jsonHandler.getKeyValue("personName");
                    instituteId = jsonHandler.getKeyValue("instituteId");
                    instituteName = jsonHandler.getKeyValue("instituteName");
                    registrationNum = jsonHandler.getKeyValue("registrationNum");
                    photoPathname = jsonHandler.getKeyValue("photoPathname");
                    instituteBranchName = jsonHandler.getKeyValue("instituteBranchName");
                    instituteCourseName = jsonHandler.getKeyValue("instituteCourseName");
                    instituteLevelName = jsonHandler.getKeyValue("instituteLevelName");
                    gatePassType = jsonHandler.getKeyValue("gatePassType");
                    leaveStartDateDisplay = jsonHandler.getKeyValue("leaveStartDateDisplay");
                    leaveEndDateDisplay = jsonHandler.getKeyValue("leaveEndDateDisplay");
                    String departureTimeType = jsonHandler.getKeyValue("departureTimeType");
                    String departureTime = jsonHandler.getKeyValue("departureTime");
                    String arrivalTimeType = jsonHandler.getKeyValue("arrivalTimeType");
                    String arrivalTime = jsonHandler.getKeyValue("arrivalTime");
                    String decisionComments = jsonHandler.getKeyValue("decisionComments");

                    departureFlag = jsonHandler.getKeyValue("departureFlag");
                    leaveExpiryFlag = jsonHandler.getKeyValue("leaveExpiryFlag");
                    facilityAvailedFlag = jsonHandler.getKeyValue("facilityAvailedFlag");
                    departureAllowedDatetimeDisplay = jsonHandler.getKeyValue("departureAllowedDatetimeDisplay");
                    prematureArrivalFlag = jsonHandler.getKeyValue("prematureArrivalFlag");

                    String numDaysRemaining = jsonHandler.getKeyValue("numDaysRemaining");
                    String timeRemaining = jsonHandler.getKeyValue("timeRemaining");
                    timeLate = jsonHandler.getKeyValue("timeLate");

                    String numDaysOverdue = jsonHandler.getKeyValue("numDaysOverdue");
                    String timeOverdue = jsonHandler.getKeyValue("timeOverdue");
                    String timeEarly = jsonHandler.getKeyValue("timeEarly");

                    // Stored for the approval step. departureFlag "Y" means departure and any
                    // other value means arrival.
                    isDeparture = departureFlag.equals("Y");

                    // Durations are given as "HH:MM:SS"; negative or empty values count as zero
                    int timeRemainingDuration = 0;
                    // Converts "HH:MM:SS" into seconds from fixed character positions. For
                    // example, "01:30:05" becomes 1*3600 + 30*60 + 5 = 5405. An empty string or a
                    // leading "-" gives 0, so a negative remaining time never triggers the
                    // remaining-time status.
                    if (!(timeRemaining.equals("") || timeRemaining.substring(0, 1).equals("-"))) {
                        timeRemainingDuration = Integer.parseInt(timeRemaining.substring(0, 2)) * 60 * 60 + Integer.parseInt(timeRemaining.substring(3, 5)) * 60 + Integer.parseInt(timeRemaining.substring(6, 8));
                    }

                    int timeOverdueDuration = 0;
                    // Same fixed-position parse as timeRemaining. For example, "00:45:00" gives
                    // 2700 seconds of overdue time, and a negative value counts as 0.
                    if (!(timeOverdue.equals("") || timeOverdue.substring(0, 1).equals("-"))) {
                        timeOverdueDuration = Integer.parseInt(timeOverdue.substring(0, 2)) * 60 * 60 + Integer.parseInt(timeOverdue.substring(3, 5)) * 60 + Integer.parseInt(timeOverdue.substring(6, 8));
                    }

                    int timeLateDuration = 0;
                    // Same parse. A non-zero result is what turns an otherwise valid departure
                    // YELLOW further down.
                    if (!(timeLate.equals("") || timeLate.substring(0, 1).equals("-"))) {
                        timeLateDuration = Integer.parseInt(timeLate.substring(0, 2)) * 60 * 60 + Integer.parseInt(timeLate.substring(3, 5)) * 60 + Integer.parseInt(timeLate.substring(6, 8));
                    }

                    int timeEarlyDuration = 0;
                    // Same parse. A non-zero result marks an arrival as early, and that check
                    // comes last in the arrival chain.
                    if (!(timeEarly.equals("") || timeEarly.substring(0, 1).equals("-"))) {
                        timeEarlyDuration = Integer.parseInt(timeEarly.substring(0, 2)) * 60 * 60 + Integer.parseInt(timeEarly.substring(3, 5)) * 60 + Integer.parseInt(timeEarly.substring(6, 8));
                    }

                    // Reset input field
                    editText_qrCodeId.setText("");

                    // All three result views are shown together. The approve button is shown
                    // separately, only for GREEN or YELLOW.
                    textView_personName.setVisibility(View.VISIBLE);
                    textView_personDetails.setVisibility(View.VISIBLE);
                    textView_status.setVisibility(View.VISIBLE);

                    textView_personName.setText(personName);

                    // Building informational data
                    StringBuilder stringBuilder = new StringBuilder();

                    // The details start with the institute name and registration line. Branch,
                    // course and level are each added on a new line only when non-empty, so an
                    // empty value never leaves a blank line.
                    stringBuilder.append(instituteName);
                    stringBuilder.append("\n");
                    stringBuilder.append(appContext.getString(R.string.generic_registration_specifier, registrationNum));
                    if (!instituteBranchName.equals("")) {
                        stringBuilder.append("\n");
                        stringBuilder.append(instituteBranchName);
                    }
                    if (!instituteCourseName.equals("")) {
                        stringBuilder.append("\n");
                        stringBuilder.append(instituteCourseName);
                    }
                    if (!instituteLevelName.equals("")) {
                        stringBuilder.append("\n");
                        stringBuilder.append(instituteLevelName);
                    }
                    stringBuilder.append("\n");

                    // Together with the newline above, this leaves one blank line between the
                    // student details and the gate-pass description.
                    stringBuilder.append("\n");
                    // gatePassType "L" and "N" each use a label filled with the start date. Any
                    // other value uses the third label, which takes both the start and end dates.
                    if (gatePassType.equals("L")) {
                        stringBuilder.append(appContext.getString(R.string.label_local_gate_pass, leaveStartDateDisplay));
                    } else {
                        if (gatePassType.equals("N")) {
                            stringBuilder.append(appContext.getString(R.string.label_nightOut_gate_pass, leaveStartDateDisplay));
                        } else {
                            stringBuilder.append(appContext.getString(R.string.label_specialLeave_gate_pass, leaveStartDateDisplay, leaveEndDateDisplay));
                        }
                    }

                    // For a departure, only the departure timing type is shown, and for an arrival
                    // only the arrival timing type. A type other than "E" or "L" adds no timing
                    // line.
                    if (departureFlag.equals("Y")) {
                        if (departureTimeType.equals("E")) {
                            stringBuilder.append("\n");
                            stringBuilder.append(appContext.getString(R.string.label_early_departure, departureTime));
                        }
                        else if (departureTimeType.equals("L")) {
                            stringBuilder.append("\n");
                            stringBuilder.append(appContext.getString(R.string.label_late_departure, departureTime));
                        }
                    }
                    else {
                        if (arrivalTimeType.equals("E")) {
                            stringBuilder.append("\n");
                            stringBuilder.append(appContext.getString(R.string.label_early_arrival, arrivalTime));
                        }
                        else if (arrivalTimeType.equals("L")) {
                            stringBuilder.append("\n");
                            stringBuilder.append(appContext.getString(R.string.label_late_arrival, arrivalTime));
                        }

                        // Only a night-out arrival also shows the allowed departure datetime from
                        // the reply.
                        if (gatePassType.equals("N")) {
                            stringBuilder.append("\n");
                            stringBuilder.append(appContext.getString(R.string.label_departure_datetime, departureAllowedDatetimeDisplay));
                        }
                    }

                    // Populating informational data
                    textView_personDetails.setText(stringBuilder.toString());

                    // Starts GREEN, and the chain below lowers it to YELLOW or RED. The first
                    // condition that matches decides both the header and the status.
                    gatePassStatus = GATE_PASS_STATUS_GREEN;
                    int statusColor;

                    String gatePassStatusHeader;
                    // Departure checks run in this order: days remaining, already availed,
                    // expired, time remaining (all RED), then late (YELLOW). For example, with "0"
                    // days, every flag "N", "00:00:00" remaining and "00:15:00" late, the result
                    // is YELLOW with a 900-second late label.
                    if (departureFlag.equals("Y")) {
                        // parseInt needs numDaysRemaining to be a decimal integer string. An empty
                        // or non-numeric value throws here.
                        if (Integer.parseInt(numDaysRemaining) > 0) {
                            gatePassStatusHeader = appContext.getString(R.string.label_days_before_departure, numDaysRemaining);
                            gatePassStatus = GATE_PASS_STATUS_RED;
                        }
                        else {
                            if (facilityAvailedFlag.equals("Y")) {
                                gatePassStatusHeader = appContext.getString(R.string.label_departure_already_availed);
                                gatePassStatus = GATE_PASS_STATUS_RED;
                            }
                            else {
                                if (leaveExpiryFlag.equals("Y")) {
                                    gatePassStatusHeader = appContext.getString(R.string.label_departure_expired);
                                    gatePassStatus = GATE_PASS_STATUS_RED;
                                }
                                else {
                                    if (timeRemainingDuration > 0) {
                                        gatePassStatusHeader = appContext.getString(R.string.label_time_before_departure, GenericUtils.getTimeDurationLongDisplay(this, timeRemainingDuration));
                                        gatePassStatus = GATE_PASS_STATUS_RED;
                                    }
                                    else {
                                        if (timeLateDuration > 0) {
                                            gatePassStatusHeader = appContext.getString(R.string.label_late_for_departure, GenericUtils.getTimeDurationLongDisplay(this, timeLateDuration));
                                            gatePassStatus = GATE_PASS_STATUS_YELLOW;
                                        }
                                        else {
                                            gatePassStatusHeader = appContext.getString(R.string.label_departure);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Arrival checks run in this order: already availed and premature arrival
                        // (RED), then days overdue, time overdue and early arrival (YELLOW). With
                        // none of these, the result is GREEN with the plain arrival label.
                        if (facilityAvailedFlag.equals("Y")) {
                            gatePassStatusHeader = appContext.getString(R.string.label_arrival_already_availed);
                            gatePassStatus = GATE_PASS_STATUS_RED;
                        }
                        else {
                            if (prematureArrivalFlag.equals("Y")) {
                                gatePassStatusHeader = appContext.getString(R.string.label_arrival_premature_arrival);
                                gatePassStatus = GATE_PASS_STATUS_RED;
                            }
                            else {
                                // Days overdue is checked before the time-overdue duration, so any
                                // whole overdue day wins over the smaller time value.
                                if (Integer.parseInt(numDaysOverdue) > 0) {
                                    gatePassStatusHeader = appContext.getString(R.string.label_days_overdue_arrival, numDaysOverdue);
                                    gatePassStatus = GATE_PASS_STATUS_YELLOW;
                                }
                                else {
                                    if (timeOverdueDuration > 0) {
                                        gatePassStatusHeader = appContext.getString(R.string.label_time_overdue_arrival, GenericUtils.getTimeDurationLongDisplay(this, timeOverdueDuration));
                                        gatePassStatus = GATE_PASS_STATUS_YELLOW;
                                    } else {
                                        if (timeEarlyDuration > 0) {
                                            gatePassStatusHeader = appContext.getString(R.string.label_early_for_arrival, GenericUtils.getTimeDurationLongDisplay(this, timeEarlyDuration));
                                            gatePassStatus = GATE_PASS_STATUS_YELLOW;
                                        }
                                        else {
                                            gatePassStatusHeader = appContext.getString(R.string.label_arrival);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Populating status data
                    textView_status.setText(gatePassStatusHeader);

                    // Each status gets its own background and text colour. RED sets no button, so
                    // the approve button stays hidden from when the request was sent, and the
                    // operator cannot approve a RED pass.
                    if (gatePassStatus == GATE_PASS_STATUS_GREEN) {
                        statusColor = Color.parseColor("#339933");
                        textView_status.setBackgroundColor(statusColor);
                        textView_status.setTextColor(Color.WHITE);

                        button_approve.setText(appContext.getString(R.string.action_approve));
                        button_approve.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (gatePassStatus == GATE_PASS_STATUS_RED) {
                            statusColor = Color.RED;
                            textView_status.setBackgroundColor(statusColor);
                            textView_status.setTextColor(Color.WHITE);
                        }
                        else {
                            // YELLOW uses black text on its background and relabels the approve
                            // button, so this approval goes through the warning screen.
                            statusColor = Color.parseColor("#ffcc00");
                            textView_status.setBackgroundColor(statusColor);
                            textView_status.setTextColor(Color.BLACK);

                            button_approve.setText(appContext.getString(R.string.action_approveWithWarning));
                            button_approve.setVisibility(View.VISIBLE);
                        }
                    }

                    // The photo border uses the same status colour as the status bar. NO_CACHE
                    // makes Picasso skip its memory cache for this load, so a photo changed on the
                    // server shows on the next scan. An empty path falls back to a generic person
                    // image.
                    if (!photoPathname.equals("")) {
                        Picasso.get().load(photoPathname).fit().centerInside()
                                .transform(new RoundedTransformation(statusColor))
                                .placeholder(R.mipmap.jlu_app_logo_round)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(imageView_photo);
                    }
                    else {
                        // Load default profile picture
                        Picasso.get().load(R.mipmap.person_logo_foreground).fit().centerCrop()
                                .transform(new RoundedTransformation(statusColor))
                                .placeholder(R.mipmap.person_logo_foreground)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(imageView_photo);
                    }
                }

                else {
                    // Each error code is parsed again for each comparison. 412, 409, 410, 406 and
                    // 405 each get a specific toast, and any other code goes to
                    // GenericUtils.handleGenericHttpErrors.
                    if (Integer.parseInt(httpErrorResponseCode) == 412) {
                        Log.d(this.getClass().getSimpleName(), "Invalid QR code");
                        Toast.makeText(appContext, appContext.getString(R.string.toast_invalid_qr_code), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (Integer.parseInt(httpErrorResponseCode) == 409) {
                            Log.d(this.getClass().getSimpleName(), "Incorrect institution");
                            Toast.makeText(appContext, appContext.getString(R.string.toast_incorrect_institution), Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (Integer.parseInt(httpErrorResponseCode) == 410) {
                                Log.d(this.getClass().getSimpleName(), "Student not found");
                                Toast.makeText(appContext, appContext.getString(R.string.toast_student_not_found), Toast.LENGTH_LONG).show();
                            }
                            else {
                                if (Integer.parseInt(httpErrorResponseCode) == 406) {
                                    Log.d(this.getClass().getSimpleName(), "No bus route assigned");
                                    Toast.makeText(appContext, appContext.getString(R.string.toast_no_bus_route_assigned), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    if (Integer.parseInt(httpErrorResponseCode) == 405) {
                                        Log.d(this.getClass().getSimpleName(), "Not a student");
                                        Toast.makeText(appContext, appContext.getString(R.string.toast_not_a_student), Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // A successful approval returns the screen to the empty state, the same way as an OK
            // result from the warning screen, and confirms with a toast.
            case "ApproveEntryOrExit":
                // If no HTTP error is returned
                if (httpErrorResponseCode == null) {
                    // Load default profile picture
                    Picasso.get().load(R.mipmap.jlu_app_logo_round).fit().centerInside()
                            .placeholder(R.mipmap.jlu_app_logo_round)
                            .into(imageView_photo);

                    // Setup listeners
                    setupUserActionListeners();

                    textView_personName.setVisibility(View.GONE);
                    textView_personDetails.setVisibility(View.GONE);
                    textView_status.setVisibility(View.GONE);
                    button_approve.setVisibility(View.GONE);

                    // Toast
                    Toast.makeText(this.appContext, appContext.getString(R.string.toast_approved), Toast.LENGTH_LONG).show();
                }
                else {
                    // The same error-code mapping as for gate-pass submission, so the approval
                    // endpoint's errors produce the same toasts.
                    if (Integer.parseInt(httpErrorResponseCode) == 412) {
                        Log.d(this.getClass().getSimpleName(), "Invalid QR code");
                        Toast.makeText(appContext, appContext.getString(R.string.toast_invalid_qr_code), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (Integer.parseInt(httpErrorResponseCode) == 409) {
                            Log.d(this.getClass().getSimpleName(), "Incorrect institution");
                            Toast.makeText(appContext, appContext.getString(R.string.toast_incorrect_institution), Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (Integer.parseInt(httpErrorResponseCode) == 410) {
                                Log.d(this.getClass().getSimpleName(), "Student not found");
                                Toast.makeText(appContext, appContext.getString(R.string.toast_student_not_found), Toast.LENGTH_LONG).show();
                            }
                            else {
                                if (Integer.parseInt(httpErrorResponseCode) == 406) {
                                    Log.d(this.getClass().getSimpleName(), "No bus route assigned");
                                    Toast.makeText(appContext, appContext.getString(R.string.toast_no_bus_route_assigned), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    if (Integer.parseInt(httpErrorResponseCode) == 405) {
                                        Log.d(this.getClass().getSimpleName(), "Not a student");
                                        Toast.makeText(appContext, appContext.getString(R.string.toast_not_a_student), Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // Handles the non-gate-pass lookup. Only the details and a payment-based status are
            // shown, and no approve button appears because nothing here makes it visible.
            case "SubmitQrCodeId":
                // If no HTTP error is returned
                if (httpErrorResponseCode == null) {
                    String employeeFlag = jsonHandler.getKeyValue("employeeFlag");
                    String employeeEmployeeId = jsonHandler.getKeyValue("employeeEmployeeId");
                    personName = jsonHandler.getKeyValue("personName");
                    instituteName = jsonHandler.getKeyValue("instituteName");
                    photoPathname = jsonHandler.getKeyValue("photoPathname");
                    instituteBranchName = jsonHandler.getKeyValue("instituteBranchName");
                    instituteCourseName = jsonHandler.getKeyValue("instituteCourseName");
                    registrationNum = jsonHandler.getKeyValue("registrationNum");
                    instituteLevelName = jsonHandler.getKeyValue("instituteLevelName");
                    instituteLevelSectionName = jsonHandler.getKeyValue("instituteLevelSectionName");
                    String paymentStatus = jsonHandler.getKeyValue("paymentStatus");

                    // Reset input field
                    editText_qrCodeId.setText("");

                    textView_personName.setVisibility(View.VISIBLE);
                    textView_personDetails.setVisibility(View.VISIBLE);
                    textView_status.setVisibility(View.VISIBLE);

                    textView_personName.setText(personName);

                    // Building informational data
                    StringBuilder stringBuilder = new StringBuilder();

                    stringBuilder.append(instituteName);
                    // For employeeFlag "Y", the details show only an employee id line, and only
                    // when that id is non-empty. Otherwise the student registration, branch,
                    // course and level lines are built.
                    if (employeeFlag.equals("Y")) {
                        if (!employeeEmployeeId.equals("")) {
                            stringBuilder.append("\n");
                            stringBuilder.append(appContext.getString(R.string.generic_employee_id_specifier, employeeEmployeeId));
                        }
                    }
                    else {
                        stringBuilder.append("\n");
                        stringBuilder.append(appContext.getString(R.string.generic_registration_specifier, registrationNum));
                        if (!instituteBranchName.equals("")) {
                            stringBuilder.append("\n");
                            stringBuilder.append(instituteBranchName);
                        }
                        if (!instituteCourseName.equals("")) {
                            stringBuilder.append("\n");
                            stringBuilder.append(instituteCourseName);
                        }
                        if (!instituteLevelName.equals("")) {
                            stringBuilder.append("\n");
                            stringBuilder.append(instituteLevelName);
                            // The section name goes on the same line as the level, after a space,
                            // and is shown only when a level name exists.
                            if (!instituteLevelSectionName.equals("")) {
                                stringBuilder.append(" ");
                                stringBuilder.append(instituteLevelSectionName);
                            }
                        }
                    }

                    // Populating informational data
                    textView_personDetails.setText(stringBuilder.toString());

                    int paymentStatusColor;
                    String paymentStatusHeader;

                    Log.d("########", "paymentStatus=" + paymentStatus);
                    // paymentStatus "Y", "U" and "N" each have their own label and colour. Any
                    // other value, including an unexpected one, is treated as denied and shown in
                    // red.
                    if (paymentStatus.equals("Y")) {
                        paymentStatusHeader = appContext.getString(R.string.label_paid);
                        paymentStatusColor = Color.parseColor("#339933");

                        textView_status.setBackgroundColor(paymentStatusColor);
                        textView_status.setTextColor(Color.WHITE);
                    }
                    else if (paymentStatus.equals("U")) {
                        paymentStatusHeader = appContext.getString(R.string.label_unknown);
                        paymentStatusColor = Color.parseColor("#6666ff");

                        textView_status.setBackgroundColor(paymentStatusColor);
                        textView_status.setTextColor(Color.BLACK);
                    }
                    else if (paymentStatus.equals("N")) {
                        paymentStatusHeader = appContext.getString(R.string.label_not_paid);
                        paymentStatusColor = Color.parseColor("#ffcc00");

                        textView_status.setBackgroundColor(paymentStatusColor);
                        textView_status.setTextColor(Color.BLACK);
                    }
                    else {
                        paymentStatusHeader = appContext.getString(R.string.label_denied);
                        paymentStatusColor = Color.RED;

                        textView_status.setBackgroundColor(paymentStatusColor);
                        textView_status.setTextColor(Color.WHITE);
                    }

                    // Populating status data
                    textView_status.setText(paymentStatusHeader);

                    // As in the gate-pass case, the photo border takes the status colour, and an
                    // empty photo path falls back to the generic person image.
                    if (!photoPathname.equals("")) {
                        Picasso.get().load(photoPathname).fit().centerInside()
                                .transform(new RoundedTransformation(paymentStatusColor))
                                .placeholder(R.mipmap.jlu_app_logo_round)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(imageView_photo);

                        Log.d("#######", "GREEN, pictureBorderColor=" + paymentStatusColor);
                    }
                    else {
                        // Load default profile picture
                        Log.d("#######", "RED, pictureBorderColor=" + paymentStatusColor);
                        Picasso.get().load(R.mipmap.person_logo_foreground).fit().centerCrop()
                                .transform(new RoundedTransformation(paymentStatusColor))
                                .placeholder(R.mipmap.person_logo_foreground)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(imageView_photo);
                    }
                }
                else {
                    // The same error-code mapping as the other two lookup cases, ending in
                    // GenericUtils.handleGenericHttpErrors for unlisted codes.
                    if (Integer.parseInt(httpErrorResponseCode) == 412) {
                        Log.d(this.getClass().getSimpleName(), "Invalid QR code");
                        Toast.makeText(appContext, appContext.getString(R.string.toast_invalid_qr_code), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (Integer.parseInt(httpErrorResponseCode) == 409) {
                            Log.d(this.getClass().getSimpleName(), "Incorrect institution");
                            Toast.makeText(appContext, appContext.getString(R.string.toast_incorrect_institution), Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (Integer.parseInt(httpErrorResponseCode) == 410) {
                                Log.d(this.getClass().getSimpleName(), "Student not found");
                                Toast.makeText(appContext, appContext.getString(R.string.toast_student_not_found), Toast.LENGTH_LONG).show();
                            }
                            else {
                                if (Integer.parseInt(httpErrorResponseCode) == 406) {
                                    Log.d(this.getClass().getSimpleName(), "No bus route assigned");
                                    Toast.makeText(appContext, appContext.getString(R.string.toast_no_bus_route_assigned), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    if (Integer.parseInt(httpErrorResponseCode) == 405) {
                                        Log.d(this.getClass().getSimpleName(), "Not a student");
                                        Toast.makeText(appContext, appContext.getString(R.string.toast_not_a_student), Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // Sign-out ends locally whatever the server says. A 401 only shows the server's
            // message first, and other error codes are ignored.
            case "SignOut":
                // If an HTTP error is returned
                if (httpErrorResponseCode != null) {
                    if (Integer.parseInt(httpErrorResponseCode) == 401) {
                        Log.d(this.getClass().getSimpleName(), "Generic error");
                        Toast.makeText(appContext, httpErrorResponseMessage, Toast.LENGTH_LONG).show();
                    }
                }

                // The session cache file is deleted before LoginActivity opens, so the next start
                // does not pick up this session.
                GenericUtils.deleteSessionCacheFile(this, this.getClass().getSimpleName());

                // Switch activity
                Intent intent = new Intent(this, LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing LoginActivity
                // in the task, so the scan screen does not stay stacked behind the login screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            // Tags that match no case are passed with their error code and message to the generic
            // handler.
            default:
                GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It hides the previous result and starts the
     * ZXing scanner with orientation locked, and the code comes back through onActivityResult.
     */
    public void scanQrCode(View view) {
        textView_personName.setVisibility(View.GONE);
        textView_personDetails.setVisibility(View.GONE);
        textView_status.setVisibility(View.GONE);
        button_approve.setVisibility(View.GONE);

        IntentIntegrator qrCodeScanner = new IntentIntegrator(this);

        qrCodeScanner.setPrompt("Scan a barcode or QR Code");

        qrCodeScanner.setOrientationLocked(true);

        qrCodeScanner.initiateScan();
    }

    /**
     * Takes a View so it can serve as a click handler. It sends the trimmed text of the field; a
     * blank or whitespace-only entry shows a field error and sends nothing.
     */
    public void submitQrCode(View view) {
        textView_personName.setVisibility(View.GONE);
        textView_personDetails.setVisibility(View.GONE);
        textView_status.setVisibility(View.GONE);
        button_approve.setVisibility(View.GONE);

        String qrCodeId = editText_qrCodeId.getText().toString().trim();

        // Validating qrCodeId
        if (qrCodeId.equals("")) {
            editText_qrCodeId.setError(appContext.getString(R.string.validation_empty));
            return;
        }

        // Same role routing as the scan path, so typing a code and scanning it reach the same
        // endpoint.
        Log.d("########", "roleCode=" + roleCode);
        if (roleCode.equals("Q")) {
            sendHttpRequestSubmitGatePassQrCodeId(qrCodeId);
        }
        else {
            sendHttpRequestSubmitQrCodeId(qrCodeId);
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It relies on gatePassStatus, isDeparture
     * and studentGatePassApplicationId from the last gate-pass reply. GREEN approves at once;
     * otherwise the warning screen opens, and an OK result from it resets this screen.
     */
    public void approveGateEntryOrExit(View view) {
        // Check the gate pass status
        if (gatePassStatus == GATE_PASS_STATUS_GREEN) {
            sendHttpRequestApproveEntryOrExit();
        }
        else {
            // Switch activity
            Intent intent = new Intent(thisActivity, GateEntryExitWarningActivity.class);
            intent.putExtra(EXTRA_userId, userId);
            intent.putExtra(EXTRA_sessionId, sessionId);
            intent.putExtra(EXTRA_studentGatePassApplicationId, studentGatePassApplicationId);
            // isDeparture is stored as a Boolean extra, so the warning screen knows which
            // direction it is approving.
            intent.putExtra(EXTRA_isDeparture, isDeparture);

            startActivityForResult(intent, REQUEST_CODE_GATE_ENTRY_EXIT_WARNING_ACTIVITY);
        }
    }

    private void setupUserActionListeners() {
    }

    /**
     * The previous result is cleared before sending, so a slow or failed reply never leaves
     * another student's details showing. The tag "SubmitGatePassQrCodeId" must match its case in
     * onHttpResponseReceived.
     */
    private void sendHttpRequestSubmitGatePassQrCodeId(String qrCodeId) {
        textView_personName.setVisibility(View.GONE);
        textView_personDetails.setVisibility(View.GONE);
        textView_status.setVisibility(View.GONE);
        button_approve.setVisibility(View.GONE);

        // Load default profile picture
        Picasso.get().load(R.mipmap.jlu_app_logo_round).fit().centerInside()
                .placeholder(R.mipmap.jlu_app_logo_round)
                .into(imageView_photo);

        // Arguments to be sent
        HashMap<String, String> httpArguments = new HashMap<String, String>();

        // Add the arguments in the form of key-value pairs
        httpArguments.put("userId", Uri.encode(userId));
        // Each value is URI-encoded before going into the argument map, so characters such as
        // spaces or "&" in a typed code do not break the request body.
        httpArguments.put("sessionId", Uri.encode(sessionId));
        httpArguments.put("qrCodeId", Uri.encode(qrCodeId));

        int httpRequestMethod = HttpApi.POST;
        String httpRequestUrl = appContext.getString(R.string.app_server_url);
        // The script name is appended by HttpApi to the base server URL from resources. Together
        // they choose the gate-pass lookup endpoint.
        String httpScriptRelativeUrl =  "ap_jsws_gate_pass_qr_code_id_submit";
        HttpApi httpApi = new HttpApi(httpRequestMethod, httpRequestUrl, httpScriptRelativeUrl, httpArguments);
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "SubmitGatePassQrCodeId");
        sendHttpRequestTask.execute(httpApi);
    }

    /**
     * Clears the previous result like the gate-pass request, then sends the tag "SubmitQrCodeId",
     * which routes the reply to the payment-status branch.
     */
    private void sendHttpRequestSubmitQrCodeId(String qrCodeId) {
        textView_personName.setVisibility(View.GONE);
        textView_personDetails.setVisibility(View.GONE);
        textView_status.setVisibility(View.GONE);
        button_approve.setVisibility(View.GONE);

        // Load default profile picture
        Picasso.get().load(R.mipmap.jlu_app_logo_round).fit().centerInside()
                .placeholder(R.mipmap.jlu_app_logo_round)
                .into(imageView_photo);

        // Arguments to be sent
        HashMap<String, String> httpArguments = new HashMap<String, String>();

        // Add the arguments in the form of key-value pairs
        httpArguments.put("userId", Uri.encode(userId));
        httpArguments.put("sessionId", Uri.encode(sessionId));
        httpArguments.put("qrCodeId", Uri.encode(qrCodeId));
        // roleCode is sent as facilityCode, so the server gets the caller's role along with the
        // code.
        httpArguments.put("facilityCode", Uri.encode(roleCode));

        int httpRequestMethod = HttpApi.POST;
        String httpRequestUrl = appContext.getString(R.string.app_server_url);
        String httpScriptRelativeUrl =  "ap_jsws_qr_code_id_submit";
        HttpApi httpApi = new HttpApi(httpRequestMethod, httpRequestUrl, httpScriptRelativeUrl, httpArguments);
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "SubmitQrCodeId");
        sendHttpRequestTask.execute(httpApi);
    }

    /**
     * Hides the current result before sending. On success the ApproveEntryOrExit case resets the
     * screen; on an error only a toast appears, and the student's details do not come back.
     */
    private void sendHttpRequestApproveEntryOrExit() {
        textView_personName.setVisibility(View.GONE);
        textView_personDetails.setVisibility(View.GONE);
        textView_status.setVisibility(View.GONE);
        button_approve.setVisibility(View.GONE);

        // Load default profile picture
        Picasso.get().load(R.mipmap.jlu_app_logo_round).fit().centerInside()
                .placeholder(R.mipmap.jlu_app_logo_round)
                .into(imageView_photo);

        // Arguments to be sent
        HashMap<String, String> httpArguments = new HashMap<String, String>();

        // Add the arguments in the form of key-value pairs
        httpArguments.put("userId", Uri.encode(userId));
        httpArguments.put("sessionId", Uri.encode(sessionId));
        httpArguments.put("studentGatePassApplicationId", Uri.encode(studentGatePassApplicationId));
        // Unboxes isDeparture to send "Y" or "N". The direction comes from the server's own
        // departureFlag in the gate-pass reply.
        httpArguments.put("departureFlag", Uri.encode(isDeparture?"Y":"N"));

        // Only arrivals carry arrivalViolationFlag, and this direct path sends "N".
        if (!isDeparture) {
            httpArguments.put("arrivalViolationFlag", Uri.encode("N"));
        }

        int httpRequestMethod = HttpApi.POST;
        String httpRequestUrl = appContext.getString(R.string.app_server_url);
        String httpScriptRelativeUrl =  "ap_jsws_gate_entry_exit_approve";
        HttpApi httpApi = new HttpApi(httpRequestMethod, httpRequestUrl, httpScriptRelativeUrl, httpArguments);
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "ApproveEntryOrExit");
        sendHttpRequestTask.execute(httpApi);
    }

    /**
     * The SignOut case of onHttpResponseReceived deletes the session cache and then opens
     * LoginActivity with CLEAR_TOP.
     */
    private void sendHttpRequestSignOut() {
        // Arguments to be sent
        HashMap<String, String> httpArguments = new HashMap<String, String>();

        // Add the arguments in the form of key-value pairs
        httpArguments.put("userId", Uri.encode(userId));
        // Only the user and session ids are sent. The visible views are left alone because the
        // SignOut reply leaves this screen.
        httpArguments.put("sessionId", Uri.encode(sessionId));

        int httpRequestMethod = HttpApi.POST;
        String httpRequestUrl = appContext.getString(R.string.app_server_url);
        String httpScriptRelativeUrl =  "ap_jsws_sign_out";
        HttpApi httpApi = new HttpApi(httpRequestMethod, httpRequestUrl, httpScriptRelativeUrl, httpArguments);
        // The tag "SignOut" routes the reply to the branch that ends the session locally.
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "SignOut");
        sendHttpRequestTask.execute(httpApi);
    }
}

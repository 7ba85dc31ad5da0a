/*
 * Static helpers shared across the app's screens: theme selection, session cleanup after HTTP
 * errors, toolbar tweaks, locale switching, span styling, and text formatting of money, durations
 * and dates. The two setTheme methods store a style id in the shared static themeId, and the
 * resource getters switch on that field. themeId starts as ThemeJsws and both branches of the
 * theme switch assign ThemeJsws, so the getters return their ThemeJsws resources whether or not
 * setTheme has run. handleGenericHttpErrors reuses deleteSessionCacheFile before sending the user
 * to LoginActivity.
 */
package org.valrino.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class GenericUtils {

    /**
     * Shared by every resource getter below. A static field keeps one value for the whole process,
     * so setTheme on any activity changes what all the getters return.
     */
    private static int themeId = R.style.ThemeJsws;

    /**
     * Reads the first line of the theme file in the activity's cache directory and passes it to
     * the two-argument setTheme. An IOException, such as a missing file, is only logged, and the
     * activity keeps the theme it already has.
     */
    public static void setTheme(Activity activity) {
        try {
            //theme data read from cached file
            Log.d(activity.getClass().getSimpleName(), "Reading theme data from cache...");
            FileInputStream iStream = new FileInputStream(new File(activity.getCacheDir(), activity.getString(R.string.file_themeInfo)));
            InputStreamReader inputStreamReader = new InputStreamReader(iStream);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String themeName = br.readLine();
            // Only the first line is used, and the reader is closed before the theme is applied.
            br.close();
            Log.d(activity.getClass().getSimpleName(), "themeName=" + themeName);
            Log.d(activity.getClass().getSimpleName(), "Theme data read successfully from cache...");

            //set theme based on above read data
            setTheme(activity, themeName);

        } catch (IOException e) {
            Log.d(activity.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Every name, known or not, ends in the same pair of "MpHgTracker" and ThemeJsws. For example
     * "Dark" falls to the default branch and returns "MpHgTracker". The returned string is that
     * normalized name, not the argument.
     */
    public static String setTheme(Activity activity, String themeName) {
        Log.d(activity.getClass().getSimpleName(), "Theme=" + themeName);
        switch (themeName) {
            case "MpHgTracker":
                themeName = "MpHgTracker";
                themeId = R.style.ThemeJsws;
                break;
            default:
                themeName = "MpHgTracker";
                themeId = R.style.ThemeJsws;
        }

        activity.setTheme(themeId);
        return themeName;
    }

    /**
     * Returns the resource matching the current themeId, and 0 for any other id. The getters down
     * to getAlertDialogTheme all follow this pattern.
     */
    public static int getSpinnerDropdownItemLayout() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.layout.spinner_dropdown;
            default:
                return 0;
        }
    }

    public static int getEditTextDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.edittext_jsws;
            default:
                return 0;
        }
    }

    public static int getButtonPrimaryDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.button_jsws_primary;
            default:
                return 0;
        }
    }

    public static int getButtonAccentDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.button_jsws_accent;
            default:
                return 0;
        }
    }

    public static int getButtonDisabledDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.button_jsws_disabled;
            default:
                return 0;
        }
    }

    public static int getAlertDialogTheme() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.style.ThemeJswsAlertDialog;
            default:
                return 0;
        }
    }

    /**
     * Returns -1 for every theme, without reading themeId.
     */
    public static int getThemeDrawable() {
        return -1;
    }

    /**
     * The file name comes from a string resource looked up through the application context. A
     * failed delete, including a file that does not exist, is only logged under the caller's tag.
     */
    public static void deleteSessionCacheFile(Context context, String tag) {
        Context appContext = context.getApplicationContext();

        Log.d(tag, "Deleting session cache file...");
        File sessionCacheFile = new File(context.getCacheDir(), appContext.getString(R.string.file_sessionInfo));
        Log.d(tag, "Session cache file = " + sessionCacheFile.getPath());
        try {
            if (!sessionCacheFile.delete())
                Log.d(tag, "Error deleting cache file");
        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }
    }

    /**
     * Null or empty input gives "", and so does an UnsupportedEncodingException. Otherwise percent
     * escapes and '+' are decoded, so "a%20b+c" becomes "a b c".
     */
    public static String decodeUrl(String url) {
        String decodedUrl;
        if (url == null || url.equals(""))
            return "";

        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            decodedUrl = "";
        }

        return decodedUrl;
    }

    /**
     * resId is a theme attribute, and resolving it with resolveRefs true follows references to the
     * final resource. If the attribute is not found, the new TypedValue keeps resourceId 0, and
     * that 0 is returned.
     */
    public static int getColorResourceId(Resources.Theme theme, int resId) {
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(resId, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * The loop stops at the first ImageView child of the toolbar. Nothing happens if the toolbar
     * has none. Picasso scales the logo to fit inside the padded view and shows the same image as
     * a placeholder while loading.
     */
    public static void setActionbarLogo(Context context, String tag, Toolbar toolbar) {
        ImageView logo;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageView) {
                //first image view in the toolbar holds the logo
                logo = (ImageView) toolbar.getChildAt(i);
                logo.setPadding(4, 4, 4, 4);
                Picasso.get()
                        .load(R.mipmap.jlu_app_logo_foreground)
                        .fit()
                        .centerInside()
                        .placeholder(R.mipmap.jlu_app_logo_foreground)
                        .into(logo);
                break;
            }
        }
    }

    /**
     * A null code returns at once, and a non-numeric code makes parseInt throw
     * NumberFormatException. 404 and 400 are ignored. 401 and 403 end the session. Any other code,
     * such as 500, shows responseText in a long toast.
     */
    public static void handleGenericHttpErrors(Context context, String tag, String responseCode, String responseText) {
        if (responseCode == null)
            return;

        //common error handling
        if (Integer.parseInt(responseCode) == HttpURLConnection.HTTP_NOT_FOUND || Integer.parseInt(responseCode) == HttpURLConnection.HTTP_BAD_REQUEST) {
            //no action for not found or bad request
        } else if (Integer.parseInt(responseCode) == HttpURLConnection.HTTP_UNAUTHORIZED || Integer.parseInt(responseCode) == HttpURLConnection.HTTP_FORBIDDEN) {
            //session-expired or subscription-ended or unauthorized access
            Log.d(tag, "Invalid or expired login session, or module no more subscribed to");
            //delete session information file and redirect to login activity
            deleteSessionCacheFile(context, tag);
            Intent loginActivity = new Intent(context, LoginActivity.class);
            // NEW_TASK lets a non-activity context start the activity. CLEAR_TASK removes the
            // existing activities of the task, so Back cannot return to screens of the ended
            // session.
            loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(loginActivity);
        } else {
            Log.d(tag, "Generic error");
            Toast.makeText(context, responseText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * color is a color resource id and is resolved with no theme. The span covers the whole
     * string, so an empty string gets a zero-length span.
     */
    public static SpannableString getColoredString(Context context, String plainString, int color) {
        int textColor = ResourcesCompat.getColor(context.getResources(), color, null);
        SpannableString colored = new SpannableString(plainString);
        colored.setSpan(new ForegroundColorSpan(textColor), 0, plainString.length(), 0);
        return colored;
    }

    /**
     * The locale is set on the configuration object returned by getResources().getConfiguration().
     * On API 24 and later it also becomes the default LocaleList. On API 25 and later a new
     * context built from that configuration is returned. Below that, the existing resources are
     * updated in place and the same context comes back.
     */
    public static Context applyLanguage(Context context, String languageCode) {
        Context localizedContext = context;         //default value

        Configuration configuration;
        Locale locale;
        Resources resources = context.getResources();
        configuration = resources.getConfiguration();
        locale = new Locale(languageCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //set configuration locale
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.locale = locale;
        }

        //create updated context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            localizedContext = context.createConfigurationContext(configuration);
        } else {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            localizedContext = context;
        }

        return localizedContext;
    }

    public static SpannableString getIndentedString(String plainString) {
        return getIndentedString(new SpannableString(plainString));
    }

    /**
     * The copy keeps the input's spans. The margin span covers the full text, with 0 px for the
     * first line and 40 px for every later line, so wrapped lines hang indented under the first.
     */
    public static SpannableString getIndentedString(SpannableString spannableString) {
        SpannableString indentedString = new SpannableString(spannableString);
        indentedString.setSpan(new LeadingMarginSpan.Standard(0, 40), 0, indentedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return indentedString;
    }

    /**
     * The value is trimmed first, then each single quote is doubled and each backslash is doubled.
     * For example " it's a\b " becomes "it''s a\\b". Null input throws NullPointerException.
     */
    public static String getTransformedStringForDb(String originalString) {
        String storedString;

        storedString = originalString.trim();
        storedString = storedString.replace("'", "''");
        storedString = storedString.replace("\\", "\\\\");

        return storedString;
    }

    /**
     * The number pattern and symbol placement follow the device's default locale, but the currency
     * is always Indian rupees.
     */
    public static String getCurrencyDisplay(Double value) {
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        currencyFormat.setCurrency(Currency.getInstance("INR"));
        return currencyFormat.format(value);
    }

    /**
     * Only the first TextView child gets the 24 px left padding. A toolbar with no TextView is
     * left unchanged.
     */
    public static void indentActionBarTitle(Toolbar toolbar) {
        for(int i=0; i < toolbar.getChildCount(); i++) {
            if(toolbar.getChildAt(i) instanceof TextView) {
                TextView titleTextView = (TextView)toolbar.getChildAt(i);
                titleTextView.setPadding(24, 0, 0, 0);
                break;
            }
        }
    }

    /**
     * For example, 90061 seconds gives 1 day with 3661 left over, then 1 hour, 1 minute and 1
     * second, which prints "01:01:01+1". The "+days" suffix appears only when days is non-zero.
     * The "en" locale keeps the digits ASCII.
     */
    public static String getTimeDurationDisplay(long totalSeconds) {
        int days, hours, minutes, seconds;
        Locale locale;

        days = (int) (totalSeconds / 86400);
        totalSeconds -= 86400 * days;
        hours = (int) (totalSeconds / 3600);
        totalSeconds -= 3600 * hours;
        minutes = (int) (totalSeconds / 60);
        totalSeconds -= 60 * minutes;
        seconds = (int) totalSeconds;
        locale = new Locale("en");
        return String.format(locale, "%02d", hours) + ":" + String.format(locale, "%02d", minutes) + ":" + String.format(locale, "%02d", seconds) + (days == 0 ? "" : "+" + days) ;
    }

    /**
     * Uses the same split as the short form, but joins only the non-zero parts from string
     * resources, with single spaces between them. For example 3605 seconds gives the hours label
     * for 1, then the seconds label for 5, with no minutes part. 0 seconds returns "".
     */
    public static String getTimeDurationLongDisplay(Context context, long totalSeconds) {
        int days, hours, minutes, seconds;
        Context appContext;
        appContext = context.getApplicationContext();

        days = (int) (totalSeconds / 86400);
        totalSeconds -= 86400 * days;
        hours = (int) (totalSeconds / 3600);
        totalSeconds -= 3600 * hours;
        minutes = (int) (totalSeconds / 60);
        totalSeconds -= 60 * minutes;
        seconds = (int) totalSeconds;
        String durationDisplay = days > 0 ? appContext.getString(R.string.label_days, days) : "";
        durationDisplay = hours > 0 ? durationDisplay + (durationDisplay.equals("") ? "" : " ") + appContext.getString(R.string.label_hours, hours) : durationDisplay;
        durationDisplay = minutes > 0 ? durationDisplay + (durationDisplay.equals("") ? "" : " ") + appContext.getString(R.string.label_minutes, minutes) : durationDisplay;
        durationDisplay = seconds > 0 ? durationDisplay + (durationDisplay.equals("") ? "" : " ") + appContext.getString(R.string.label_seconds, seconds) : durationDisplay;
        return durationDisplay;
    }

    /**
     * For an attempted question, the first format argument is score when the answer is correct and
     * negativeScore negated when it is not, so negativeScore "1" gives -1. Only the string
     * actually used is parsed, and a non-integer value there throws NumberFormatException.
     */
    public static String getQuizQuestionScoreDesc(Context context, String questionTitle, String positionText, boolean attempted, boolean answeredCorrectly, String score, String negativeScore) {
        Context appContext = context.getApplicationContext();
        StringBuilder questionScore = new StringBuilder();

        questionScore.append(appContext.getString(R.string.generic_question_review_info, positionText, questionTitle));
        questionScore.append(" (");

        if (!attempted) {
            questionScore.append(appContext.getString(R.string.generic_question_not_attempted));
        } else {
            questionScore.append(appContext.getString(R.string.generic_question_score
                    , Integer.toString(answeredCorrectly
                            ? Integer.parseInt(score)
                            : Integer.parseInt(negativeScore) * -1
                    )
                    , score
            ));
        }
        questionScore.append(")");
        return questionScore.toString();
    }

    /**
     * Reads "yyyy-MM-dd" from the first 10 characters and subtracts 1 from the month because
     * Calendar months are zero-based. The time-of-day fields keep the current time, but the
     * date-only default-locale format does not show them.
     */
    public static String getLocaleDateDisplay(String datetime) {
        int year, month, day;

        year = Integer.parseInt(datetime.substring(0, 4));
        month = Integer.parseInt(datetime.substring(5, 7)) - 1;
        day = Integer.parseInt(datetime.substring(8, 10));

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);

        Date d = calendar.getTime();
        return DateFormat.getDateInstance().format(d);
    }

    public static String getLocaleDatetimeDisplay(String datetime) {
        return getLocaleDatetimeDisplay(datetime, false, null);
    }

    /**
     * Expects "dd-MM-yyyy hh:mm AM|PM" or "dd-MM-yyyy HH:mm:ss"; a space at index 16 means no
     * seconds and a 12-hour time, otherwise everything after index 16 is the seconds. Input of 16
     * characters or fewer throws. With "02" and "PM", the result is 14:00; "12" is noon with "PM"
     * and midnight with "AM". displayDay must not be null, because it is unboxed.
     */
    public static String getLocaleDatetimeDisplay(String datetime, Boolean displayDay, Context context) {
        int day, month, year, hour, minute, second;
        boolean isAM, isPM;
        String dayOfWeekDesc = "";

        day = Integer.parseInt(datetime.substring(0, 2));
        month = Integer.parseInt(datetime.substring(3, 5)) - 1;
        year = Integer.parseInt(datetime.substring(6, 10));
        // In the 24-hour form, the text from index 17 is the seconds, so neither flag is set and
        // the hour is used as it stands.
        isAM = datetime.substring(17).equals("AM");
        isPM = datetime.substring(17).equals("PM");
        hour = Integer.parseInt(datetime.substring(11, 13));
        minute = Integer.parseInt(datetime.substring(14, 16));
        // In "dd-MM-yyyy HH:mm:ss", index 16 is ':', so the seconds are parsed from index 17 to
        // the end of the string.
        second = datetime.substring(16, 17).equals(" ") ? 0 : Integer.parseInt(datetime.substring(17));

        // The Calendar starts from the current instant. Milliseconds are never set, so they keep
        // their current value, and only the fields set below change.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        if (isAM) {
            calendar.set(Calendar.AM_PM, Calendar.AM);
            calendar.set(Calendar.HOUR, hour % 12);
        } else if (isPM) {
            calendar.set(Calendar.AM_PM, Calendar.PM);
            calendar.set(Calendar.HOUR, hour % 12);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
        }
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        Date d = calendar.getTime();
        // Without a context, or with displayDay false, the plain default-locale date and time are
        // returned. Otherwise the result is prefixed with the localized weekday name and a comma,
        // such as "<Monday>, " followed by the date and time.
        if (!displayDay || context == null) {
            return DateFormat.getDateTimeInstance().format(d);
        } else {
            Context appContext = context.getApplicationContext();
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    dayOfWeekDesc = appContext.getString(R.string.generic_sunday);
                    break;
                case Calendar.MONDAY:
                    dayOfWeekDesc = appContext.getString(R.string.generic_monday);
                    break;
                case Calendar.TUESDAY:
                    dayOfWeekDesc = appContext.getString(R.string.generic_tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    dayOfWeekDesc = appContext.getString(R.string.generic_wednesday);
                    break;
                case Calendar.THURSDAY:
                    dayOfWeekDesc = appContext.getString(R.string.generic_thursday);
                    break;
                case Calendar.FRIDAY:
                    dayOfWeekDesc = appContext.getString(R.string.generic_friday);
                    break;
                case Calendar.SATURDAY:
                    dayOfWeekDesc = appContext.getString(R.string.generic_saturday);
                    break;
            }
            return dayOfWeekDesc + ", " + DateFormat.getDateTimeInstance().format(d);
        }
    }
}

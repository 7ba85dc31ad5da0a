/*
 * Wraps the base context at startup in one localized by GenericUtils.applyLanguage, using the
 * language code saved under "selectedLanguageCode" in the private "Settings" preferences.
 */
package org.valrino.tracker;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class App extends Application {

    public App() {
    }

    @Override
    protected void attachBaseContext(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", MODE_PRIVATE);
        String languageCode = sharedPreferences.getString("selectedLanguageCode", "en");
        // An empty stored value is treated like a missing one.
        if (languageCode == null || languageCode.equals("")) {
            languageCode = "en";
        }
        super.attachBaseContext(GenericUtils.applyLanguage(context, languageCode));
    }
}

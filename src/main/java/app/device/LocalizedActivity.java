/*
 * Wraps its base context in Localizer's localized one and records the language at creation. On
 * resume it recreates itself if the current language differs from the recorded one.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class LocalizedActivity extends Activity {
    public String languageTag;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(Localizer.createLocalizedContext(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        languageTag = Localizer.currentLanguage(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Refreshing the tag tells the next onResume that the current language is already applied, so
     * it does not recreate.
     */
    public void markLanguageApplied() {
        languageTag = Localizer.currentLanguage(this);
    }

    // Recreate when the app language changed while this activity was in the background.
    @Override
    public void onResume() {
        super.onResume();
        if (languageTag != null && !languageTag.equals(Localizer.currentLanguage(this))) recreate();
    }
}

/*
 * Reads the saved language code and makes it the locale of the JVM and of two sets of resources.
 * Call init before any text is loaded, because resources loaded earlier keep the old language.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen on the language screen ("languageToLoad", English by default) to
 * the given context's and the application's resources.
 */
public class ChoiceHelper {

    public Context context;

    public ChoiceHelper(Context context) {
        this.context = context;
    }

    public void init() {
        String code = PreferenceManager.getDefaultSharedPreferences(context).getString("languageToLoad", "en");
        // The saved code is used as the language part of the Locale, with no country.
        Locale locale = new Locale(code);
        // Sets the default Locale, which later Locale-dependent formatting and new contexts pick
        // up.
        Locale.setDefault(locale);
        // Activity and application contexts have separate Resources objects, so each needs the new
        // locale, or strings loaded through the other stay in the old language.
        for (Resources res : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            // Changes a copy, then hands it to updateConfiguration, so the live configuration is
            // swapped in one step.
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}

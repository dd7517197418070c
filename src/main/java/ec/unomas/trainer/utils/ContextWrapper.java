/*
 * Makes a context whose resources resolve for one locale. wrap copies the base configuration, sets
 * the locale on the copy and wraps a context created from it, leaving the base context's own
 * configuration unchanged.
 */
package ec.unomas.trainer.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Gives an activity's base context the locale of the session's language (see attachBaseContext).
 */
public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        // Also changes the process-wide default locale used by formatting elsewhere.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        }
        return new ContextWrapper(context.createConfigurationContext(configuration));
    }
}

package net.dorrerex.yosar.Common;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources use a given language. Locale.getDefault() is left untouched.
 */
public class LocaleHelper {

    /**
     * @param base the context to wrap
     * @param lang a language code such as "en"
     * @return a context built from base with its configuration locale set to lang
     */
    public static Context setLocale(Context base, String lang) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale(lang));
        return base.createConfigurationContext(configuration);
    }
}

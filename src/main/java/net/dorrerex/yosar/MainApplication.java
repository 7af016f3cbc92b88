/*
 * An Application subclass that records itself in onCreate for static access. It holds process-wide
 * flags, including forcedLogout, which the messaging service sets.
 */
package net.dorrerex.yosar;

import android.app.Application;
import android.content.Context;

import net.dorrerex.yosar.Common.LocaleHelper;

public class MainApplication extends Application {

    public static boolean forcedLogout = false;
    public static boolean sessionActive = false;
    private static MainApplication instance;

    /**
     * @return Application instance
     */
    public static MainApplication getInstance() {
        // This is null until onCreate runs.
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}

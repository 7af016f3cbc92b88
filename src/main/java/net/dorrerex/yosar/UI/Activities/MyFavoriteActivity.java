/*
 * Shows the user's favourites as tabs backed by a view pager that uses SubjectsPagerAdapter. On an
 * emulator it shows a toast instead and builds no pager. It closes itself on resume when
 * AppHelper.blockIfMirroring reports mirroring or when MainApplication.forcedLogout is set.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.paperdb.Paper;

import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.EmulatorDetector;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.SubjectsPagerAdapter;

public class MyFavoriteActivity extends AppCompatActivity {

    /**
     * Writes the English language value only when no language is stored yet.
     */
    private void setupLanguage() {

        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));

        if (language == null) {
            Paper.book().write(getString(R.string.settings_language_key),getString(R.string.settings_language_english_value));
        }
    }

    /**
     * Passes the base context through LocaleHelper with "en" before attaching it.
     */
    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_favorite_activity);

        setTitle(getString(R.string.nav_favorite_text));

        setupLanguage();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // On an emulator the pager and tabs are never wired, so the screen stays empty apart from
        // the toast.
        if (EmulatorDetector.isEmulator()) {

            Toast.makeText(this, "You have to use this app on a physical device", Toast.LENGTH_LONG).show();
        } else {

            ViewPager myFavoritePager = findViewById(R.id.favorite_viewpager);
            myFavoritePager.setAdapter( new SubjectsPagerAdapter( getSupportFragmentManager (), this));
            TabLayout mySubjectsTabs = findViewById(R.id.favorite_sliding_tabs);
            mySubjectsTabs.setupWithViewPager(myFavoritePager);

            // With zero elevation the action bar casts no shadow over the tab strip below it.
            getSupportActionBar().setElevation(0);
        }
    }

    /**
     * Checked on every resume, so returning to this screen after a forced logout or while
     * mirroring closes it.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if(AppHelper.blockIfMirroring (this)){

            finish();
        }

        if (MainApplication.forcedLogout) {

           finish();
        }
    }
}

package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import io.paperdb.Paper;

import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.R;

/**
 * Settings screen. It sets the locale and default language the same way as the other activities.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        setTitle(R.string.nav_settings_text);
        initLanguageSettings();
    }

    /**
     * This method initializes the language settings using Paper for this activity
     */
    private void initLanguageSettings(){
        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));
        if(language == null){
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    /**
     * This method  is called by the Android system to set the language for this activity
     * @param newBase the Context to attach to.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is always wrapped with "en", whatever language is stored.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    /**
     * This class represents the app's preference fragment
     */
    public static class YosPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

        /**
         * This method creates this fragment
         * @param savedInstanceState Bundle object
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_main);
            // Uses the same key string as the Paper language entry.
            Preference languagePreference = findPreference(getString(R.string.settings_language_key));
            bindPreferenceSummary(languagePreference);
        }

        /**
         * This method sets the current preference setting to be displayed in the main setting activity
         * @param preference the setting preference
         */
        private void bindPreferenceSummary(Preference preference){
            // The listener is registered and then called once with the stored value, so the
            // summary is filled in when the screen opens and not only after a change.
            preference.setOnPreferenceChangeListener(this);
            // Reads the default SharedPreferences, not the Paper book that initLanguageSettings
            // uses. An unset value comes back as "".
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            String preferenceString = preferences.getString(preference.getKey(), "");
            onPreferenceChange(preference, preferenceString);
        }

        /**
         * This method is called after the current preference is changed to update it's sumamry
         * @param preference the preference that is changed
         * @param newValue new preference value
         * @return boolean
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();
            if(preference instanceof ListPreference){
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                // A value missing from the entries (including "") gives a negative index, and the
                // summary is left unchanged.
                if(prefIndex >= 0){
                    CharSequence[] labels = listPreference.getEntries();
                    preference.setSummary(labels[prefIndex]);
                }
            }else{
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference save the new value.
            return true;
        }
    }

    /**
     * This method controls back button press
     */
    @Override
    public void onBackPressed() {
        // Back finishes and opens MainActivity instead of returning to the previous screen.
        finish();
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
    }

    /**
     * This method controls menu press for this activity
     * @param item menu item that got pressed
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

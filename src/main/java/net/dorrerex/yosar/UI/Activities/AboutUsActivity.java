package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import io.paperdb.Paper;

import java.util.Locale;

import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.R;

/**
 * This class act as the Controller of the About Us Screen. It setup the view and handel the UI and UX logic.
 */

public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every resource this screen loads goes through the context
        // LocaleHelper builds for "en".
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_activity);
        setTitle(getString(R.string.nav_about_us_text));
        initLanguageSettings();
        ImageView sponserImage = findViewById(R.id.about_us_sponser_imag);
        // The sponsor image follows the default Locale, not the "en" context above. A language
        // with neither "ar" nor "en" hides the image, and GONE frees its space.
        String lan = Locale.getDefault().getLanguage();
        if (lan.contains("ar")) {
            sponserImage.setImageResource(R.drawable.sponser_ar);
        } else if (lan.contains("en")) {
            sponserImage.setImageResource(R.drawable.sponser_en);
        } else {
            sponserImage.setVisibility(View.GONE);
        }
    }

    /**
     * Store English/ltr as the language setting if none is set yet
     */
    private void initLanguageSettings() {
        Paper.init(this);
        if (Paper.book().read(getString(R.string.settings_language_key)) == null)
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
    }
}

/*
 * Shows the expired transactions in a vertical RecyclerView, reading the list from a static field
 * on ProfileInfoActivity, so that field must already be filled when this screen opens. The context
 * locale is fixed to English before any view is built, while a stored language setting is only
 * given a default.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.paperdb.Paper;

import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.TransactionAdapter;

public class TransactionHistoryActivity extends AppCompatActivity {
    private void initLanguageSettings() {
        // Paper must be initialised before Paper.book() is used below.
        Paper.init(this);

        String language = Paper.book().read(getString(R.string.settings_language_key));

        // Writes the English default only when no language is stored; an existing choice is left
        // as it is.
        if (language == null) {
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The locale is forced to "en" whatever language Paper holds, because attachBaseContext
        // runs before onCreate reads the setting.
        super.attachBaseContext(LocaleHelper.setLocale(context, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transaction_history_activity);

        setTitle(R.string.transaction_history_text);

        initLanguageSettings();

        RecyclerView rv = findViewById(R.id.transactionHistoryRV);

        TransactionAdapter adapter = new TransactionAdapter(this, ProfileInfoActivity.expiredTransactions, true);

        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rv.setAdapter(adapter);
    }
}

package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import io.paperdb.Paper;

import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.LessonListAdapter;

/**
 * Lists MainActivity.searchResults and opens each one as a recap or a regular lesson.
 */
public class SearchResultsActivity extends AppCompatActivity {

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
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    /**
     * This method creates this activity
     * @param savedInstanceState Bundle object
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        setTitle(R.string.searchResultsActivity_title);
        initLanguageSettings();
        ListView listView = findViewById(R.id.search_listView);
        // The empty view is shown whenever the list has no items.
        listView.setEmptyView(findViewById(R.id.search_empty_view));
        LessonListAdapter adapter = new LessonListAdapter(this, MainActivity.searchResults);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // The position indexes searchResults directly, so the adapter must show that same
                // list in the same order.
                if(MainActivity.searchResults.get(position).isRecap()) {
                    intent = new Intent(SearchResultsActivity.this, RecapLessonActivity.class);
                }else{
                    intent = new Intent(SearchResultsActivity.this, LessonActivity.class);
                }
                // The title is sent under both "lessonTitle" and "title".
                intent.putExtra("lessonTitle", MainActivity.searchResults.get(position).getTitle());
                intent.putExtra("title", MainActivity.searchResults.get(position).getTitle());
                intent.putExtra("lessonId", MainActivity.searchResults.get(position).getId());
                intent.putExtra("bookID", MainActivity.searchResults.get(position).getBookId());
                startActivity(intent);
            }
        });
    }
}

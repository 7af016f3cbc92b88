/*
 * Lists the lessons of one book, chosen by the "bookID" extra ("1" to "4"). Each book gets its own
 * theme, title and header. Lessons come from MainActivity's static per-book lists; when that list
 * is null, a single row is shown instead. Tapping a row opens RecapLessonActivity or
 * LessonActivity with the lesson's title and id, unless the id is null. The screen closes itself
 * on resume whenever MainApplication reports a forced logout.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.Modules.Lesson;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.LessonListAdapter;

public class LessonsActivity extends AppCompatActivity {

    /**
     * Static, so it holds the intent of the most recently created instance.
     */
    public static Intent launchIntent;
    private List<Lesson> lessons;
    private String title = "";
    private String bookId;
    private LinearLayout bookTitleLayout;
    private ImageView bookImageView;
    private TextView allBooksText, bookTextView;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is picked in this switch before super.onCreate and setContentView, which is
        // required for setTheme to style the inflated views.
        launchIntent = getIntent();
        lessons = new ArrayList<>();
        if (launchIntent != null) {
            bookId = launchIntent.getStringExtra("bookID");

            // Each case chooses a theme, a lesson source and a title string. Example: "3" gives
            // IqTheme, MainActivity.iqLessons and the IQ title.
            switch (bookId) {
                case "1": {
                    setTheme(R.style.MathematicsTheme);
                    if (MainActivity.mathematicsLessons != null) {
                        // This assignment shares MainActivity's list object; it does not copy it.
                        lessons = MainActivity.mathematicsLessons;
                    } else {
                        // Adds one Lesson built from null and an empty string, so the list shows
                        // one row instead of none.
                        lessons.add(new Lesson(null,"",1));
                    }
                    title = getString(R.string.mathematics_text);
                    break;
                }
                case "2": {
                    setTheme(R.style.GeometryTheme);
                    if (MainActivity.geometryLessons != null) {
                        lessons = MainActivity.geometryLessons;
                    } else {
                        lessons.add(new Lesson(null,"",2));
                    }
                    title = getString(R.string.geometry_text);
                    break;
                }
                case "3": {
                    setTheme(R.style.IqTheme);
                    if (MainActivity.iqLessons != null) {
                        lessons = MainActivity.iqLessons;
                    } else {
                        lessons.add(new Lesson(null,"",3));
                    }
                    title = getString(R.string.iq_text);
                    break;
                }
                case "4": {
                    setTheme(R.style.ProblemsTheme);
                    if (MainActivity.problemsLessons != null) {
                        lessons = MainActivity.problemsLessons;
                    } else {
                        lessons.add(new Lesson(null,"",4));
                    }
                    title = getString(R.string.problems_text);
                    break;
                }
            }
        } else {
            finish();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lessons_activity);
        initLanguageSetting();
        setTitle(title);
        final LessonListAdapter adapter = new LessonListAdapter(this, lessons);
        final ListView lessonListView = findViewById(R.id.lessons_listView);
        lessonListView.setAdapter(adapter);
        lessonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Recap lessons open RecapLessonActivity and all others open LessonActivity; both
                // receive the same two extras.
                if (lessons.get(position).isRecap()) {
                    intent = new Intent(LessonsActivity.this,RecapLessonActivity.class);
                } else {
                    intent = new Intent(LessonsActivity.this,LessonActivity.class);
                }
                String lessonTitle = lessons.get(position).getTitle();
                Integer lessonId = lessons.get(position).getId();
                // When the row's id is null, only a toast appears and no activity is started.
                if (lessonId == null) {
                    Toast.makeText(LessonsActivity.this, getResources().getString(R.string.go_back_text), Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("lessonTitle", lessonTitle);
                // The Integer is unboxed here, so the extra is stored as an int.
                intent.putExtra("lessonId",lessonId);
                startActivity(intent);
            }
        });

        allBooksText = findViewById(R.id.allbooks_text);
        allBooksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity, running any reverse shared-element transition first.
                supportFinishAfterTransition();
            }
        });

        bookTitleLayout = findViewById(R.id.bookTitle_LinearLayout);
        bookImageView = findViewById(R.id.book_imageView);
        bookTextView = findViewById(R.id.book_textView);

        // Sets the header colour, icon and text from the same bookId. Any value other than "1" to
        // "4" leaves the header as the layout defines it.
        switch (bookId) {
            case "1": {
                bookTitleLayout.setBackgroundColor(getResources().getColor(R.color.Mathematics_color));
                bookImageView.setImageResource(R.drawable.ic_mathematics);
                bookTextView.setText(R.string.mathematics_text);
                break;
            }
            case "2": {
                bookTitleLayout.setBackgroundColor(getResources().getColor(R.color.geometry_color));
                bookImageView.setImageResource(R.drawable.ic_geometry);
                bookTextView.setText(R.string.geometry_text);
                break;
            }
            case "3": {
                bookTitleLayout.setBackgroundColor(getResources().getColor(R.color.iq_color));
                bookImageView.setImageResource(R.drawable.ic_iq);
                bookTextView.setText(R.string.iq_text);
                break;
            }
            case "4": {
                bookTitleLayout.setBackgroundColor(getResources().getColor(R.color.problems_color));
                bookImageView.setImageResource(R.drawable.ic_problems);
                bookTextView.setText(R.string.problems_text);
                break;
            }
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow closes the screen the same way the all-books text does.
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Paper.init must run before book access. An English default is written only when no language
     * is stored yet.
     */
    private void initLanguageSetting() {
        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));
        if (language == null) {
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked every time the screen returns to the foreground; when the flag is set, the list
        // closes instead of being shown again.
        if (MainApplication.forcedLogout)
            finish();
    }
}

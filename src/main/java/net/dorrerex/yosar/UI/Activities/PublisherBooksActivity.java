/*
 * Shows the books passed in the launching intent as a two-column grid, using the intent's "title"
 * extra as the screen title. When no "Books" list is passed, a single placeholder book is shown
 * instead. onCreate must find the progress bar before calling setupRecyclerView, which hides it.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.paperdb.Paper;

import java.util.ArrayList;

import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.Book;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.BooksAdapter;

public class PublisherBooksActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    /**
     * Replaced in onCreate by the list from the intent, or by the one-item placeholder list.
     */
    private ArrayList<Book> books = new ArrayList<>();

    /**
     * Passes the base context through LocaleHelper.setLocale with "en" before any resource is
     * looked up.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    private void initLanguage() {
        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));
        if (language == null) {
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    /**
     * Binds the adapter to the current books list and hides the progress bar right away, since the
     * data already came with the intent.
     */
    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.bookStore_recyclerView);
        BooksAdapter booksAdapter = new BooksAdapter(this, books);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(booksAdapter);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.GeometryTheme);
        setContentView(R.layout.book_store_layout);
        setTitle(getIntent().getStringExtra("title"));
        initLanguage();
        progressBar = findViewById(R.id.progressBar_publishers);
        // getParcelableArrayListExtra returns null when the "Books" extra is missing, which the
        // check below replaces.
        books = getIntent().getParcelableArrayListExtra("Books");
        //adding temporary list if the current selected publisher has no data
        if (getIntent().getParcelableArrayListExtra("Books") == null) {
            books = new ArrayList<>();
            books.add(new Book(" ... ", " ... ", " ... ", "https://az58332.vo.msecnd.net/e88dd2e9fff747f090c792316c22131c/Images/Products43900-1200x1200-1297850.jpg", " ... "));
        }
        setupRecyclerView();

    }
}

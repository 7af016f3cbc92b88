/*
 * Shows exam question images full screen and lets the user switch to a PDF answer for the same
 * item. The "fromLessons" extra picks the mode. With 1, items come from the list in
 * LessonActivity.fromYosExams, and prev/next move currentIndex through it. Otherwise a single
 * image path, PDF path and title arrive as extras and the navigation buttons are hidden. Each path
 * is appended to the portal host, and image URLs also get the "?token=" access-token query.
 * loadImage shows images through Picasso, PdfDownloadTask fetches the answer PDF off the main
 * thread, and showingImage tracks which of the two views is visible.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.Util;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.paperdb.Paper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.R;

public class FromYosExamsActivity extends AppCompatActivity {

    private APIInterface apiService;

    private SharedPreferences userPrefs;

    private PDFView pdfView;
    private PhotoView photoView;
    private ProgressBar progressBar;
    private Button prevButton, nextButton, showAnswerButton;
    private TextView titleView;

    /**
     * Set only in single-item mode; the show-answer handler rebuilds its URLs from these values.
     */
    private String imageUrl, pdfUrl, imageTitle;
    /**
     * Size of the lesson list, set only in lesson mode; the next button treats totalCount - 1 as
     * the last index.
     */
    private int totalCount;

    /**
     * True while the question image is visible; each show-answer click reads it to pick a
     * direction and then flips it.
     */
    private boolean showingImage = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays when
        // AppHelper.isSecureScreenEnabled reports true.
        if (AppHelper.isSecureScreenEnabled())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // requestWindowFeature has to run before setContentView, which follows; calling it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fromyosexams_activity);
        initLanguageSettings();

        photoView = findViewById(R.id.yosExams_image);
        pdfView = findViewById(R.id.yosExams_pdfViewer);
        progressBar = findViewById(R.id.yosExams_img_progressbar);
        prevButton = findViewById(R.id.yosExams_prev_button);
        nextButton = findViewById(R.id.yosExams_next_button);
        showAnswerButton = findViewById(R.id.yosExams_showAnswer_Button);
        titleView = findViewById(R.id.yosExams_title);

        apiService = RetrofitClient.getRetrofit().create(APIInterface.class);
        userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
        // Built once from the stored access token and captured by the click listeners below, which
        // add it to image URLs.
        final String auth = "?token=" + userPrefs.getString("accessToken", "");
        Intent intent = getIntent();
        // Defaults to 0, so any launch without this extra takes the single-item branch.
        final int fromLessons = intent.getIntExtra("fromLessons", 0);

        int index;
        if (fromLessons == 1) {
            // The "position" extra, default 0, seeds currentIndex; e.g. position 2 in a list of 5
            // shows the third item and leaves two more for the next button.
            index = currentIndex = intent.getIntExtra("position", 0);
            // The list is a static field of LessonActivity; when it is null, the activity finishes
            // instead of loading an image.
            if (LessonActivity.fromYosExams != null) {
                loadImage("https://portal.yostek.net" + LessonActivity.fromYosExams.getImagePdfAndAudioList().get(currentIndex).getImage() + auth);
                titleView.setText(LessonActivity.fromYosExams.getImagePdfAndAudioList().get(currentIndex).getTitle());
                totalCount = LessonActivity.fromYosExams.getImagePdfAndAudioList().size();
                currentIndex = index;
            } else
                finish();
        } else {
            imageUrl = getIntent().getStringExtra("imgUrl");
            pdfUrl = getIntent().getStringExtra("pdfUrl");
            imageTitle = getIntent().getStringExtra("imgTitle");
            loadImage("https://portal.yostek.net" + imageUrl + auth);
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            titleView.setText(imageTitle);
        }
        setTitle(getString(R.string.from_yos_exams_text));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with totalCount 5 and currentIndex 4 the toast is shown instead of
                // advancing; otherwise the index moves up by one and the new item's image and
                // title are loaded.
                if (currentIndex == totalCount - 1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_more_photos_text), Toast.LENGTH_LONG).show();
                } else {
                    currentIndex++;
                    String url = "https://portal.yostek.net" + LessonActivity.fromYosExams.getImagePdfAndAudioList().get(currentIndex).getImage();
                    loadImage(url + auth);
                    titleView.setText(LessonActivity.fromYosExams.getImagePdfAndAudioList().get(currentIndex).getTitle());
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the next button, with index 0 as the lower bound.
                if (currentIndex == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_more_photos_text), Toast.LENGTH_LONG).show();
                } else {
                    currentIndex--;
                    String url = "https://portal.yostek.net" + LessonActivity.fromYosExams.getImagePdfAndAudioList().get(currentIndex).getImage();
                    loadImage(url + auth);
                    titleView.setText(LessonActivity.fromYosExams.getImagePdfAndAudioList().get(currentIndex).getTitle());
                }
            }
        });
        showAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromLessons == 1) {
                    if (showingImage) {
                        // Switching to PDF view
                        showAnswerButton.setText(R.string.back_text);

                        // INVISIBLE hides the arrows but keeps their layout space, so the answer
                        // view does not shift.
                        nextButton.setVisibility(View.INVISIBLE);
                        prevButton.setVisibility(View.INVISIBLE);

                        photoView.setVisibility(View.GONE);

                        progressBar.setVisibility(View.VISIBLE);
                        pdfView.setVisibility(View.VISIBLE);
                        // The PDF path comes from the same list item as the current image; this
                        // URL gets no token query.
                        String pdfUrl = "https://portal.yostek.net" + LessonActivity.fromYosExams.getImagePdfAndAudioList().get(currentIndex).getPdf();
                        // A new task is created per click, because an AsyncTask instance can be
                        // executed only once.
                        new PdfDownloadTask().execute(pdfUrl);
                    } else {
                        // Switching back to Image view
                        showAnswerButton.setText(R.string.show_answer_text);
                        nextButton.setVisibility(View.VISIBLE);
                        prevButton.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.VISIBLE);
                        pdfView.setVisibility(View.GONE);
                        loadImage("https://portal.yostek.net" + LessonActivity.fromYosExams.getImagePdfAndAudioList().get(currentIndex).getImage() + auth);
                    }
                } else {
                    if (showingImage) {
                        // Switching to PDF view
                        showAnswerButton.setText(R.string.back_text);


                        photoView.setVisibility(View.GONE);

                        progressBar.setVisibility(View.VISIBLE);
                        pdfView.setVisibility(View.VISIBLE);
                        // The local variable is also named pdfUrl and is already in scope inside
                        // its own initializer, so the field has to be reached through
                        // FromYosExamsActivity.this.
                        String pdfUrl = "https://portal.yostek.net" + FromYosExamsActivity.this.pdfUrl;
                        new PdfDownloadTask().execute(pdfUrl);
                    } else {
                        // Switching back to Image view
                        showAnswerButton.setText(R.string.show_answer_text);

                        photoView.setVisibility(View.VISIBLE);
                        pdfView.setVisibility(View.GONE);
                        loadImage("https://portal.yostek.net" + imageUrl + auth);
                    }
                }
                // Flipped after either branch has run, so the next click goes the other way.
                showingImage = !showingImage;
            }
        });
        ImageView close_icon = findViewById(R.id.yosExams_closeIcon);
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Index of the shown item in the LessonActivity.fromYosExams list; only the navigation buttons
     * change it, and single-item mode does not use it.
     */
    int currentIndex;

    private void loadImage(String url) {
        // The spinner is hidden again by either Picasso callback, so it disappears whether the
        // image or the warning icon ends up shown.
        progressBar.setVisibility(View.VISIBLE);
        // Cancels any pending load into photoView, so a slow earlier image cannot replace the one
        // a later click asked for.
        Picasso.get().cancelRequest(photoView);
        // fetch() starts a separate download of the same URL into Picasso's cache, with no target.
        Picasso.get().load(url).fetch();
        RequestCreator creator = Picasso.get().load(url);
        // fit() scales the image to photoView's measured bounds and waits for layout if needed;
        // the placeholder and error drawables cover the loading and failure states.
        creator.fit();
        creator.placeholder(R.color.white_color);
        creator.error(R.drawable.ic_warning);
        creator.into(photoView, new Callback() {
            @Override
            public void onSuccess() {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Store English/ltr as the language setting if none is set yet
     */
    private void initLanguageSettings() {
        Paper.init(this);
        if (Paper.book().read(getString(R.string.settings_language_key)) == null)
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
    }

    /**
     * Fetches a PDF for pdfView. It yields the body's bytes only for HTTP 200, and null for any
     * other status or an IOException; the connection is released either way.
     */
    private class PdfDownloadTask extends AsyncTask<String, Void, InputStream> {
        @Override
        protected InputStream doInBackground(String... params) {
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL u = new URL(params[0]);
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
                // Any status other than 200, including redirects, leaves inputStream null.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream body = new BufferedInputStream(urlConnection.getInputStream())) {
                        // The whole body is copied into memory, so the returned stream stays
                        // readable after the connection is closed in finally.
                        inputStream = new ByteArrayInputStream(Util.toByteArray(body));
                    }
                }
            } catch (IOException e) {
                // the stream stays null on failure
            } finally {
                if (urlConnection != null) {
                    // Runs on every path, including an IOException after the connection was
                    // opened.
                    urlConnection.disconnect();
                }
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            // Runs on the main thread, so the views can be changed here.
            progressBar.setVisibility(View.GONE);
            // A failed download leaves the viewer empty and tells the user.
            if (inputStream == null) {
                AppHelper.showErrorDialog(FromYosExamsActivity.this, getString(R.string.unjnownError_text));
                return;
            }
            // Loads the in-memory bytes into pdfView, which the show-answer click has already made
            // visible.
            pdfView.fromStream(inputStream).load();
        }
    }
}

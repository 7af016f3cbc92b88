/*
 * Shows one lesson in three collapsible sections: main videos, exercises in a tabbed pager, and
 * YÖS exam items with PDF and audio. onCreate picks a book id and theme from the launch extras,
 * sets the title, binds views, colors the headers and then loads the lesson through Retrofit
 * unless an emulator is detected. The response is stored in static fields, the section named by
 * contentType is opened, and the two lists are built, each with click handling that checks free or
 * premium access and login. Bookmark stars change locally at once and are put back when the server
 * refuses or the call fails.
 */
package net.dorrerex.yosar.UI.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.paperdb.Paper;

import java.util.List;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.DividerItemDecoration;
import net.dorrerex.yosar.Common.EmulatorDetector;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.LessonContent;
import net.dorrerex.yosar.Modules.UserInfo;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.ContentPagerAdapter;
import net.dorrerex.yosar.adapters.LessonVideosAdapter;
import net.dorrerex.yosar.adapters.VideoAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LessonActivity extends AppCompatActivity {
    private APIInterface apiInterface;
    /**
     * Static, so every instance shares it and it outlives a single activity. It is set only from
     * the "entity" extra and cleared in onDestroy; non-null means the lesson was opened for a
     * given section, which also sends back navigation to MainActivity.
     */
    public static String contentType;
    private String bookId;
    /**
     * Filled from each successful lesson response; being static, these hold the last lesson loaded
     * by any instance until the next load replaces them.
     */
    public static LessonContent.LessonData.MainLessonVideo mainLessonVideo;
    public static LessonContent.LessonData.LessonExercises lessonExercises;
    public static LessonContent.LessonData.FromYosExams fromYosExams;
    private VideoAdapter videoAdapter;
    private RecyclerView.LayoutManager videoLayoutManager;
    private RecyclerView mainLessonVideosList;
    private LessonVideosAdapter pdfAudioAdapter;
    private ProgressDialog progressDialog;
    private SharedPreferences userPrefs;
    /**
     * While true, every onResume refetches the premium flag; onCreate resets it to false only on
     * the non-emulator path.
     */
    public static boolean refreshUserInfo = false;
    private CardView exercisesCard, fromYosExamsCard;
    private TextView mainLessonVideosText, lessonExercisesText, fromYosExamsText;
    private RecyclerView fromYosExamsList;
    private RecyclerView.LayoutManager fromYosExamsLayoutManager;
    /**
     * language holds the code from AppHelper and picks the localized title; lessonTitle stays ""
     * if no branch assigns it.
     */
    private String language, lessonTitle = "";
    private ViewPager exercisesPager;
    private TabLayout slidingTabs;
    private CardView mainLessonVideosCard;
    /**
     * Each header click adds one; an odd count means the section is expanded and an even count
     * means collapsed, so all three start collapsed at 0.
     */
    private int mainVideosToggleCount = 0, exercisesToggleCount = 0, examsToggleCount = 0;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Interface resources are always loaded in English; the content language sent to the
        // server comes separately from AppHelper.getLanguageCode.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling, a lesson opened for a specific section also reopens
        // MainActivity.
        if (contentType != null){
            finish();
            startActivity(new Intent(LessonActivity.this, MainActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The value is copied into a local before finish(), so the check does not depend
                // on the static field, which onDestroy sets to null.
                String type = contentType;
                finish();
                if (type != null){
                    startActivity(new Intent(LessonActivity.this, MainActivity.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Chooses bookId from three launch shapes and then a theme from it. With no extras, bookId is
     * "1" and no setTheme call is made, so the manifest theme applies. Example: extras
     * {entity="MainContent", bookID=3} set contentType to "MainContent", bookId to "3" and
     * IqTheme.
     */
    private void resolveThemeAndBook(Bundle extras) {
        if (extras == null) {
            bookId = "1";
        } else {
            if (extras.getString("title") == null) {
                if (extras.getString("entity") == null) {
                    // Neither title nor entity: the book id is read as a string extra from the
                    // LessonsActivity launch intent, or "1" when that intent is null.
                    bookId = LessonsActivity.launchIntent != null ? LessonsActivity.launchIntent.getStringExtra("bookID") : "1";
                } else {
                    contentType = extras.getString("entity");
                    // With entity or title present, bookID is read as an int defaulting to 1 and
                    // turned into a string for the switch below.
                    bookId = String.valueOf(extras.getInt("bookID", 1));
                }
            } else {
                bookId = String.valueOf(extras.getInt("bookID", 1));
            }
            switch (bookId) {
                case "1":
                    setTheme(R.style.MathematicsTheme);
                    break;
                case "2":
                    setTheme(R.style.GeometryTheme);
                    break;
                case "3":
                    setTheme(R.style.IqTheme);
                    break;
                case "4":
                    setTheme(R.style.ProblemsTheme);
                    break;
                // Any id outside 1–4 falls back to the geometry theme.
                default:
                    setTheme(R.style.GeometryTheme);
                    break;
            }
        }
    }

    private void initLanguageStorage() {
        // Paper must be initialised before book() is used; the language key is seeded with the
        // English value only when nothing is stored.
        Paper.init(this);
        if (Paper.book().read(getString(R.string.settings_language_key)) == null) {
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    private void setTitleFromBundle(Bundle extras) {
        if (extras != null) {
            if (extras.getString("title") == null) {
                if (extras.getString("entity") != null) {
                    // These checks are not exclusive, so the last matching code wins; language
                    // "en" gives LessonTitleEn, and a code matching none leaves the title empty.
                    if (language.contains("ar")) {
                        lessonTitle = extras.getString("LessonTitleAr");
                    }
                    if (language.contains("en")) {
                        lessonTitle = extras.getString("LessonTitleEn");
                    }
                    if (language.contains("tr")) {
                        lessonTitle = extras.getString("LessonTitleTr");
                    }
                } else {
                    lessonTitle = extras.getString("lessonTitle");
                }
            } else {
                lessonTitle = extras.getString("title");
            }
            setTitle(lessonTitle);
        } else {
            // finish() only schedules the close; onCreate keeps running, and setupLessonUi makes
            // the same null check.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is set before any content is shown, so the window is never displayed without
        // it.
        if (AppHelper.isSecureScreenEnabled()) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        Bundle bundle = getIntent().getExtras();
        // setTheme inside this call must run before super.onCreate and setContentView, or the
        // inflated views would not pick up the book theme.
        resolveThemeAndBook(bundle);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lesson_activity);
        initLanguageStorage();
        language = AppHelper.getLanguageCode();
        setTitleFromBundle(bundle);
        bindViews();
        setupLessonUi(bundle);
        // On an emulator only the toast appears: the lesson is never requested and the sections
        // stay empty.
        if (EmulatorDetector.isEmulator()) {
            Toast.makeText(this, "You have to use this app on a physical device", Toast.LENGTH_LONG).show();
        } else {
            loadLesson();
            refreshUserInfo = false;
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        // Clearing the statics stops a later LessonActivity from inheriting this one's section
        // request.
        contentType = null;
        bookId = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity finishes when mirroring is blocked or when a forced logout is pending;
        // otherwise it stays open and may refresh the premium flag first.
        if (!AppHelper.blockIfMirroring(this)){
            if (refreshUserInfo) fetchUserInfo();
            if (!MainApplication.forcedLogout) return;
        }
        finish();
    }

    private void bindViews() {
        mainLessonVideosText = findViewById(R.id.mainLessonVideos_text);
        lessonExercisesText = findViewById(R.id.lessonExercises_text);
        fromYosExamsText = findViewById(R.id.lessonFromYosExams_text);
        mainLessonVideosCard = findViewById(R.id.mainLessonVideos_cardView);
        exercisesCard = findViewById(R.id.lessonExercises_cardView);
        fromYosExamsCard = findViewById(R.id.lessonFromYosExams_cardView);
        mainLessonVideosList = findViewById(R.id.mainLessonVideos_listView);
        fromYosExamsList = findViewById(R.id.lessonFromYosExams_listView);
        exercisesPager = findViewById(R.id.viewpager_exercises);

        // The exercises pager and its tabs are set up here, independent of the network response.
        ContentPagerAdapter contentPagerAdapter = new ContentPagerAdapter(
                getSupportFragmentManager(), this);
        exercisesPager.setAdapter(contentPagerAdapter);

        slidingTabs = findViewById(R.id.sliding_tabs_exercises);
        slidingTabs.setupWithViewPager(exercisesPager);

        // apiInterface and userPrefs are created here, so every request and access check depends
        // on bindViews having run first.
        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
    }

    private void setupLessonUi(Bundle extras) {
        if (extras != null) {
            // Book ids 3 and 4 also switch tab text to white when unselected and black when
            // selected, with a black indicator; an id outside 1–4 keeps the layout's colors.
            switch (bookId) {
                case "1":
                    mainLessonVideosText.setBackgroundColor(getResources().getColor(R.color.Mathematics_color));
                    lessonExercisesText.setBackgroundColor(getResources().getColor(R.color.Mathematics_color));
                    fromYosExamsText.setBackgroundColor(getResources().getColor(R.color.Mathematics_color));
                    slidingTabs.setBackgroundColor(getResources().getColor(R.color.Mathematics_color));
                    break;
                case "2":
                    mainLessonVideosText.setBackgroundColor(getResources().getColor(R.color.geometry_color));
                    lessonExercisesText.setBackgroundColor(getResources().getColor(R.color.geometry_color));
                    fromYosExamsText.setBackgroundColor(getResources().getColor(R.color.geometry_color));
                    slidingTabs.setBackgroundColor(getResources().getColor(R.color.geometry_color));
                    break;
                case "3":
                    mainLessonVideosText.setBackgroundColor(getResources().getColor(R.color.iq_color));
                    lessonExercisesText.setBackgroundColor(getResources().getColor(R.color.iq_color));
                    fromYosExamsText.setBackgroundColor(getResources().getColor(R.color.iq_color));
                    slidingTabs.setTabTextColors(getResources().getColor(R.color.white_color), getResources().getColor(R.color.black_color));
                    slidingTabs.setBackgroundColor(getResources().getColor(R.color.iq_color));
                    slidingTabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.black_color));
                    break;
                case "4":
                    mainLessonVideosText.setBackgroundColor(getResources().getColor(R.color.problems_color));
                    lessonExercisesText.setBackgroundColor(getResources().getColor(R.color.problems_color));
                    fromYosExamsText.setBackgroundColor(getResources().getColor(R.color.problems_color));
                    slidingTabs.setBackgroundColor(getResources().getColor(R.color.problems_color));
                    slidingTabs.setTabTextColors(getResources().getColor(R.color.white_color), getResources().getColor(R.color.black_color));
                    slidingTabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.black_color));
                    break;
            }

                    // The three headers share one toggle pattern: expanded shows the list, bold
                    // large text and 16-pixel padding, and collapsed reverses all of these.
                    mainLessonVideosText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mainVideosToggleCount++;

                            if (mainVideosToggleCount % 2 == 0) {
                                mainLessonVideosList.setVisibility(View.GONE);
                                mainLessonVideosText.setTypeface(null, Typeface.NORMAL);
                                mainLessonVideosText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
                                mainLessonVideosText.setTextColor(Color.WHITE);
                                mainLessonVideosCard.setContentPadding(0, 0, 0, 0);
                            } else {
                                mainLessonVideosList.setVisibility(View.VISIBLE);
                                mainLessonVideosText.setTypeface(null, Typeface.BOLD);
                                mainLessonVideosText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
                                mainLessonVideosText.setTextColor(Color.WHITE);
                                mainLessonVideosCard.setContentPadding(16, 16, 16, 16);
                            }
                        }
                    });

                    // Counter goes from 0 to 1, so main videos start expanded, while exercises and
                    // exams stay collapsed.
                    mainLessonVideosText.performClick();

                    // Declared final because the anonymous listener below captures it.
                    final LinearLayout exercisesContainer = findViewById(R.id.lessonExercisesContainer);

                    lessonExercisesText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exercisesToggleCount++;

                            if (exercisesToggleCount % 2 == 0) {
                                exercisesContainer.setVisibility(View.GONE);
                                lessonExercisesText.setTypeface(null, Typeface.NORMAL);
                                lessonExercisesText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
                                lessonExercisesText.setTextColor(Color.WHITE);
                                exercisesCard.setContentPadding(0, 0, 0, 0);
                            } else {
                                exercisesContainer.setVisibility(View.VISIBLE);
                                lessonExercisesText.setTypeface(null, Typeface.BOLD);
                                lessonExercisesText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
                                lessonExercisesText.setTextColor(Color.WHITE);
                                exercisesCard.setContentPadding(16, 16, 16, 16);
                            }
                        }
                    });

                    fromYosExamsText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            examsToggleCount++;

                            if (examsToggleCount % 2 == 0) {
                                fromYosExamsList.setVisibility(View.GONE);
                                fromYosExamsText.setTypeface(null, Typeface.NORMAL);
                                fromYosExamsText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
                                fromYosExamsText.setTextColor(Color.WHITE);
                                fromYosExamsCard.setContentPadding(0, 0, 0, 0);
                            } else {
                                fromYosExamsList.setVisibility(View.VISIBLE);
                                fromYosExamsText.setTypeface(null, Typeface.BOLD);
                                fromYosExamsText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
                                fromYosExamsText.setTextColor(Color.WHITE);
                                fromYosExamsCard.setContentPadding(16, 16, 16, 16);
                            }
                        }
                    });


        } else {
            finish();
        }
    }

    private void loadLesson() {
        // The progress dialog is shown before the request and dismissed by either callback; with
        // no network the screen closes straight away.
        if (AppHelper.isNetworkAvailable(this)) {
            showProgress();
            // A missing lessonId extra is sent as 0.
            fetchLessonContent(getIntent().getIntExtra("lessonId", 0));
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_dialog_title), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Called only when the response had main videos. The adapter must exist before
     * configureVideoList attaches it and before setupVideoClicks sets its listener.
     */
    private void setupVideoList() {
        videoAdapter = new VideoAdapter(this, mainLessonVideo.getImageVideoList());
        configureVideoList();
        // The jump to the last item only happens when the lesson was opened for its main content.
        if (isMainContent()) {
            scrollToLastItem(mainLessonVideo.getImageVideoList(), videoLayoutManager, mainLessonVideosList);
        }
        setupVideoClicks();
    }

    private void configureVideoList() {
        videoLayoutManager = new LinearLayoutManager(getApplicationContext());
        mainLessonVideosList.setHasFixedSize(true);
        mainLessonVideosList.setLayoutManager(videoLayoutManager);
        mainLessonVideosList.setItemAnimator(new DefaultItemAnimator());
        mainLessonVideosList.addItemDecoration(new DividerItemDecoration(mainLessonVideosList.getContext(), LinearLayoutManager.VERTICAL, 20));
        mainLessonVideosList.setAdapter(videoAdapter);
    }

    private void setupVideoClicks() {
        videoAdapter.setListener(new VideoAdapter.OnVideoClickListener() {
            @Override
            public void onItemClick(int position) {
                // An item opens when it is free or the stored premium flag is set; otherwise a
                // logged-in user sees the upgrade offer and anyone else the login prompt.
                if (isItemAccessible(mainLessonVideo.getImageVideoList(), position)) {
                    openVideo(position);
                } else {
                    if (AppHelper.isLoggedIn(userPrefs)) {
                        showUpgradeDialog();
                    } else {
                        showAccessDialog();
                    }
                }
            }

                @Override
                public void onFavoriteClick(int position, ImageView imageView) {
                    // Bookmarking needs a login; notifyItemChanged redraws the row after the local
                    // flag has changed.
                    if (AppHelper.isLoggedIn(userPrefs)) {
                        toggleBookmark(mainLessonVideo.getImageVideoList(), position, imageView);
                        videoAdapter.notifyItemChanged(position);
                    } else {
                        showAccessDialog();
                    }
            }
        });
    }

    private void setupPdfAudioList() {
        // Same build order as setupVideoList, for the exam items; the jump to the last item
        // happens only for a "Questions" request.
        pdfAudioAdapter = new LessonVideosAdapter(this, fromYosExams.getImagePdfAndAudioList());
        configurePdfAudioList();
        if (isQuestions()) {
            scrollToLastItem(fromYosExams.getImagePdfAndAudioList(), fromYosExamsLayoutManager, fromYosExamsList);
        }
        setupPdfAudioClicks();
    }

    private void configurePdfAudioList() {
        // Assigning the layout manager and the adapter to the recycler view
        fromYosExamsLayoutManager = new LinearLayoutManager(getApplicationContext());
        fromYosExamsList.setHasFixedSize(true);
        fromYosExamsList.setLayoutManager(fromYosExamsLayoutManager);
        fromYosExamsList.setItemAnimator(new DefaultItemAnimator());
        fromYosExamsList.addItemDecoration(new DividerItemDecoration(fromYosExamsList.getContext(), LinearLayoutManager.VERTICAL, 20));
        fromYosExamsList.setAdapter(pdfAudioAdapter);

    }

    private void setupPdfAudioClicks() {
        pdfAudioAdapter.setListener(new LessonVideosAdapter.OnVideoClickListener() {
            @Override
            public void onItemClick(int position) {
                // Same access rule as the video list; an accessible item opens the exam screen by
                // its index.
                if (isItemAccessible(fromYosExams.getImagePdfAndAudioList(), position)) {
                    openFromYosExam(position);
                } else {
                    if (AppHelper.isLoggedIn(userPrefs)) {
                        showUpgradeDialog();
                    } else {
                        showAccessDialog();
                    }
                }
            }

            @Override
            public void onFavoriteClick(int position, ImageView imageView) {

                if (AppHelper.isLoggedIn(userPrefs)) {
                    toggleBookmark(fromYosExams.getImagePdfAndAudioList(), position, imageView);
                    pdfAudioAdapter.notifyItemChanged(position);
                } else {
                    showAccessDialog();
                }

            }
        });
    }

    /**
     * The bookmark decision uses the local flag. The flag and the icon change at once, before the
     * server answers. On a failed request a toast is shown, and the flag and icon go back.
     */
    private void toggleBookmark(List<LessonContent.LessonData.SharedContent> imageVideoList, int position, ImageView imageView) {
        // Example: when the item's flag is false, bookmarkItem runs and the star turns golden
        // before the server answers.
        final int contentId = imageVideoList.get(position).getId();

        if (isNotBookmarked(imageVideoList, position)) {
            bookmarkItem(imageVideoList, contentId, imageView, position);
        } else {
            unbookmarkItem(imageVideoList, contentId, imageView, position);
        }
    }

    private void bookmarkItem(List<LessonContent.LessonData.SharedContent> imageVideoList, int contentId, ImageView imageView, int position) {
        // The request is only queued here; Retrofit delivers its callback later on the main
        // thread, so the flag set below is already in place when a failure restores it.
        addBookmark(contentId, imageView, imageVideoList.get(position));
        imageVideoList.get(position).setBookmarked(true);
        imageView.setImageResource(R.drawable.ic_star_golden_24dp);
    }

    private void unbookmarkItem(List<LessonContent.LessonData.SharedContent> imageVideoList, int contentId, ImageView imageView, int position) {
        deleteBookmark(contentId, imageView, imageVideoList.get(position));
        imageVideoList.get(position).setBookmarked(false);
        imageView.setImageResource(R.drawable.ic_star_border_white_24dp);
    }

    private void openVideo(int position) {
        Intent intent = new Intent(LessonActivity.this, PlayerActivity.class);
        intent.putExtra("video_url", mainLessonVideo.getImageVideoList().get(position).getVideo());
        // The boxed id is unboxed so the player gets a plain int extra.
        intent.putExtra("video_id", mainLessonVideo.getImageVideoList().get(position).getId().intValue());
        startActivity(intent);
    }

    private void openFromYosExam(int position) {
        Intent intent = new Intent(LessonActivity.this, FromYosExamsActivity.class);
        // Only the index and a fromLessons value of 1 go into the intent, no item data.
        intent.putExtra("position", position);
        intent.putExtra("fromLessons", 1);
        startActivity(intent);
    }

    private boolean isMainContent() {
        // contains rather than equals, so any type string holding "MainContent" counts.
        return contentType != null && contentType.contains("MainContent");
    }

    private boolean isQuestions() {
        return contentType != null && contentType.contains("Questions");
    }

    private boolean isItemAccessible(List<LessonContent.LessonData.SharedContent> imageVideoList, int position) {
        // The premium flag is read at click time, so a value refreshed by fetchUserInfo applies on
        // the next tap.
        return imageVideoList.get(position).isFree() || userPrefs.getBoolean("isPremiumUser", false);
    }

    private boolean isNotBookmarked(List<LessonContent.LessonData.SharedContent> imageVideoList, int position) {
        return !imageVideoList.get(position).isBookmarked();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showErrorDialog(String msg) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(msg);
        dlgAlert.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Confirming the error also closes the lesson screen; the dialog is skipped when
                // the activity is already finishing.
                if (dialog != null) {
                    dialog.dismiss();
                    finish();
                }
            }
        });
        final Dialog dialog = dlgAlert.create();
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void showProgress() {
        // Created once and reused by later calls; it cannot be cancelled, so the user waits for a
        // callback to dismiss it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(LessonActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_dialog_message));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void fetchLessonContent(int lessonId) {
        // The stored access token is sent as a Bearer header together with the content language
        // and lesson id.
        Call<LessonContent> lessonContentResponseCall = apiInterface.getAuthorizedLessonContent("Bearer " + userPrefs.getString("accessToken", ""), language, lessonId);
        lessonContentResponseCall.enqueue(new Callback<LessonContent>() {
            @Override
            public void onResponse(Call<LessonContent> call, Response<LessonContent> response) {
                // A response that arrives after the activity is gone is ignored, so no dialog or
                // view of a dead screen is touched.
                if (isDestroyed()) {
                    return;
                }
                dismissProgress();
                LessonContent lessonContentApiResponse = response.body();
                if (response.isSuccessful()) {
                    // HTTP success alone is not enough: the body's own success flag must be true,
                    // and otherwise its first error message is shown.
                    if (lessonContentApiResponse.getSuccess()) {
                        try {
                            mainLessonVideo = lessonContentApiResponse.getLessonData().getMainLessonVideo();
                            lessonExercises = lessonContentApiResponse.getLessonData().getLessonExercises();
                            fromYosExams = lessonContentApiResponse.getLessonData().getFromYosExams();

                            // The requested section opens before the lists are filled, so the
                            // header toggles do not wait for the adapters.
                            openRequestedTab();
                            // A section the server left out stays empty, and the others are still
                            // built.
                            if (mainLessonVideo != null)
                                setupVideoList();
                            if (fromYosExams != null)
                                setupPdfAudioList();

                        } catch (NullPointerException e) {
                            // Any null reached while reading the lesson data ends in this toast
                            // rather than a crash.
                            Toast.makeText(LessonActivity.this, "null objects", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        showErrorDialog(lessonContentApiResponse.getErrors().get(0));
                    }
                } else {
                    try {
                        // For a non-2xx status, the first error is taken from the raw error body;
                        // any failure while reading or parsing it shows the generic unknown-error
                        // text.
                        String errorText = AppHelper.parseFirstError(response.errorBody().string());
                        showErrorDialog(errorText);
                    } catch (Exception e) {
                        showErrorDialog(getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<LessonContent> call, Throwable t) {
                if (isDestroyed()) {
                    return;
                }
                dismissProgress();
                // Network failures and timeouts go to AppHelper, which is given the timeout text
                // to show.
                AppHelper.showError(LessonActivity.this, t, getString(R.string.timeout_message));
            }
        });
    }

    private void openRequestedTab() {
        if (contentType != null) {
            // Exercises request: a forPDF extra containing "True" selects pager page 1. The first
            // click collapses the main videos (count 1 to 2), and 500 ms later the exercises
            // section opens (count 0 to 1).
            if (contentType.contains("Exercises")) {
                if (getIntent().getStringExtra("forPDF") != null) {
                    if (getIntent().getStringExtra("forPDF").contains("True")) {
                        exercisesPager.setCurrentItem(1);
                    }
                }
                mainLessonVideosText.performClick();

                lessonExercisesText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lessonExercisesText.performClick();
                    }
                }, 500);


            }
            // Questions request: main videos collapse and the exams list opens, each header count
            // moving by one.
            if (contentType.contains("Questions")) {
                mainLessonVideosText.performClick();
                fromYosExamsText.performClick();
            }
        }
    }

    private void fetchUserInfo() {
        Call<UserInfo> result = apiInterface.getUserInfo("Bearer " + userPrefs.getString("accessToken", ""));
        result.enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                // Only a successful response updates isPremiumUser; a failure or error status
                // keeps the last stored value.
                if (response.isSuccessful()) {
                    userPrefs.edit().putBoolean("isPremiumUser", response.body().getUserData().isPremium()).apply();
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
            }
        });
    }

    /** The server kept its state: the item's flag goes back and the lists redraw their stars. */
    private void restoreBookmark(LessonContent.LessonData.SharedContent content, boolean bookmarked) {
        content.setBookmarked(bookmarked);
        if (videoAdapter != null)
            videoAdapter.notifyDataSetChanged();
        if (pdfAudioAdapter != null)
            pdfAudioAdapter.notifyDataSetChanged();
    }

    public void deleteBookmark(int contentId, ImageView imageView, LessonContent.LessonData.SharedContent content) {

        // The flag was already set to false before this call, so a refusal or failure restores it
        // to true.
        Call<CommonResponse> result = apiInterface.deleteBookMark("Bearer " + userPrefs.getString("accessToken", ""), contentId);
        result.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // The icon was already changed before the request. A toast is shown either way,
                // and a refusal puts the bookmark back.
                if (response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.unBookmarked_successfully_text), Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.unBookmarked_unsuccessfully_text), Toast.LENGTH_LONG).show();
                    restoreBookmark(content, true);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "unBookmarked failure", Toast.LENGTH_LONG).show();
                restoreBookmark(content, true);

            }
        });
    }

    /**
     * The success branch sets the golden star again on the same view, and a refusal or failure
     * sets the flag back to false.
     */
    public void addBookmark(int contentId, ImageView imageView, LessonContent.LessonData.SharedContent content) {

        Call<CommonResponse> result = apiInterface.setBookMark("Bearer " + userPrefs.getString("accessToken", ""), contentId);
        result.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.bookmarked_success_text), Toast.LENGTH_LONG).show();
                    imageView.setImageResource(R.drawable.ic_star_golden_24dp);

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.bookmarked_unsuccessfully_text), Toast.LENGTH_LONG).show();
                    restoreBookmark(content, false);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "bookmarked failure", Toast.LENGTH_LONG).show();
                restoreBookmark(content, false);
            }
        });
    }

    private void showAccessDialog() {
        // The login dialog is not opened while the activity is finishing.
        if (!isFinishing()) {
            AppHelper.showLoginDialog(LessonActivity.this);
        }
    }

    private void showUpgradeDialog() {
        // The upgrade dialog gets an order URL built from the stored user preferences.
        AppHelper.showUpgradeDialog(LessonActivity.this, getString(R.string.upgrade_now_dialog_message_text), getString(R.string.upgrade_now_dialog_title_text), AppHelper.buildOrderUrl(userPrefs));
    }

    private void scrollToLastItem(List<LessonContent.LessonData.SharedContent> items, RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView) {
        // Example: with 5 items the list scrolls to position 4, and that row is flashed on the
        // next draw.
        final int lastPosition = items.size() - 1;
        layoutManager.scrollToPosition(lastPosition);
        // The flash has to wait until the list has laid out after the scroll. The listener removes
        // itself after its first call, so it runs once, and returning true lets that frame draw.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                AppHelper.flashRecyclerItem(LessonActivity.this, recyclerView, lastPosition);
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

}

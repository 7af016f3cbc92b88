/*
 * Shows a fullscreen, portrait-only walkthrough of the app, built from how-to items that the API
 * returns for the device language. onCreate picks a language code and a video link from the
 * default locale, shows a progress dialog, and starts loadHowToData when the device is online. On
 * a successful reply, setupBottomNavigation sorts the active items into four groups by location 0
 * to 3. Each tab of the bottom bar then loads one group into the ViewPager. pageCount is shared
 * state: the tab listener sets it and the page-change listener reads it, so the dot row always
 * matches the group on screen.
 */
package net.dorrerex.yosar.UI.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.paperdb.Paper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.HowTo;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.HowToPagerAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HowToActivity extends AppCompatActivity {
    private APIInterface apiService;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    /**
     * Number of pages in the group now in the pager. The tab listener sets it before the first
     * updateDots call, and onPageSelected reuses it on every swipe.
     */
    private int pageCount;
    private boolean networkAvailable;
    /**
     * Chosen in onCreate from the locale and read only when the video text is tapped.
     */
    private String videoUrl = "";
    private ProgressDialog progressDialog;
    private int currentPosition;
    private List<HowTo.Data> dataList;
    /**
     * Filled once by setupBottomNavigation and never cleared; each tab builds a new adapter over
     * one of these lists.
     */
    private List<HowTo.Data> homeItems, lessonItems, registrationItems, quizItems;
    private ViewPager viewPager;
    private HowToPagerAdapter pagerAdapter;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through LocaleHelper with "en" before the activity attaches to it.
        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));
    }

    /**
     * Rebuilds the indicator row from scratch on each call: it removes the old views, adds `size`
     * faded bullet TextViews, then colours the bullet at `position`. Example: position 1, size 3
     * gives three bullets with the middle one highlighted.
     */
    public void updateDots(int position, int size) {
        dots = new TextView[size];
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226"));
            dots[i].setTextSize(40);
            dots[i].setPadding(3, 0, 3, 0);
            dots[i].setTextColor(getResources().getColor(R.color.transparent_white_color));
            dotsLayout.addView(dots[i]);
        }
        // An empty group (size 0) leaves the row empty, and this check skips the highlight.
        if (dots.length > 0) {
            dots[position].setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Only page selection matters here; the scroll callbacks do nothing.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position, pageCount);
            currentPosition = position;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme, the no-title feature and the fullscreen flag are all set before
        // setContentView. requestWindowFeature must run before content is added to the window.
        setTheme(R.style.HowToTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.how_to_activity);
        initLanguageSetting();

        final TextView watchVideoTextView = findViewById(R.id.how_to_video_text);
        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24 (N); older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            watchVideoTextView.setText(Html.fromHtml(getString(R.string.how_to_video_text), Html.FROM_HTML_MODE_COMPACT));
        } else {
            watchVideoTextView.setText(Html.fromHtml(getString(R.string.how_to_video_text)));
        }

        final ImageView closeIcon = findViewById(R.id.how_to_close_icon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // init Retrofit 2
        apiService = RetrofitClient.getRetrofit().create(APIInterface.class);
        // The group lists exist before any request, so the callback can add to them. The response
        // later replaces dataList with its own list.
        dataList = new ArrayList<>();
        homeItems = new ArrayList<>();
        lessonItems = new ArrayList<>();
        registrationItems = new ArrayList<>();
        quizItems = new ArrayList<>();
        viewPager = findViewById(R.id.slideViewPager);
        dotsLayout = findViewById(R.id.dotsLayout);


        // Network state is checked once. When offline, only a centered toast is shown and no
        // request is sent, so the bottom bar never gets a listener and the pager stays empty.
        networkAvailable = AppHelper.isNetworkAvailable(this);
        // The three branches try, in order, a match on the Arabic setting value ("ar"), then "en",
        // and send anything else as "tr". Example: a French locale "fr" matches neither and loads
        // "tr" data.
        String currentLanguage = Locale.getDefault().getLanguage();
        if (currentLanguage.contains(getString(R.string.settings_language_arabic_value))) {
            videoUrl = "https://www.youtube.com/watch?v=C09GpEKGBHo&feature=youtu.be";
            if (!networkAvailable) {
                Toast toast = Toast.makeText(this, R.string.network_dialog_title, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                showProgressDialog();
                loadHowToData("ar");
            }
        } else if (currentLanguage.contains("en")) {
            videoUrl = "https://www.youtube.com/watch?v=wcdCbWz4uNc&feature=youtu.be";
            if (networkAvailable) {
                showProgressDialog();
                loadHowToData("en");
            } else {
                Toast toast = Toast.makeText(this, R.string.network_dialog_title, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else {
            videoUrl = "https://www.youtube.com/watch?v=R53COHM7CG8";
            if (!networkAvailable) {
                Toast toast = Toast.makeText(this, R.string.network_dialog_title, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                showProgressDialog();
                loadHowToData("tr");
            }
        }


        watchVideoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the link to whatever installed app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                startActivity(intent);
            }
        });
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Runs only after a successful reply whose success flag is true. Items that are inactive, or
     * whose location is not 0 to 3, go into no group and are never shown. Example: an active item
     * with location 2 goes to registrationItems.
     */
    private void setupBottomNavigation() {
        // group the active items by the screen they describe
        for (int i = 0; i < dataList.size(); i++) {
            HowTo.Data currentData = dataList.get(i);
            if (currentData.isActive() && currentData.getHowToLocation() == 0) {
                homeItems.add(currentData);
            } else if (currentData.isActive() && currentData.getHowToLocation() == 1) {
                lessonItems.add(currentData);
            } else if (currentData.isActive() && currentData.getHowToLocation() == 2) {
                registrationItems.add(currentData);
            } else if (currentData.isActive() && currentData.getHowToLocation() == 3) {
                quizItems.add(currentData);
            }
        }

        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Every branch does the same work for its group: it builds a new adapter,
                        // swaps it into the pager, records the group size in pageCount, and
                        // redraws the dots on page 0.
                        switch (item.getItemId()) {
                            case R.id.navigation_home: {
                                pagerAdapter = new HowToPagerAdapter(getApplicationContext(), homeItems);
                                viewPager.setAdapter(pagerAdapter);
                                pageCount = homeItems.size();
                                updateDots(0, homeItems.size());
                                return true;
                            }

                            case R.id.navigation_lessons: {
                                pagerAdapter = new HowToPagerAdapter(getApplicationContext(), lessonItems);
                                viewPager.setAdapter(pagerAdapter);
                                pageCount = lessonItems.size();
                                updateDots(0, lessonItems.size());
                                return true;
                            }

                            case R.id.navigation_registration: {
                                pagerAdapter = new HowToPagerAdapter(getApplicationContext(), registrationItems);
                                viewPager.setAdapter(pagerAdapter);
                                pageCount = registrationItems.size();
                                updateDots(0, registrationItems.size());
                                return true;
                            }

                            case R.id.navigation_quiz: {
                                pagerAdapter = new HowToPagerAdapter(getApplicationContext(), quizItems);
                                viewPager.setAdapter(pagerAdapter);
                                pageCount = quizItems.size();
                                updateDots(0, quizItems.size());
                                return true;
                            }
                        }
                        // Returning false for an unknown id stops the bar from marking that item
                        // as selected.
                        return false;
                    }
                });
        // Selecting home fires the listener above, which puts the home group in the pager as the
        // first screen.
        navView.setSelectedItemId(R.id.navigation_home);


    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it is not left showing on a window
        // that is going away.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Paper.init must run before Paper.book() is used. The English value is written only when no
     * language is stored yet, so an earlier choice is kept.
     */
    private void initLanguageSetting() {
        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));
        if (language == null) {
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    private void loadHowToData(String languageCode) {
        // The call runs asynchronously, and Retrofit on Android delivers these callbacks on the
        // main thread.
        apiService.getHowToData(languageCode).enqueue(new Callback<HowTo>() {
            @Override
            public void onResponse(Call<HowTo> call, Response<HowTo> response) {
                // If the activity has been destroyed, the callback does nothing, so no dialog is
                // shown for a closed screen.
                if (isDestroyed()) return;
                // There are three outcomes here. An HTTP success with the success flag set fills
                // the pager. An HTTP success with the flag cleared shows the first server error. A
                // non-success status shows the raw error body text, or a fixed message if reading
                // the body throws.
                if (response.isSuccessful()) {
                    dismissProgressDialog();
                    final HowTo howTo = response.body();
                    if (howTo.getSuccess()) {
                        dataList = howTo.getDataList();
                        setupBottomNavigation();
                    } else {
                        final String error = howTo.getErrors().get(0);
                        AppHelper.showErrorDialog(HowToActivity.this, error);
                    }
                } else {
                    dismissProgressDialog();
                    try {
                        String error = response.errorBody().string();
                        AppHelper.showErrorDialog(HowToActivity.this, error);
                    } catch (IOException e) {
                        AppHelper.showErrorDialog(HowToActivity.this, getString(R.string.unjnownError_text));
                    }
                }
            }


            @Override
            public void onFailure(Call<HowTo> call, Throwable t) {
                if (isDestroyed()) return;
                // Failures such as no connection or a body that cannot be converted arrive here,
                // and the user sees the throwable's message.
                dismissProgressDialog();
                AppHelper.showErrorDialog(HowToActivity.this, t.getMessage());
            }
        });
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * One dialog is created on first use and reused after that. It is not cancelable, so it stays
     * up until a callback or onDestroy dismisses it.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_dialog_message));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}

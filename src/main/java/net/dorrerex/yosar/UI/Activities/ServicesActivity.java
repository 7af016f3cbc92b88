package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import io.paperdb.Paper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.AD;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.AdPagerAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads ads from the server into a ViewPager and advances it automatically every 2 seconds.
 * Tapping a service only shows a not-active message.
 */
public class ServicesActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private ProgressBar progressBar;
    private List<AD.Data> adItems = new ArrayList<>();
    private APIInterface apiService;
    private int currentPage;
    private TimerTask slideTimerTask;
    private Timer slideTimer;
    private Call<AD> adCall;
    /**
     * Recorded once in onCreate. onDestroy uses it to decide whether a slide task may exist.
     */
    private boolean networkAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.services_activity);
        setTitle(R.string.nav_services_text);
        // Locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initLanguageSettings();
        viewPager = findViewById(R.id.advertising_viewPager);
        apiService = RetrofitClient.getRetrofit().create(APIInterface.class);
        progressBar = findViewById(R.id.progressBar_services);
        networkAvailable = AppHelper.isNetworkAvailable(this);
        if(networkAvailable) {
            loadAdvertisingData();
        }else{
            progressBar.setVisibility(View.GONE);
            Toast toast = Toast.makeText(this, R.string.network_dialog_title, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(networkAvailable) {
            // A request still running is cancelled, so a late reply starts no slider.
            adCall.cancel();
            // The task is still null if the response never arrived or failed, since setupSlider
            // only runs on success. Cancelling the timer ends its thread too.
            if (slideTimerTask != null) {
                slideTimerTask.cancel();
                slideTimer.cancel();
            }
        }
    }

    /**
     * This method loads advertising data from the server
     */
    private void loadAdvertisingData(){
        adCall = apiService.getAdvertisingData();
        adCall.enqueue(new Callback<AD>() {
            @Override
            public void onResponse(Call<AD> call, Response<AD> response) {
                progressBar.setVisibility(View.GONE);
                if(response.isSuccessful()){
                    AD adResponse = response.body();
                    boolean success = adResponse.getSuccess();
                    if(success){
                        // Replaces the initial empty list with the server's list.
                        adItems = adResponse.getDataList();
                        setupSlider();
                    }else{
                        AppHelper.showErrorDialogAndFinish(ServicesActivity.this, "error:\n"+adResponse.getErrors().get(0));
                    }
                }else{
                    try{
                        AppHelper.showErrorDialogAndFinish(ServicesActivity.this, response.errorBody().string());
                    }catch (IOException e){
                        AppHelper.showErrorDialogAndFinish(ServicesActivity.this, getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<AD> call, Throwable t) {
                // Cancelled in onDestroy: the screen is gone and nothing is reported.
                if (call.isCanceled()) return;
                progressBar.setVisibility(View.GONE);
                AppHelper.showErrorDialogAndFinish(ServicesActivity.this, t.getMessage());
            }
        });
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
     * This method sets an image slider that shows the advertised images
     */
    private void setupSlider(){
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
            // A manual swipe updates currentPage, so the auto-advance continues with the page after
            // the one shown, whether the user or the timer chose it.
            currentPage = position + 1;
            }
        };

        AdPagerAdapter adapter = new AdPagerAdapter(this, adItems);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        final Handler handler = new Handler();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Wraps back to the first page once the index reaches the item count. With an
                // empty list it stays at 0.
                if(currentPage == adItems.size()){
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage++, true);
            }
        };

        slideTimer = new Timer();
        slideTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread. The page change is posted to
                // this main-thread Handler because ViewPager may only be changed on the UI thread.
                handler.post(runnable);
            }
        };
        // The first slide comes after 100 ms, then one every 2000 ms.
        slideTimer.schedule(slideTimerTask, 100, 2000);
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
     * This method is the OnClick handler of the views that display the services
     * @param view the clicked view
     */
    public void onServiceClicked(View view) {
        AppHelper.showErrorDialog(this, getString(R.string.serviceNotActiveMessage));
    }
}

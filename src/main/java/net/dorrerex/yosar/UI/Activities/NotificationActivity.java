/*
 * Lists notifications in a RecyclerView, starting from the list passed in the intent. It appends
 * further pages fetched with the stored access token as the user scrolls. The adapter and the
 * activity share one list object, so loadNotifications appends to it and notifies the inserted
 * range. When the intent has a "from" extra, the first row is clicked once it has been laid out.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.paperdb.Paper;

import java.util.ArrayList;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.EndlessRecyclerViewScrollListener;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.Notification;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.NotificationsAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationActivity extends AppCompatActivity {

    /**
     * Last page requested. It starts at 0 and is incremented before each load, so the first
     * scroll-triggered request asks for page 1.
     */
    private int page = 0;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private APIInterface apiInterface;
    private SharedPreferences prefs;
    private ArrayList<Notification.Data> notifications;
    private NotificationsAdapter  adapter;
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Fetches one page with a Bearer header built from the stored access token, or "Bearer " alone
     * when none is stored, plus the current language code. A successful page is appended to the
     * shared list. A body with success false shows only the first error, and a non-2xx response
     * only hides the progress bar.
     */
    private void loadNotifications(int page){

        apiInterface.getNotifications("Bearer " + prefs.getString("accessToken", ""),AppHelper.getLanguageCode(),page).enqueue(new Callback<Notification>() {
            @Override
            public void onResponse(Call<Notification> call, Response<Notification> response) {

                progressBar.setVisibility(View.GONE);
                if(response.isSuccessful()){

                    Notification newNotifications = response.body();
                    if(newNotifications != null){

                        if(newNotifications.getSuccess()){

                            // Example: with 10 rows shown and 5 new items, rows 10 to 14 are
                            // announced as inserted, so existing rows are not rebound.
                            int oldSize = notifications.size();
                            notifications.addAll(newNotifications.getDataList());
                            adapter.notifyItemRangeInserted(oldSize, newNotifications.getDataList().size());
                        }else{

                            AppHelper.showErrorDialog(NotificationActivity.this,newNotifications.getErrors().get(0));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Notification> call, Throwable t) {

                progressBar.setVisibility(View.GONE);
                // On failure, lost connectivity gets a short toast, and any other cause shows the
                // throwable's message in a dialog.
                if(!AppHelper.isNetworkAvailable(NotificationActivity.this)){

                    Toast.makeText(NotificationActivity.this,getString(R.string.network_dialog_title),Toast.LENGTH_LONG).show();
                }else{

                    AppHelper.showErrorDialog(NotificationActivity.this,t.getMessage());
                }
            }
        });
    }

    /**
     * True when the starting intent carries a "from" string extra; onCreate then clicks the first
     * row.
     */
    private boolean hasFromExtra(){

        return getIntent().getStringExtra("from") != null;
    }

    private void setupLanguage(){

        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));

        if (language == null) {
            Paper.book().write(getString(R.string.settings_language_key),getString(R.string.settings_language_english_value));
        }
    }

    /**
     * Waits for the first row to exist before clicking it. The listener runs before each frame
     * until position 0 has a view holder, then clicks that row and removes itself. Returning true
     * lets every frame draw, including ones where the row is not yet there.
     */
    private void clickFirstItemOnDraw() {

        recyclerView.getViewTreeObserver()
                .addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {

                                if(recyclerView.findViewHolderForAdapterPosition(0) != null){

                                    recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
                                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                                }

                                return true;
                            }
                        });
    }

    /**
     * Passes the base context through LocaleHelper with "en" before attaching it.
     */
    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);

        setTitle(getString(R.string.action_notification_title));
        setupLanguage();

        notifications = new ArrayList<>();
        progressBar = findViewById(R.id.progressBar);
        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        prefs = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        if(getIntent() != null){

            // The passed list replaces the empty one created above. The adapter is built
            // afterwards, so it holds this same list that loadNotifications appends to.
            notifications = getIntent().getParcelableArrayListExtra("notifications");
        }

        adapter = new NotificationsAdapter(getApplicationContext(), notifications);
        recyclerView = findViewById(R.id.notification_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        if (hasFromExtra()){

            clickFirstItemOnDraw();
        }

        // Paging is wired only when the network is available at creation; otherwise only the
        // passed notifications are ever shown.
        if(AppHelper.isNetworkAvailable(this)){

            scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                    progressBar.setVisibility(View.VISIBLE);
                    // The listener's own page argument is ignored; the activity's counter decides
                    // which page is requested next.
                    NotificationActivity.this.page++;
                    loadNotifications(NotificationActivity.this.page);
                }
            };

            recyclerView.addOnScrollListener(scrollListener);
        }else{

            Toast.makeText(this,getString(R.string.network_dialog_title),Toast.LENGTH_LONG).show();
        }
    }
}

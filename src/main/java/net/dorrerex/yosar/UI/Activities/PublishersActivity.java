/*
 * Loads the publisher list for the current language code from the server and shows it as a
 * two-column grid. When started with a "publisherPosition" extra, it scrolls to that publisher
 * once the list arrives and clicks it automatically; pressing back then also finishes this screen
 * and opens MainActivity. The position is read at the end of onCreate, after the request is
 * enqueued; since Retrofit posts callbacks to the main thread, no response is handled before
 * onCreate returns.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Modules.Publisher;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.PublishersAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PublishersActivity extends AppCompatActivity {
    private APIInterface apiInterface;
    /**
     * Replaced by the server's list when a load succeeds.
     */
    private List<Publisher.Data> publishers = new ArrayList<>();
    private ProgressBar progressBar;
    /**
     * -1 means no publisher was requested, so nothing is clicked automatically.
     */
    private int publisherPosition = -1;
    private String language;

    /**
     * Every outcome hides the progress bar. Only a success with the server's flag set rebuilds the
     * grid; failures show a dialog with the throwable's message, the first server error or the raw
     * error body.
     */
    private void loadPublishers() {
        apiInterface.getPublisherData(language).enqueue(new Callback<Publisher>() {
            @Override
            public void onFailure(Call<Publisher> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                if (!PublishersActivity.this.isFinishing())

                    AppHelper.showErrorDialog(PublishersActivity.this, t.getMessage());

            }

            @Override
            public void onResponse(Call<Publisher> call, Response<Publisher> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Publisher publisherResponse = response.body();
                    if (publisherResponse.getSuccess()) {
                        publishers = publisherResponse.getDataList();

                        setupRecyclerView();
                    } else {
                        AppHelper.showErrorDialog(PublishersActivity.this, "error:\n" + publisherResponse.getErrors().get(0));
                    }
                } else {
                    try {
                        AppHelper.showErrorDialog(PublishersActivity.this, response.errorBody().string());
                    } catch (IOException e) {
                        AppHelper.showErrorDialog(PublishersActivity.this, getString(R.string.unjnownError_text));
                    }
                }

            }
        });
    }

    /**
     * Creates a new adapter over the current publishers list each time it is called.
     */
    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.bookStore_recyclerView);
        PublishersAdapter adapter = new PublishersAdapter(this, publishers);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // open the requested publisher once its item has been laid out; scrolling there first lays
        // it out even when it lies below the first screen
        if (publisherPosition != -1) {
            layoutManager.scrollToPosition(publisherPosition);
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Runs before every frame until the requested item's view holder exists. It
                    // then clicks that item once and removes itself, and returning true lets each
                    // frame draw normally.
                    if (recyclerView.findViewHolderForAdapterPosition(publisherPosition) != null) {
                        recyclerView.findViewHolderForAdapterPosition(publisherPosition).itemView.performClick();
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });

        }
    }

    /**
     * After the normal back handling, a screen opened for a specific publisher also finishes and
     * opens MainActivity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (publisherPosition != -1) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.GeometryTheme);
        setContentView(R.layout.book_store_layout);
        setTitle(R.string.publishers_text);
        // The language code is read once here and used for the publisher request.
        language = AppHelper.getLanguageCode();
        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        progressBar = findViewById(R.id.progressBar_publishers);
        // Without a network, no request is made: the progress bar is hidden and a centred toast is
        // shown instead.
        if (AppHelper.isNetworkAvailable(this))
            loadPublishers();
        else {
            progressBar.setVisibility(View.GONE);
            Toast t = Toast.makeText(this, R.string.network_dialog_title, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
        // Defaults to -1 when the extra is missing.
        if (getIntent() != null)
            publisherPosition = getIntent().getIntExtra("publisherPosition", -1);
    }
}

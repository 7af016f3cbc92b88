/*
 * Shows the user's subscription state: either a pie chart of used versus remaining days with the
 * current and upcoming packages, or a subscribe prompt, plus a short list of expired purchases.
 * Every figure comes from static fields on ProfileInfoActivity, which onCreate reads once to build
 * the views. Extending or subscribing opens the order page in a browser and sets refreshOnResume.
 * On return, onResume fetches a fresh summary, rewrites those static fields and restarts this
 * activity, so onCreate rebuilds everything from the new values.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import io.paperdb.Paper;

import java.util.ArrayList;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.UserInfo;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.TransactionAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentHistoryActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    private TransactionAdapter transactionHistoryAdapter;
    private RecyclerView transactionHistoryList;

    private TransactionAdapter currentSubscriptionAdapter;
    private RecyclerView currentSubscriptionList;

    private PieChart pieChart;

    private RelativeLayout activePackagesLayout;
    private CardView emptyActivePackageCard;

    private APIInterface apiInterface;

    /**
     * Static, so it keeps its value while the user is in the browser. It is set by openPaymentPage
     * and cleared in onCreate, which stops the restarted instance from fetching again on its own
     * resume.
     */
    public static boolean refreshOnResume;

    // Shows pie values as whole numbers.
    private static class IntegerValueFormatter implements IValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Casts to int, dropping any fraction, and adds a leading space: 12.7 becomes " 12".
            return " " + (int) value;
        }
    }

    private void refreshSubscriptionSummary() {
        // Sends the bearer token and the current language code. State changes only for a 2xx
        // response with a non-null body that reports success; totalDays is the sum, so 20
        // remaining and 10 used show 30 in the chart centre.
        apiInterface.getUserSubscriptionSummary("Bearer " + preferences.getString("accessToken", ""), AppHelper.getLanguageCode()).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getSuccess()) {
                    ProfileInfoActivity.daysRemaining = response.body().getUserData().getSubscriptionSummary().getDaysRemaining();
                    ProfileInfoActivity.daysUsed = response.body().getUserData().getSubscriptionSummary().getDaysUsed();
                    ProfileInfoActivity.totalDays = ProfileInfoActivity.daysRemaining + ProfileInfoActivity.daysUsed;
                    // Both lists are cleared and refilled in place, then the first upcoming entry,
                    // if there is one, is flagged as the one in progress.
                    ProfileInfoActivity.upcomingTransactions.clear();
                    ProfileInfoActivity.expiredTransactions.clear();
                    ProfileInfoActivity.upcomingTransactions.addAll(response.body().getUserData().getSubscriptionSummary().getUpcomingSubscriptions());
                    if (!ProfileInfoActivity.upcomingTransactions.isEmpty()) ProfileInfoActivity.upcomingTransactions.get(0).setIsOnGoing(true);
                    ProfileInfoActivity.expiredTransactions.addAll(response.body().getUserData().getSubscriptionSummary().getExpiredSubscriptions());
                    // Restarting with the same intent rebuilds every view from the updated static
                    // fields instead of updating each view here.
                    finish();
                    startActivity(getIntent());
                }
            }

            // Failures are ignored; refreshOnResume stays true, so the next resume tries again.
            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {

            }
        });
    }

    private void openPaymentPage() {
        // The flag is set before leaving so that coming back from the browser triggers
        // refreshSubscriptionSummary in onResume.
        refreshOnResume = true;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.buildOrderUrl(preferences))));
    }

    private void hideTransactionHistoryText() {
        TextView text = findViewById(R.id.transactionHistoryText);
        text.setVisibility(View.GONE);
    }

    private void setupPieChart() {
        // Builds a donut chart: a hole at 33% of the radius inside a 36% translucent ring, with no
        // description or legend and a 1400 ms ease-in-out vertical animation. The centre text is
        // totalDays followed by the days label.
        pieChart = findViewById(R.id.pieChart);

        pieChart.setUsePercentValues(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setCenterTextTypeface(ResourcesCompat.getFont(this, R.font.stc_bold));
        pieChart.setCenterText(ProfileInfoActivity.totalDays + "\n" + getString(R.string.days_text));
        pieChart.setCenterTextSize(20);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);
        pieChart.setHoleRadius(33f);
        pieChart.setTransparentCircleRadius(36f);
        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);
        pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = pieChart.getLegend();
        l.setEnabled(false);

        pieChart.setEntryLabelTypeface(ResourcesCompat.getFont(this, R.font.stc_bold));
        pieChart.setEntryLabelTextSize(14);
    }

    private void initLanguage() {
        Paper.init(this);

        String language = Paper.book().read(getString(R.string.settings_language_key));

        if (language == null)
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
    }

    private void showActiveSubscription() {
        // Binds the upcoming list to a RecyclerView and the day counts to the chart. setupPieChart
        // must run before setPieChartData because it is what assigns pieChart.
        activePackagesLayout.setVisibility(View.VISIBLE);
        emptyActivePackageCard.setVisibility(View.GONE);

        currentSubscriptionList = findViewById(R.id.currentSubscriptionRV);
        currentSubscriptionAdapter = new TransactionAdapter(getApplicationContext(), ProfileInfoActivity.upcomingTransactions, false);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        currentSubscriptionList.setLayoutManager(manager);
        currentSubscriptionList.setAdapter(currentSubscriptionAdapter);

        setupPieChart();
        setPieChartData(ProfileInfoActivity.daysRemaining);
        Button extend = findViewById(R.id.extendButton);

        extend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentPage();
            }
        });
    }

    private void showSubscribePrompt() {
        activePackagesLayout.setVisibility(View.GONE);
        emptyActivePackageCard.setVisibility(View.VISIBLE);

        Button subscribe = findViewById(R.id.subscribeButton);
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentPage();
            }
        });
    }

    private void setupTransactionHistory() {
        Button seeAllButton = findViewById(R.id.seeAllButton);
        transactionHistoryList = findViewById(R.id.transactionHistoryRV);

        // With more than three expired entries only the first three are shown, through a subList
        // view, and the See All button opens TransactionHistoryActivity. For example, five entries
        // show three plus the button, while three entries show all three.
        if (ProfileInfoActivity.expiredTransactions.size() > 3) {
            transactionHistoryAdapter = new TransactionAdapter(PaymentHistoryActivity.this, ProfileInfoActivity.expiredTransactions.subList(0, 3), true);
            seeAllButton.setVisibility(View.VISIBLE);
            seeAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(PaymentHistoryActivity.this, TransactionHistoryActivity.class));
                }
            });

        } else {
            transactionHistoryAdapter = new TransactionAdapter(PaymentHistoryActivity.this, ProfileInfoActivity.expiredTransactions, true);
        }

        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        transactionHistoryList.setLayoutManager(manager);
        transactionHistoryList.setAdapter(transactionHistoryAdapter);
    }

    private void setPieChartData(float remainingDays) {
        ArrayList<PieEntry> entries = new ArrayList<>();

        // Two slices are added in order, days used then days remaining, and the colours below
        // follow that order: translucent white, then green.
        entries.add(new PieEntry(ProfileInfoActivity.daysUsed, getString(R.string.days_used_text)));
        entries.add(new PieEntry(remainingDays, getString(R.string.days_remaining_text)));

        PieDataSet dataSet = new PieDataSet(entries, "current subscription");

        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);

        dataSet.setSelectionShift(5f);
        dataSet.setColors(getResources().getColor(R.color.transparent_white_color), getResources().getColor(R.color.green_color));


        PieData data = new PieData(dataSet);
        // Percent values are off, so the raw day counts are drawn through IntegerValueFormatter.
        data.setValueFormatter(new IntegerValueFormatter());
        data.setValueTextSize(15f);
        data.setValueTextColor(Color.WHITE);
        data.setValueTypeface(ResourcesCompat.getFont(this, R.font.stc_bold));
        pieChart.setData(data);
        // Clears any highlighted slice and redraws with the new data.
        pieChart.highlightValues(null);
        pieChart.invalidate();
    }

    private boolean hasSubscription() {
        // The user counts as subscribed if any days remain or any upcoming package exists, so a
        // queued package with zero remaining days still shows the chart.
        return ProfileInfoActivity.daysRemaining != 0 || ProfileInfoActivity.upcomingTransactions.size() != 0;
    }

    private boolean hasExpiredSubscriptions() {
        return ProfileInfoActivity.expiredTransactions.size() != 0;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Forces the English locale on this screen, whatever language setting is stored.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_history_activity);
        setTitle(getString(R.string.payment_history_text));

        /**
         * init paper, and read the last language the user has selected,
         * if theres nothing stored it means there's no languange set, its the 1st time user
         * uses this app, and the default is English.
         * */
        initLanguage();
        // Mode 0 is Context.MODE_PRIVATE; this is the same "userInfo" file that the access token
        // is read from.
        preferences = getSharedPreferences("userInfo", 0);
        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);

        activePackagesLayout = findViewById(R.id.activePackagesRl);
        emptyActivePackageCard = findViewById(R.id.emptyActivePackageCV);
        // Cleared before the views are built; see refreshOnResume.
        refreshOnResume = false;

        if (hasSubscription())
            showActiveSubscription();
        else
            showSubscribePrompt();

        if (hasExpiredSubscriptions())
            setupTransactionHistory();
        else
            hideTransactionHistoryText();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate on a fresh start, when the flag has just been
        // cleared, so only a return from the payment page triggers a fetch.
        if (refreshOnResume) {
            refreshSubscriptionSummary();
        }
    }
}

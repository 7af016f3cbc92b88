/*
 * Loads the signed-in user's performance summary from a remote API and shows it as an average
 * percentage, a completed-quiz count, four per-book percentages and a line chart of per-quiz
 * scores. onCreate shows a non-cancelable progress dialog and starts an asynchronous request. The
 * response callback fills the entries list and the book strings, then calls showResults, which
 * dismisses the dialog and builds the chart. The chart, its left axis and its dataset exist only
 * after that point. A popup menu picks the last 10, the last 20 or all quizzes. Each pick
 * recomputes the shown window and its best and worst values, then rebuilds the two limit lines.
 */
package net.dorrerex.yosar.UI.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import com.github.mikephil.charting.charts.LineChart;

import io.paperdb.Paper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.MyMarkerView;
import net.dorrerex.yosar.Modules.UserInfo;
import net.dorrerex.yosar.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuizResultsActivity extends AppCompatActivity implements OnChartValueSelectedListener {

    /**
     * Set from the server summary on a successful response and shown in the first card's subtitle.
     */
    private Integer completedQuizCount = 0;
    private String level;
    /**
     * Each holds text such as "85%" for the book whose id matches the digit. It stays an empty
     * string when the response has no entry for that id.
     */
    private String book1Average;
    private String book2Average;
    private String book3Average;
    private String book4Average;

    /**
     * Replaced wholesale by the server lists on success; the empty lists from onCreate are only
     * defaults.
     */
    private List<UserInfo.UserData.PerformanceSummury.BooksPerformance> booksPerformance;
    private List<UserInfo.UserData.PerformanceSummury.QuizzesPerformance> quizzesPerformance;
    private ProgressDialog progressDialog;

    private Integer averagePercent = 0;

    private LineChart chart;
    /**
     * One entry per quiz, with x as its 1-based position in the server list, y as its average
     * percent and the date text as entry data. Filled once from the response; the chart shows only
     * a tail of it.
     */
    private ArrayList<Entry> entries;
    /**
     * The starting values 101 and -1 lie outside the 0–100 axis. updateChartData overwrites both
     * before setupChart builds limit lines from them.
     */
    private Integer bestScore = 101;
    private Integer worstScore = -1;
    /**
     * Kept as a field so refreshLimitLines can replace the limit lines after a menu choice.
     */
    private YAxis leftAxis;

    private APIInterface apiInterface;

    private TextView averageText, card1Subtitle, mathematicsText,
            geometryText, iqText, problemsText, spinnerText;
    private ImageView spinnerImage;

    /**
     * Private preferences file from which the access token for the API call is read.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // Set before setContentView so the inflated views pick up this theme.
        setTheme(R.style.GeometryTheme);
        setContentView(R.layout.quiz_results_activity);
        setTitle(R.string.nav_quiz_results_text);

        initLanguageSetting();
        // Stays up until showResults or onFailure dismisses it; the user cannot cancel it.
        showProgressDialog();

        averageText = findViewById(R.id.quiz_results_average_text);
        card1Subtitle = findViewById(R.id.quiz_results_card1_subtitle);
        mathematicsText = findViewById(R.id.mathematics_performance_text);
        geometryText = findViewById(R.id.geometry_performance_text);
        iqText = findViewById(R.id.iq_performance_text);
        problemsText = findViewById(R.id.problems_performance_text);
        spinnerImage = findViewById(R.id.quiz_results_spinner_img);
        spinnerText = findViewById(R.id.spinner_text);

        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        preferences = getSharedPreferences("userInfo",Context.MODE_PRIVATE);

        booksPerformance = new ArrayList<>();
        quizzesPerformance = new ArrayList<>();
        book1Average = "";
        book2Average = "";
        book3Average = "";
        book4Average = "";

        // Returns at once. Retrofit delivers the callback later on the main thread, after onCreate
        // has finished.
        fetchUserInfo();

        spinnerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuizzesMenu();
            }
        });

        // Created after the request is queued, but still before any callback can run on the main
        // thread, so the callback always finds a list here.
        entries = new ArrayList<>();
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with the fixed code "en", whatever language value Paper holds.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive the activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * Runs once, from showResults, after the data has arrived. updateChartData must come before
     * the limit lines, because it sets bestScore and worstScore from the data.
     */
    private void setupChart()
    {
        // no description text
        chart = findViewById(R.id.chart1);
        chart.setBackgroundColor(Color.WHITE);
        chart.getDescription().setEnabled(false);
        // enable touch gestures
        chart.setTouchEnabled(true);
        chart.setOnChartValueSelectedListener(this);
        chart.setDrawGridBackground(false);
        MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart
        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        // Fixes the axis at 0–100 to match percentage scores, so zooming does not rescale it to
        // the data.
        leftAxis.setAxisMaximum(100f);
        leftAxis.setAxisMinimum(0f);

        // Starts with the newest 10 quizzes, matching the menu's first option.
        updateChartData(10);

        LimitLine bestLimit = new LimitLine(bestScore, getString(R.string.best_text));
        bestLimit.setLineWidth(4f);
        bestLimit.enableDashedLine(10f, 10f, 0f);
        bestLimit.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        bestLimit.setTextSize(10f);

        LimitLine worstLimit = new LimitLine(worstScore, getString(R.string.worst_text));
        worstLimit.setLineWidth(4f);
        worstLimit.enableDashedLine(10f, 10f, 0f);
        worstLimit.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
        worstLimit.setTextSize(10f);

        // draw limit lines behind data instead of on top
        leftAxis.setDrawLimitLinesBehindData(true);
        xAxis.setDrawLimitLinesBehindData(true);

        // add limit lines
        leftAxis.addLimitLine(bestLimit);
        leftAxis.addLimitLine(worstLimit);

        // Animates the line from left to right over 2.5 seconds on first display.
        chart.animateX(2500);
        // get the legend (only possible after setting data)
        Legend legend = chart.getLegend();

        // modify the legend ...
        legend.setForm(Legend.LegendForm.LINE);
    }
    private void initLanguageSetting()
    {
        // Paper must be initialised before book() is used. The English value is written only when
        // no language is stored yet.
        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));
        if (language == null)
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Pans the chart over 500 ms so the selected point sits in the centre, using the axis of
        // the dataset that holds it.
        chart.centerViewToAnimated(e.getX(), e.getY(), chart.getData().getDataSetByIndex(h.getDataSetIndex())
                .getAxisDependency(), 500);
    }

    @Override
    public void onNothingSelected() {

    }
    /**
     * Shows only the newest count entries. With 25 entries and count 10, entries 15 to 24 are kept;
     * when count is at least the size, the whole list is used.
     */
    private void updateChartData(int count) {
        List<Entry> shownEntries = new ArrayList<>();

        final String legendName;

        if (entries.size() > count) {
            // subList is a view backed by entries, not a copy; with 25 entries and count 10 it
            // spans indices 15 to 24.
            shownEntries = entries.subList(entries.size() - count, entries.size());
        } else {
            shownEntries = entries;
        }

        List<Integer> yData = new ArrayList<>();
        // Each y is cast to int, so fractional scores are truncated, for example 72.9 becomes 72.
        for (int i = 0; i < shownEntries.size(); i++)
            yData.add((int) shownEntries.get(i).copy().getY());

        // Best and worst cover only the shown window. With no entries they become
        // Integer.MIN_VALUE and Integer.MAX_VALUE.
        bestScore = findMaxValue(yData);
        worstScore = findMinValue(yData);

        // The first call, from setupChart, builds and styles a new dataset. Later calls, from the
        // menu, swap values into dataset 0 and notify the set, the data and the chart in turn, so
        // that the styling is kept.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            LineDataSet set1;
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(shownEntries);
            set1.notifyDataSetChanged();
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            legendName = getString(R.string.nav_quiz_results_text);
            LineDataSet set1;
            // create a dataset and give it a type
            set1 = new LineDataSet(shownEntries, legendName);
            set1.setDrawIcons(false);
            set1.enableDashedLine(10f, 5f, 0f);
            set1.setColor(Color.BLACK);
            set1.setCircleColor(Color.BLACK);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15f);
            set1.setValueTextSize(9f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setDrawFilled(true);
            // Fills the area under the line down to the left axis minimum, which is 0 here.
            set1.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                    return chart.getAxisLeft().getAxisMinimum();
                }
            });
            // Gradient drawable fill on API 18 and above; a solid black fill on older devices.
            if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set1.setFillDrawable(ContextCompat.getDrawable(this, R.drawable.fade_));
            } else {
                set1.setFillColor(Color.BLACK);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);
            // set data
            chart.setData(data);
        }
    }

    /**
     * Sorts a copy, so the caller's list keeps its order, and returns the last element. For [70,
     * 40, 90] the sorted copy is [40, 70, 90], giving 90. A null or empty list gives
     * Integer.MIN_VALUE.
     */
    public static Integer findMaxValue(List<Integer> list)
    {

        if (list != null && list.size() != 0) {

            // init list
            List<Integer> sorted = new ArrayList<>(list);
            // sort
            Collections.sort(sorted);
            return sorted.get(sorted.size() - 1);
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Same approach as findMaxValue, but it returns the first element of the sorted copy. [70, 40,
     * 90] gives 40, and a null or empty list gives Integer.MAX_VALUE.
     */
    public Integer findMinValue(List<Integer> list)
    {

        if (list != null && list.size() != 0) {

            // init list
            List<Integer> sorted = new ArrayList<>(list);

            // sort
            Collections.sort(sorted);

            return sorted.get(0);

        }

        return Integer.MAX_VALUE;
    }

    /**
     * Clears every limit line on the left axis and builds new best and worst lines from the
     * current fields. It must run after updateChartData has recomputed those fields.
     */
    private void refreshLimitLines()
    {
        leftAxis.removeAllLimitLines();
        LimitLine bestLimit = new LimitLine(bestScore, getString(R.string.best_text));
        bestLimit.setLineWidth(4f);
        bestLimit.enableDashedLine(10f, 10f, 0f);
        bestLimit.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        bestLimit.setTextSize(10f);

        LimitLine worstLimit = new LimitLine(worstScore, getString(R.string.worst_text));
        worstLimit.setLineWidth(4f);
        worstLimit.enableDashedLine(10f, 10f, 0f);
        worstLimit.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
        worstLimit.setTextSize(10f);

        // draw limit lines behind data instead of on top
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.addLimitLine(bestLimit);
        leftAxis.addLimitLine(worstLimit);
    }

    private void fetchUserInfo()
    {
        // Sends the stored access token as a bearer token; an empty string is used when none is
        // stored.
        Call<UserInfo> call = apiInterface.getUserInfo("Bearer " + preferences.getString("accessToken",""));

        call.enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call,
                                   Response<UserInfo> response) {
                // As on failure, no dialog is shown once the activity is gone.
                if (QuizResultsActivity.this.isDestroyed())
                    return;

                // Two levels of failure apply. A non-2xx status shows the raw error body, and a
                // 2xx reply whose success flag is false shows the first listed error.
                if (response.isSuccessful()) {
                    if (response.body().getSuccess()) {
                        completedQuizCount = response.body().getUserData().getPerformanceSummury().getCompletedQuizCount();
                        booksPerformance = response.body().getUserData().getPerformanceSummury().getBooksPerformanceList();
                        quizzesPerformance = response.body().getUserData().getPerformanceSummury().getQuizzesPerformanceList();
                        averagePercent = response.body().getUserData().getPerformanceSummury().getAveragePercent();
                        level = response.body().getUserData().getPerformanceSummury().getLevel();

                        for(int i = 0; i < quizzesPerformance.size(); i++) {
                            // Keeps the text before the first "T", the date part of a date-T-time
                            // string. A value without "T" is kept whole.
                            String[] date = quizzesPerformance.get(i).getDate().split("T");
                            // x runs 1, 2, 3 in server order, so the chart's x axis is the quiz's
                            // position, not its date.
                            entries.add(new Entry(i + 1, quizzesPerformance.get(i).getAveragePercent(), date[0]));
                        }

                        for (int i = 0; i< booksPerformance.size(); i++){
                            int bookid = booksPerformance.get(i).getBookId();
                            int bookAvg = booksPerformance.get(i).getAveragePercent();
                            // Ids outside 1–4 are ignored. If an id repeats, the last entry for it
                            // wins.
                            switch (bookid) {
                                case 1:
                                    book1Average = String.valueOf(bookAvg) + "%";
                                    break;
                                case 2:
                                    book2Average = String.valueOf(bookAvg) + "%";
                                    break;
                                case 3:
                                    book3Average = String.valueOf(bookAvg) + "%";
                                    break;
                                case 4:
                                    book4Average = String.valueOf(bookAvg) + "%";
                                    break;
                            }
                        }

                        // Called only on full success; the error branches below leave the screen
                        // via the error dialog instead.
                        showResults();

                    } else {
                        AppHelper.showErrorDialogAndFinish(QuizResultsActivity.this, response.body().getErrors().get(0));
                    }
                } else {
                    try {
                        // errorBody().string() reads the stream and can throw IOException. In that
                        // case a generic message is shown instead.
                        AppHelper.showErrorDialogAndFinish(QuizResultsActivity.this, response.errorBody().string());
                    } catch (IOException exe) {
                        AppHelper.showErrorDialogAndFinish(QuizResultsActivity.this, getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                if (QuizResultsActivity.this.isDestroyed())
                    return;
                dismissProgressDialog();
                AppHelper.showErrorDialogAndFinish(QuizResultsActivity.this, t.getMessage());
            }
        });
    }

    private void showResults()
    {
        // Repeats the destroyed check, because the activity can end between the network reply and
        // this call.
        if (QuizResultsActivity.this.isDestroyed())
            return;

        dismissProgressDialog();

        // Builds the chart only now that entries are filled, so its first window shows real data.
        setupChart();

        // For averagePercent 75 the text is "75%" followed by a newline and the localized label.
        String averageInfo = averagePercent + "%\n" + getString(R.string.average_text1);
        averageText.setText(averageInfo);

        String completedQuizCnt = String.valueOf(completedQuizCount);
        String info = getString(R.string.yos_quizzes_results_card1_subtitle) + " " + completedQuizCnt;
        card1Subtitle.setText(info);

        mathematicsText.setText(book1Average);
        geometryText.setText(book2Average);
        iqText.setText(book3Average);
        problemsText.setText(book4Average);

    }

    private void showQuizzesMenu() {

        // The theme wrapper styles the popup; it is anchored to the spinner image.
        ContextThemeWrapper ctw = new ContextThemeWrapper( getApplicationContext(), R.style.MyPopupMenu);
        PopupMenu popup = new PopupMenu(ctw,spinnerImage);

        popup.getMenuInflater().inflate(R.menu.quizzes_count,
                popup.getMenu());
        popup.setOnMenuItemClickListener(new QuizResultsActivity.PopupMenuClickListener());
        popup.show();
    }

    private void showProgressDialog()
    {
        // Built lazily once and reused, so repeated calls show the same dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_dialog_message));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }


    /**
     * Maps each menu item to a window size and a label text. The third option uses entries.size(),
     * which makes updateChartData take the whole list.
     */
    private class PopupMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            int count;

            switch (item.getItemId())
            {
                case R.id.action_last10_option:
                    spinnerText.setText(R.string.spinner_first_option);
                    count = 10;
                    break;
                case R.id.action_last20_option:
                    spinnerText.setText(R.string.spinner_second_option);
                    count = 20;
                    break;
                case R.id.action_allquizzes_option:
                    spinnerText.setText(R.string.spinner_third_option);
                    count = entries.size();
                    break;
                default:
                    // An unknown item returns false and leaves the chart untouched.
                    return false;
            }
            // The data comes first because refreshLimitLines reads the best and worst values
            // computed here. invalidate then redraws with the new lines.
            updateChartData(count);
            chart.animateX(1500);
            refreshLimitLines();
            chart.invalidate();
            return true;
        }
    }
}

/*
 * Checks the quiz-results screen against scores the test creates itself through the stub server,
 * which setUp starts before every test. The main test posts 22 quizzes through the same API
 * interface the app uses and keeps each score in order. It then opens the screen from the main
 * drawer and compares the average, the count, the per-book percentages, the chart's points for
 * each range in the menu, and the marker of the last point. The other two tests cover a user with
 * no quizzes and a session the server has expired. The helpers wait for the screen to load, read
 * the chart, pick a menu item and tap the chart.
 */
package net.dorrerex.yosar.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.Modules.Answer;
import net.dorrerex.yosar.Modules.Quiz2;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J23: the quiz results the stub computes from the quizzes the user took. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class QuizResultsTest {

    /**
     * Application context, set again in setUp before each test.
     */
    private Context app;

    @Before
    public void setUp() {
        // The server has to be running before any test calls StubServer.signIn.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(Activity activity, int id) {
        // The cast means id must name a TextView in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static QuizResultsActivity loaded(Activity activity) {
        // The card subtitle is the sign that the results have arrived: the tests expect it to read
        // the subtitle string followed by the quiz count.
        Host.until(() -> text(activity, R.id.quiz_results_card1_subtitle).startsWith(activity.getString(R.string.yos_quizzes_results_card1_subtitle)));
        // A short extra pause lets the views filled after the subtitle catch up before they are
        // read.
        Host.pass(Duration.ofMillis(50));
        // The cast fails with ClassCastException if the followed or launched activity is not the
        // results screen.
        return (QuizResultsActivity) activity;
    }

    /** The y values the chart draws. */
    private static List<Integer> chart(Activity activity) {
        List<Integer> values = new ArrayList<>();
        LineChart chart = activity.findViewById(R.id.chart1);
        // Only the first data set is read, and each y is cast to int, which drops any fraction;
        // the expected percents are whole numbers, so the lists compare equal.
        for (Entry entry : ((LineDataSet) chart.getData().getDataSetByIndex(0)).getValues()) {
            values.add((int) entry.getY());
        }
        return values;
    }

    /** Picks the results menu's item (0 last 10, 1 last 20, 2 all). */
    private static void menu(Activity activity, int item) {
        // Tapping the spinner image opens a popup; Robolectric's latest popup window is taken to
        // be that one, and its content view is cast to ListView.
        activity.findViewById(R.id.quiz_results_spinner_img).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The view is null and the id 0 because only the position matters; 0 is last 10, 1 last
        // 20, 2 all.
        list.performItemClick(null, item, 0);
        Host.pass(Duration.ofMillis(50));
    }

    private static void tap(LineChart chart, float x) {
        // Only an ACTION_UP is sent, at half the chart's height, with down and event time 0 and no
        // meta state.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
    }

    @Test
    public void drawerShowsTheAveragesAndChartOfTheQuizzesTaken() throws IOException {
        StubServer.signIn("results");
        // The token signIn left in the userInfo preferences; the API calls below need it with the
        // "Bearer " prefix.
        String auth = "Bearer " + app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("accessToken", "");
        // Maps each quiz question id to its book id, read from the stub server's own data file so
        // the test knows which answers it made right.
        Map<Integer, Integer> bookOf = new HashMap<>();
        // The path is relative to the working directory, one level above this module.
        for (JsonElement q : JsonParser.parseReader(new FileReader("../stubs/server/data.json")).getAsJsonObject().getAsJsonArray("quizBank")) {
            bookOf.put(q.getAsJsonObject().get("id").getAsInt(), q.getAsJsonObject().get("bookId").getAsInt());
        }
        // 22 quizzes taken as QuizActivity sends them: books 1 and 3 answered right, 2 and 4 wrong.
        APIInterface api = RetrofitClient.getRetrofit().create(APIInterface.class);
        // Each quiz's score, in the order the quizzes were sent; the chart is compared against
        // slices of this list.
        List<Integer> percents = new ArrayList<>();
        for (int n = 0; n < 22; n++) {
            // Each call starts a new quiz; on an error status body() is null and the test fails
            // here.
            Quiz2.QuizData quiz = api.startQuiz(auth).execute().body().getQuizData();
            List<Answer> answers = new ArrayList<>();
            int right = 0;
            for (Quiz2.QuizData.QuizQA qa : quiz.getQuizQAs()) {
                // Questions from odd books (1 and 3) are answered right and those from even books
                // wrong.
                boolean odd = bookOf.get(qa.getQuizQuestion().getId()) % 2 == 1;
                right += odd ? 1 : 0;
                // A wrong answer is the option after the correct one, wrapping at 5, so correct
                // option 4 gives 0 and the answer always stays in 0..4.
                answers.add(new Answer(qa.getQuizQuestion().getId(), (qa.getQuizQuestion().getCorrectOption() + (odd ? 0 : 1)) % 5));
            }
            assertTrue(api.sentQuizAnswers(auth, quiz.getId(), answers).execute().body().getSuccess());
            // Integer division truncates, so 2 right of 3 gives 66.
            percents.add(right * 100 / quiz.getQuizQAs().size());
        }

        // The drawer handler is called directly, so no drawer has to be opened.
        Activity main = Host.launch(new Intent(app, MainActivity.class));
        ((MainActivity) main).onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_quiz_result));
        QuizResultsActivity results = loaded(Host.follow(main));
        // The expected average is the truncated mean of the 22 scores, e.g. a sum of 1100 gives
        // 50.
        assertEquals(percents.stream().mapToInt(Integer::intValue).sum() / 22 + "%\n" + app.getString(R.string.average_text1),
                text(results, R.id.quiz_results_average_text));
        assertEquals(app.getString(R.string.yos_quizzes_results_card1_subtitle) + " 22", text(results, R.id.quiz_results_card1_subtitle));
        // Odd books show 100% and even books 0%, which assumes the four views are books 1 to 4 in
        // this order.
        assertEquals(List.of("100%", "0%", "100%", "0%"), List.of(text(results, R.id.mathematics_performance_text),
                text(results, R.id.geometry_performance_text), text(results, R.id.iq_performance_text), text(results, R.id.problems_performance_text)));

        // The default range is the last 10 quizzes, indices 12 to 21 of the 22.
        assertEquals(percents.subList(12, 22), chart(results));
        menu(results, 1);
        assertEquals(app.getString(R.string.spinner_second_option), text(results, R.id.spinner_text));
        // Last 20 is indices 2 to 21.
        assertEquals(percents.subList(2, 22), chart(results));
        menu(results, 2);
        assertEquals(percents, chart(results));
        // Going back to the first item shows the last 10 again.
        menu(results, 0);
        assertEquals(percents.subList(12, 22), chart(results));

        // Tapping the last point shows its value and the day it was taken.
        LineChart chart = results.findViewById(R.id.chart1);
        // One pixel from the right edge, where the last point is drawn.
        tap(chart, chart.getWidth() - 1);
        // The marker shows the last score and today's date in UTC.
        assertEquals(List.of(String.valueOf(percents.get(21)), LocalDate.now(ZoneOffset.UTC).toString()),
                Host.texts(chart.getMarker()));
    }

    @Test
    public void aUserWithNoQuizzesSeesZeros() {
        StubServer.signIn("noresults");
        // Launched directly, without the main screen or drawer.
        QuizResultsActivity results = loaded(Host.launch(new Intent(app, QuizResultsActivity.class)));
        assertEquals("0%\n" + app.getString(R.string.average_text1), text(results, R.id.quiz_results_average_text));
        assertEquals(app.getString(R.string.yos_quizzes_results_card1_subtitle) + " 0", text(results, R.id.quiz_results_card1_subtitle));
        // Both texts are joined so one assertion checks that each is empty.
        assertEquals("", text(results, R.id.mathematics_performance_text) + text(results, R.id.problems_performance_text));
        menu(results, 2);
        // Even the all range gives an empty chart for this user.
        assertEquals(List.of(), chart(results));
    }

    @Test
    public void aStaleSessionShowsTheServersAnswerAndCloses() {
        // signIn returns the signed-in user's email, which the test endpoint needs.
        String email = StubServer.signIn("staleresults");
        // Test-only stub endpoint that expires this user's session, so the screen's request is
        // refused.
        StubServer.call("POST", "/__test/expire?email=" + email);
        Activity results = Host.launch(new Intent(app, QuizResultsActivity.class));
        // Polls until an AlertDialog is the latest dialog, showing the server's refusal.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("Unauthorized"));
        // The positive button closes the screen, as the next assertion checks.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(Duration.ofMillis(50));
        assertTrue(results.isFinishing());

        // Left before the answer came: the refusal shows nothing.
        Robolectric.buildActivity(QuizResultsActivity.class, new Intent(app, QuizResultsActivity.class)).create().destroy();
        // The destroyed screen's request is answered before the latest dialog is checked.
        Host.answered();
        // The latest dialog is not showing, so nothing was shown for the destroyed screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Drives the timed quiz screen under Robolectric against the stub server: entry from the toolbar,
 * answering and moving between questions, the summary list and its row menu, submitting, the
 * result text, the details dialog, the countdown, the back confirmation and an expired session.
 * The helpers run in the screen's order: open signs in and stores the name the result greets,
 * start waits for the questions, answer and checked use the five radio buttons in OPTIONS, summary
 * reads the rows, and submit confirms and waits for the result. key reads the answer key from the
 * activity's private quizQAs field by reflection, and result rebuilds the expected result text
 * from counts. Each test launches its own activity, and the stub server is started in setUp.
 */
package net.dorrerex.yosar.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.Modules.Quiz2;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J22: the timed quiz, from the toolbar item to the result text and the details dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class QuizTest {

    /**
     * Option index 0..4 matches the letter at the same index in LETTERS, so option 1 is B.
     */
    private static final int[] OPTIONS = {R.id.quiz_first_option, R.id.quiz_second_option,
            R.id.quiz_third_option, R.id.quiz_fourth_option, R.id.quiz_fifth_option};
    private static final String LETTERS = "ABCDE";

    private Context app;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The host's part: the media information of the time-out sound the activity loads.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.time_out),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private QuizActivity open() {
        // The user name "quiz" is signed in before every quiz run, including each loop in
        // resultTextNamesTheBandOfTheScore.
        StubServer.signIn("quiz");
        // The stored user name is what the greeting and the result text end their first line with,
        // and result() hard-codes it.
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("userName", "Deniz").apply();
        return (QuizActivity) Host.launch(new Intent(app, QuizActivity.class));
    }

    private static String text(Activity activity, int id) {
        // The cast means id must name a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void start(QuizActivity quiz) {
        // The quiz loads only after start, so the test polls until the questions view is visible.
        quiz.findViewById(R.id.quiz_start).performClick();
        Host.until(() -> quiz.findViewById(R.id.quiz_questionsViews).getVisibility() == View.VISIBLE);
    }

    /** Checks the option (0..4; null leaves all unchecked) and goes to the next question. */
    private static void answer(QuizActivity quiz, Integer option) {
        // With null no option is clicked, so a choice the question already had stays checked; the
        // tests rely on this when they revisit a question.
        if (option != null) {
            quiz.findViewById(OPTIONS[option]).performClick();
        }
        quiz.findViewById(R.id.quiz_next_button).performClick();
    }

    private static Integer checked(QuizActivity quiz) {
        // Returns the index of the first checked button, or null when none is checked.
        for (int i = 0; i < OPTIONS.length; i++) {
            if (((RadioButton) quiz.findViewById(OPTIONS[i])).isChecked()) {
                return i;
            }
        }
        return null;
    }

    /** The letters the summary rows show, as "Q1 B" and so on. */
    private static List<String> summary(QuizActivity quiz) {
        // A short wait lets the list lay out its rows first.
        Host.pass(Duration.ofMillis(50));
        RecyclerView list = quiz.findViewById(R.id.quiz_userSelections_list);
        List<String> rows = new ArrayList<>();
        // Only laid-out child views are read; the tall screen in the class config lets all ten
        // rows fit.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row's texts are joined with spaces, e.g. "Q3 --" for an unanswered question.
            rows.add(String.join(" ", Host.texts(list.getChildAt(i))));
        }
        return rows;
    }

    private static AlertDialog dialog() {
        Host.pass(Duration.ofMillis(50));
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void submit(QuizActivity quiz) {
        quiz.findViewById(R.id.quiz_submit).performClick();
        AlertDialog confirm = dialog();
        // The first dialog must be the submit confirmation, not some other one.
        assertEquals(quiz.getString(R.string.submitYourAnswers_text), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The welcome text starting with resultMessage1 marks that the server answered and the
        // result is shown.
        Host.until(() -> text(quiz, R.id.quiz_welcomeText).startsWith(quiz.getString(R.string.resultMessage1)));
    }

    /** The correct options the stub sent with the questions: the test's answer key. */
    @SuppressWarnings("unchecked")
    private static List<Integer> key(QuizActivity quiz) throws ReflectiveOperationException {
        // Reflection on the private field quizQAs: renaming or retyping that field breaks this
        // helper.
        Field field = QuizActivity.class.getDeclaredField("quizQAs");
        field.setAccessible(true);
        List<Integer> key = new ArrayList<>();
        for (Quiz2.QuizData.QuizQA qa : (List<Quiz2.QuizData.QuizQA>) field.get(quiz)) {
            // The key holds correct-option indexes in question order, the same 0..4 scale as
            // OPTIONS.
            key.add(qa.getQuizQuestion().getCorrectOption());
        }
        return key;
    }

    /** The result text for the counts, with the two lines of the score's band. */
    private static String result(Context context, int correct, int wrong, int unanswered) {
        // Integer percent, truncated: 9 of 10 gives 90, which falls in the excellent band; zero
        // questions would divide by zero.
        int percent = correct * 100 / (correct + wrong + unanswered);
        // Bands by upper bound: up to 49, 69, 79, 89, 95, then above 95; the first string heads
        // the text and the second ends it.
        int[] band = percent <= 49 ? new int[]{R.string.tooLooMessage, R.string.tooLowMessage2}
                : percent <= 69 ? new int[]{R.string.looMessage, R.string.lowMessage2}
                : percent <= 79 ? new int[]{R.string.intermediateMessage, R.string.intermediateMessage2}
                : percent <= 89 ? new int[]{R.string.goodMessage, R.string.goodMessage2}
                : percent <= 95 ? new int[]{R.string.excellentMessage, R.string.excellentMessage2}
                : new int[]{R.string.topMessage, R.string.topMessage2};
        // Expected layout: greeting with the name, band line, then correct, wrong and unanswered
        // counts, then the band's second line.
        return context.getString(R.string.resultMessage1) + " Deniz\n" + context.getString(band[0]) + "\n"
                + context.getString(R.string.correctAnswers_text) + " " + correct + "\n"
                + context.getString(R.string.wrongAnswers_text) + " " + wrong + "\n"
                + context.getString(R.string.unAnsweredQuestions_text) + " " + unanswered + "\n"
                + context.getString(band[1]);
    }

    @Test
    public void toolbarQuizAsksAGuestToLogInAndOpensTheQuizForAUser() {
        // Clearing the preferences makes the main screen treat the user as a guest.
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().clear().apply();
        Activity guest = Host.launch(new Intent(app, MainActivity.class));
        shadowOf(guest).clickMenuItem(R.id.action_quiz);
        assertEquals(app.getString(R.string.notLoggedIn_text), message(dialog()));
        // A guest gets only the dialog; no activity is started.
        assertNull(shadowOf(guest).getNextStartedActivity());

        StubServer.signIn("quizbar");
        Activity main = Host.launch(new Intent(app, MainActivity.class));
        shadowOf(main).clickMenuItem(R.id.action_quiz);
        // After sign-in the same toolbar item starts the quiz screen.
        assertTrue(Host.follow(main) instanceof QuizActivity);
    }

    @Test
    public void quizRunsFromWelcomeToResultAndDetails() {
        QuizActivity quiz = open();
        // Before start the welcome text greets the stored name.
        assertEquals("Hello Deniz\n" + quiz.getString(R.string.welcome_text), text(quiz, R.id.quiz_welcomeText));
        start(quiz);
        assertEquals("Q1/Q10", text(quiz, R.id.quiz_question_number));
        // Picasso fits the image once the view is drawn, so frames have to pass.
        Host.until(Duration.ofMillis(20), () -> quiz.findViewById(R.id.quiz_progress).getVisibility() == View.GONE);
        // The simple class name is compared because the drawable type is not visible to the test.
        assertEquals("PicassoDrawable", ((ImageView) quiz.findViewById(R.id.quiz_questions_options_image)).getDrawable().getClass().getSimpleName());

        // Each question keeps its own choice: Q2 starts empty, and going back shows Q1's B again.
        answer(quiz, 1);
        // Moving on leaves Q2 with no option checked.
        assertEquals("Q2/Q10", text(quiz, R.id.quiz_question_number));
        assertNull(checked(quiz));
        // D is checked on Q2, then the test goes back without pressing next.
        quiz.findViewById(OPTIONS[3]).performClick();
        quiz.findViewById(R.id.quiz_prev_button).performClick();
        assertEquals("Q1/Q10", text(quiz, R.id.quiz_question_number));
        // Q1 shows B again.
        assertEquals(Integer.valueOf(1), checked(quiz));
        answer(quiz, 1);
        // Q2's D, checked before going back, was kept.
        assertEquals(Integer.valueOf(3), checked(quiz));
        // The expected choice per question, index 0 for Q1; null means unanswered. Q1 and Q2 are
        // already answered with 1 and 3.
        Integer[] choices = {1, 3, null, 0, 4, 2, 0, 1, null, 3};
        // Answers Q2 to Q9 from the array, ending on Q10.
        for (int i = 1; i < 9; i++) {
            answer(quiz, choices[i]);
        }
        // So is the last question's, and next there still opens the summary.
        quiz.findViewById(OPTIONS[3]).performClick();
        // Goes back to Q9 before moving forward.
        quiz.findViewById(R.id.quiz_prev_button).performClick();
        // Q9 keeps its empty choice and the screen moves to Q10.
        answer(quiz, null);
        // Q10's D, checked before going back, is still set.
        assertEquals(Integer.valueOf(3), checked(quiz));
        // Next on the last question opens the summary.
        answer(quiz, null);
        List<String> rows = summary(quiz);
        // One row per question, ten in all.
        assertEquals(10, rows.size());
        assertEquals("Q1 B", rows.get(0));
        assertEquals("Q3 --", rows.get(2));
        assertEquals("Q10 D", rows.get(9));

        // The row's menu changes Q3's choice to C.
        RecyclerView list = quiz.findViewById(R.id.quiz_userSelections_list);
        // Opens the overflow menu of the third row, which is Q3.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.quiz_overflow).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        // The menu has six entries, one more than the five options.
        assertEquals(6, menu.getAdapter().getCount());
        // Position 2 is option C.
        menu.performItemClick(null, 2, 0);
        // The expected choices follow the change so the details check below stays in step.
        choices[2] = 2;
        assertEquals("Q3 C", summary(quiz).get(2));

        // Saying no to the confirmation sends nothing; yes sends the answers and shows the result.
        quiz.findViewById(R.id.quiz_submit).performClick();
        // The negative button dismisses without sending; the questions stay visible.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.pass(Duration.ofMillis(50));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_questionsViews).getVisibility());
        submit(quiz);
        // Kept to compare with the counts found in the details dialog.
        String result = text(quiz, R.id.quiz_welcomeText);
        // After submitting, the start button reads the close text.
        assertEquals(quiz.getString(R.string.close_text), text(quiz, R.id.quiz_start));

        // The details dialog: each question's correct and chosen letter, green when they match.
        quiz.findViewById(R.id.quiz_detail).performClick();
        Host.pass(Duration.ofMillis(100));
        // The details list is read from the latest dialog.
        RecyclerView details = ShadowDialog.getLatestDialog().findViewById(R.id.quiz_details_list);
        assertEquals(10, details.getAdapter().getItemCount());
        int correct = 0;
        for (int i = 0; i < 10; i++) {
            // Scrolling first makes sure the row has a view holder; without it
            // findViewHolderForAdapterPosition could return null.
            details.scrollToPosition(i);
            Host.pass(Duration.ofMillis(20));
            View row = details.findViewHolderForAdapterPosition(i).itemView;
            TextView chosen = row.findViewById(R.id.quiz_details_userSelection);
            String right = text(row, R.id.quiz_details_correctOption);
            // The chosen letter, or "--" for the unanswered Q9.
            assertEquals(choices[i] == null ? "--" : String.valueOf(LETTERS.charAt(choices[i])), chosen.getText().toString());
            // Text equality of the correct and chosen letters decides the match and the expected
            // colour.
            boolean match = right.contentEquals(chosen.getText());
            correct += match ? 1 : 0;
            assertEquals(quiz.getColor(match ? R.color.green_color : R.color.red_color), ((ColorDrawable) chosen.getBackground()).getColor());
        }
        // Of ten questions, only Q9 is unanswered, so wrong is 9 minus correct; the result must
        // match these counts.
        assertEquals(result(quiz, correct, 9 - correct, 1), result);

        // Once finished, the start button closes the quiz.
        quiz.findViewById(R.id.quiz_start).performClick();
        // Once the quiz is finished, the start button finishes the activity.
        assertTrue(quiz.isFinishing());
    }

    private static String text(View row, int id) {
        // Overload for reading a text inside a list row rather than an activity.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void resultTextNamesTheBandOfTheScore() throws ReflectiveOperationException {
        // 10 questions: 100% top, 90 excellent, 80 good, 70 intermediate, 50 low, 40 very low.
        for (int correct : new int[]{10, 9, 8, 7, 5, 4}) {
            // Each score gets a new activity and a new quiz, so the key is read again each time.
            QuizActivity quiz = open();
            start(quiz);
            // The key is available only after start has loaded the questions.
            List<Integer> key = key(quiz);
            for (int i = 0; i < 10; i++) {
                // The first correct questions get the key's option, the rest the next option
                // modulo 5, which is always wrong.
                answer(quiz, i < correct ? key.get(i) : (key.get(i) + 1) % 5);
            }
            submit(quiz);
            // E.g. 7 correct gives 70, which result() puts in the intermediate band.
            assertEquals(result(quiz, correct, 10 - correct, 0), text(quiz, R.id.quiz_welcomeText));
        }
    }

    @Test
    public void timerCountsDownAndEndsInAReadOnlySummary() {
        QuizActivity quiz = open();
        start(quiz);
        // The countdown starts at 99 : 59, and one second later reads 99 : 58.
        assertEquals("99 : 59", text(quiz, R.id.quiz_time_TextView));
        Host.pass(Duration.ofSeconds(1));
        assertEquals("99 : 58", text(quiz, R.id.quiz_time_TextView));
        // Q1 gets A and Q2 none, leaving Q3 on screen with the summary hidden.
        answer(quiz, 0);
        answer(quiz, null);
        assertEquals(View.GONE, quiz.findViewById(R.id.quiz_userSelections_list).getVisibility());

        // Passing 100 minutes runs the countdown past its end.
        Host.pass(Duration.ofMinutes(100));
        assertEquals("00 : 00", text(quiz, R.id.quiz_time_TextView));
        // Time running out opens the summary by itself.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_userSelections_list).getVisibility());
        // The summary lists only the two questions visited before time ran out.
        assertEquals(List.of("Q1 A", "Q2 --"), summary(quiz));
        // Time is over: the row's menu only says so, and back now asks the summary's question.
        RecyclerView list = quiz.findViewById(R.id.quiz_userSelections_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.quiz_overflow).performClick();
        // After time is over, a row's menu only shows a toast and no longer lets the choice
        // change.
        assertEquals(quiz.getString(R.string.timeIsOver_text), ShadowToast.getTextOfLatestToast());
        quiz.onBackPressed();
        AlertDialog leave = dialog();
        // Back now shows the second close message, not the one shown before the quiz starts.
        assertEquals(quiz.getString(R.string.quizCloseConfirmedDialogMessage2), message(leave));
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.pass(Duration.ofMillis(50));
        // The negative button keeps the screen open.
        assertFalse(quiz.isFinishing());

        // What was answered before the time ran out is still sent.
        submit(quiz);
        String result = text(quiz, R.id.quiz_welcomeText);
        // Only Q1 was answered, so 9 of the 10 are unanswered; the full text is the failure
        // message.
        assertTrue(result, result.contains(quiz.getString(R.string.unAnsweredQuestions_text) + " 9\n"));
    }

    @Test
    public void backAsksBeforeLeavingAndAStaleSessionShowsTheServersAnswer() {
        QuizActivity quiz = open();
        // Back before starting asks for confirmation with the first close message.
        quiz.onBackPressed();
        AlertDialog leave = dialog();
        assertEquals(quiz.getString(R.string.quizCloseConfirmedDialogMessage), message(leave));
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(Duration.ofMillis(50));
        // Confirming finishes the screen.
        assertTrue(quiz.isFinishing());

        String email = StubServer.signIn("quizstale");
        QuizActivity stale = (QuizActivity) Host.launch(new Intent(app, QuizActivity.class));
        // The session expires after launch but before start, so the quiz request is the one
        // refused.
        StubServer.call("POST", "/__test/expire?email=" + email);
        stale.findViewById(R.id.quiz_start).performClick();
        // Polls for a new AlertDialog that is showing, not the earlier close dialog.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != leave
                && ShadowDialog.getLatestDialog().isShowing());
        // The message is also the failure message, so a failing run shows what the server said.
        assertTrue(message(dialog()), message(dialog()).contains("Unauthorized"));
        // After the refusal the welcome views stay visible.
        assertEquals(View.VISIBLE, stale.findViewById(R.id.quiz_welcomeViews).getVisibility());
    }
}

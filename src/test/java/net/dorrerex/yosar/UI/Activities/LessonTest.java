/*
 * Robolectric tests for LessonActivity and RecapLessonActivity against StubServer. They cover
 * opening a lesson directly or through a push via SplashScreen, expanding and collapsing its
 * sections, gating of paid items, error and offline handling, and bookmark stars kept in step with
 * the server. Most helpers wrap a wait: loaded until the main list has an adapter, row until rows
 * are laid out, and tapStar until a new toast shows that the bookmark request answered. star
 * identifies an icon by the drawable resource it came from, and bookmarksOnServer reads the
 * favorites API directly, so the tests compare what the rows show with what the server holds.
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
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.Modules.Favorite;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;
import net.dorrerex.yosar.fragments.LessonListFragment;
import net.dorrerex.yosar.fragments.LessonListFragment2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** J14 lesson, J15 recap lesson and J16 bookmarks, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    /**
     * The application context, used for preferences, strings and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts the server. The static fields below outlive any single activity in the
        // JVM, so they are reset here.
        StubServer.start();
        // A new process starts without the last push's content type or a pending forced log-out.
        LessonActivity.contentType = null;
        MainApplication.forcedLogout = false;
    }

    /** Opens a lesson as a search result does, and waits for its content. */
    private static Activity openLesson(int lessonId, String title, int bookId) {
        Activity lesson = Host.launch(new Intent(RuntimeEnvironment.getApplication(), LessonActivity.class)
                .putExtra("lessonTitle", title).putExtra("title", title).putExtra("lessonId", lessonId).putExtra("bookID", bookId));
        return loaded(lesson);
    }

    private static Activity loaded(Activity lesson) {
        RecyclerView main = lesson.findViewById(R.id.mainLessonVideos_listView);
        // The adapter appears only once the lesson content has arrived. The extra 50 ms lets the
        // rows bind.
        Host.until(() -> main.getAdapter() != null);
        Host.pass(Duration.ofMillis(50));
        return lesson;
    }

    private static RecyclerView list(Activity lesson, int id) {
        return lesson.findViewById(id);
    }

    /** The exercise tab's list: LessonListFragment2 holds the videos, LessonListFragment the PDFs. */
    private static RecyclerView tab(Activity lesson, Class<? extends Fragment> type) {
        // Searches the support fragments, and the first fragment of the requested type wins. If
        // none exists, the test fails with an AssertionError naming the missing type.
        for (Fragment fragment : ((FragmentActivity) lesson).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.requireView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View row(RecyclerView list, int position) {
        Host.pass(Duration.ofMillis(50));
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the 50 ms
        // pass comes first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int star(RecyclerView list, int position, int starId) {
        // getCreatedFromResId tells which drawable resource the icon was loaded from, so stars are
        // compared by R.drawable id rather than by pixels.
        return shadowOf(((ImageView) row(list, position).findViewById(starId)).getDrawable()).getCreatedFromResId();
    }

    private static void tapStar(RecyclerView list, int position, int starId) {
        // The count is taken before the tap, so the wait is for a new toast and not one shown
        // earlier.
        int toasts = ShadowToast.shownToastCount();
        row(list, position).findViewById(starId).performClick();
        Host.until(() -> ShadowToast.shownToastCount() > toasts);
        Host.pass(Duration.ofMillis(50));
    }

    /** The texts the view shows once laid out. */
    private static List<String> texts(View view) {
        Host.pass(Duration.ofMillis(50));
        return Host.texts(view);
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        Host.pass(Duration.ofMillis(50));
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserts the dialog is showing before the cast. A latest dialog that is not an
        // AlertDialog would fail with ClassCastException.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        // Takes the first text under the dialog's message view.
        return Host.texts(dialog.findViewById(android.R.id.message)).get(0);
    }

    private static Set<Integer> bookmarksOnServer() throws IOException {
        // Reads the same userInfo preferences the app writes and falls back to "" when no token is
        // stored.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("accessToken", "");
        Set<Integer> ids = new TreeSet<>();
        // The call runs synchronously on the test thread. Collecting into a TreeSet ignores order
        // and duplicates, so Set equality against Set.of compares ids only.
        for (Favorite.MyFavorite favorite : RetrofitClient.getRetrofit().create(APIInterface.class)
                .getUserFavorites("Bearer " + token, "en").execute().body().getMyFavorites()) {
            ids.add(favorite.getId());
        }
        return ids;
    }

    private static Activity fromPush(String... extras) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class);
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        Activity splash = Host.launch(push);
        // Waits out the two-second splash, then follows to the lesson it started and waits for its
        // content.
        Host.pass(Duration.ofSeconds(2));
        return loaded(Host.follow(splash));
    }

    private static boolean flashed(RecyclerView list, int position) {
        // A flashed row is one whose background is a ColorDrawable of transparent_white_color; any
        // other background type makes the cast fail.
        return ((ColorDrawable) row(list, position).getBackground()).getColor()
                == RuntimeEnvironment.getApplication().getColor(R.color.transparent_white_color);
    }

    @Test
    public void showsTheThreeSectionsWithTheLessonJustLoaded() {
        StubServer.signIn("lesson");
        Activity angles = openLesson(201, "Angles", 2);
        assertEquals("Angles", angles.getTitle().toString());
        // Main videos open first; exercises and exam questions wait collapsed.
        assertEquals(List.of("Angles - part 1", "Angles - part 2"), texts(list(angles, R.id.mainLessonVideos_listView)));
        // At first both the exercises container and the exam questions list are GONE.
        assertEquals(View.GONE, angles.findViewById(R.id.lessonExercisesContainer).getVisibility());
        assertEquals(View.GONE, list(angles, R.id.lessonFromYosExams_listView).getVisibility());

        // Tapping a section heading expands it; tapping the main videos heading afterwards
        // collapses that list.
        angles.findViewById(R.id.lessonFromYosExams_text).performClick();
        RecyclerView questions = list(angles, R.id.lessonFromYosExams_listView);
        assertEquals(List.of("Angles - exam question 1", "Angles - exam question 2"), texts(questions));
        assertEquals(R.drawable.ic_star_border_black_24dp, star(questions, 1, R.id.favorite_imageView));
        angles.findViewById(R.id.mainLessonVideos_text).performClick();
        assertEquals(View.GONE, list(angles, R.id.mainLessonVideos_listView).getVisibility());

        // A second lesson's exercise tabs show its own items, not the first lesson's.
        for (Object[] lesson : new Object[][]{{201, "Angles"}, {202, "Triangles"}}) {
            Activity shown = openLesson((Integer) lesson[0], (String) lesson[1], 2);
            shown.findViewById(R.id.lessonExercises_text).performClick();
            Host.pass(Duration.ofMillis(50));
            assertEquals(List.of("Videos", "PDFs"), texts(shown.findViewById(R.id.sliding_tabs_exercises)));
            assertEquals(List.of(lesson[1] + " - solved exercise"), texts(tab(shown, LessonListFragment2.class)));
            assertEquals(List.of(lesson[1] + " - worksheet"), texts(tab(shown, LessonListFragment.class)));
        }
    }

    @Test
    public void freeItemsOpenAndPaidOnesAskAnUnpaidUserToUpgrade() {
        String email = StubServer.signIn("unpaid");
        Activity lesson = openLesson(101, "Numbers", 1);
        RecyclerView videos = list(lesson, R.id.mainLessonVideos_listView);
        // Row 0 is free, so it opens PlayerActivity with its stream path and video id.
        row(videos, 0).performClick();
        Intent player = shadowOf(lesson).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("/media/lessons/10101.mpd", player.getStringExtra("video_url"));
        assertEquals(10101, player.getIntExtra("video_id", 0));

        lesson.findViewById(R.id.lessonFromYosExams_text).performClick();
        row(list(lesson, R.id.lessonFromYosExams_listView), 0).performClick();
        Intent question = shadowOf(lesson).getNextStartedActivity();
        assertEquals(FromYosExamsActivity.class.getName(), question.getComponent().getClassName());
        // Tapping a question opens FromYosExamsActivity at that question's position.
        assertEquals(0, question.getIntExtra("position", -1));

        // Part 2 is paid: the upgrade button opens the checkout in the browser (the host's part).
        row(videos, 1).performClick();
        // The paid row starts nothing and shows the upgrade dialog. Its positive button opens the
        // checkout URL, with the stored access token as the token parameter.
        assertNull(shadowOf(lesson).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent checkout = shadowOf(lesson).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        String token = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("accessToken", "");
        assertEquals("https://portal.school.example/en/Checkout/Order?token=" + token, checkout.getDataString());

        // The user pays there; back on the lesson the premium flag is read again.
        StubServer.call("POST", "/__test/premium?email=" + email);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(lesson);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(lesson);
        Host.until(() -> app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("isPremiumUser", false));
        row(videos, 1).performClick();
        assertEquals(10102, shadowOf(lesson).getNextStartedActivity().getIntExtra("video_id", 0));
    }

    @Test
    public void aGuestMayOpenFreeItemsButGetsTheLogInDialogForPaidItemsAndStars() {
        // No sign-in here, so the user is a guest.
        Activity lesson = openLesson(101, "Numbers", 1);
        lesson.findViewById(R.id.lessonExercises_text).performClick();
        Host.pass(Duration.ofMillis(50));
        RecyclerView pdfs = tab(lesson, LessonListFragment.class);
        row(pdfs, 0).performClick();
        Intent viewer = shadowOf(lesson).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("/media/lessons/10112.pdf", viewer.getStringExtra("pdfUrl"));

        RecyclerView videos = list(lesson, R.id.mainLessonVideos_listView);
        // A paid video, a video star and a PDF bookmark each bring the same not-logged-in dialog.
        // It is dismissed each time so that dialog() sees the next one.
        for (View tapped : new View[]{row(videos, 1), row(videos, 0).findViewById(R.id.favorite_imageView),
                row(pdfs, 0).findViewById(R.id.exercise_bookmark_img)}) {
            tapped.performClick();
            assertEquals(app.getString(R.string.notLoggedIn_text), message(dialog()));
            dialog().dismiss();
        }
        // The refused star keeps its empty border, and none of the three taps started an activity.
        assertEquals(R.drawable.ic_star_border_white_24dp, star(videos, 0, R.id.favorite_imageView));
        assertNull(shadowOf(lesson).getNextStartedActivity());
    }

    @Test
    public void aServerErrorShowsAndClosesAndOfflineShowsTheNetworkMessage() {
        StubServer.signIn("missing");
        Activity missing = Host.launch(new Intent(app, LessonActivity.class)
                .putExtra("title", "Gone").putExtra("lessonId", 999).putExtra("bookID", 1));
        // Lesson 999 does not exist on the server, so an alert shows the server's message and the
        // activity stays open until OK is pressed.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("The lesson was not found.", message(dialog()));
        assertFalse(missing.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(missing.isFinishing());

        // Offline, the lesson only toasts the network title and finishes at once, with no dialog.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity offline = Host.launch(new Intent(app, LessonActivity.class)
                .putExtra("title", "Numbers").putExtra("lessonId", 101).putExtra("bookID", 1));
        assertEquals(app.getString(R.string.network_dialog_title), ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void aPushForQuestionsOrExercisesOpensThatSectionAndFlashesItsLastItem() {
        // A LessonQuestions push collapses the main videos, opens the questions, and flashes the
        // last item at position 1 but not position 0.
        Activity questions = fromPush("Entity", "LessonQuestions", "EntityId", "102", "BookId", "1", "LessonTitleEn", "Fractions");
        assertEquals("Fractions", questions.getTitle().toString());
        assertEquals(View.GONE, list(questions, R.id.mainLessonVideos_listView).getVisibility());
        assertEquals(View.VISIBLE, list(questions, R.id.lessonFromYosExams_listView).getVisibility());
        assertTrue(flashed(list(questions, R.id.lessonFromYosExams_listView), 1));
        assertFalse(flashed(list(questions, R.id.lessonFromYosExams_listView), 0));

        Activity exercises = fromPush("Entity", "LessonExercises", "EntityId", "203", "BookId", "2",
                "LessonTitleEn", "Circles", "ForPDF", "True");
        // The extra 600 ms lets the exercises section open. ForPDF "True" puts the pager on page
        // 1, the PDF tab, and flashes its first item.
        Host.pass(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, exercises.findViewById(R.id.lessonExercisesContainer).getVisibility());
        assertEquals(1, ((ViewPager) exercises.findViewById(R.id.viewpager_exercises)).getCurrentItem());
        assertTrue(flashed(tab(exercises, LessonListFragment.class), 0));
    }

    @Test
    public void aRecapLessonOpensFromTheSameExtras() {
        // The same push extras with IsRecap "true" open RecapLessonActivity instead.
        Activity recap = fromPush("Entity", "LessonMainContent", "EntityId", "304", "BookId", "3",
                "LessonTitleEn", "IQ review", "IsRecap", "true");
        assertTrue(recap instanceof RecapLessonActivity);
        assertEquals("IQ review", recap.getTitle().toString());
        assertEquals(List.of("IQ review - summary video"), texts(list(recap, R.id.mainLessonVideos_listView)));
        recap.findViewById(R.id.lessonFromYosExams_text).performClick();
        assertEquals(List.of("IQ review - exam question 1"), texts(list(recap, R.id.lessonFromYosExams_listView)));
    }

    @Test
    public void starsBookmarkAndUnbookmarkOnTheServerAndRedrawTheRow() throws IOException {
        String email = StubServer.signIn("stars");
        Activity lesson = openLesson(301, "Number sequences", 3);
        RecyclerView videos = list(lesson, R.id.mainLessonVideos_listView);
        lesson.findViewById(R.id.lessonExercises_text).performClick();
        lesson.findViewById(R.id.lessonFromYosExams_text).performClick();
        Host.pass(Duration.ofMillis(50));
        RecyclerView exerciseVideos = tab(lesson, LessonListFragment2.class);
        RecyclerView pdfs = tab(lesson, LessonListFragment.class);
        RecyclerView questions = list(lesson, R.id.lessonFromYosExams_listView);

        // One star in each of the four lists. The server set must hold exactly those four items,
        // and each tapped icon turns golden while untapped ones keep their border.
        tapStar(videos, 1, R.id.favorite_imageView);
        tapStar(exerciseVideos, 0, R.id.favorite_imageView);
        tapStar(pdfs, 0, R.id.exercise_bookmark_img);
        tapStar(questions, 1, R.id.favorite_imageView);
        assertEquals(Set.of(30102, 30111, 30112, 30122), bookmarksOnServer());
        assertEquals(R.drawable.ic_star_golden_24dp, star(videos, 1, R.id.favorite_imageView));
        assertEquals(R.drawable.ic_star_border_white_24dp, star(videos, 0, R.id.favorite_imageView));
        assertEquals(R.drawable.ic_star_golden_24dp, star(pdfs, 0, R.id.exercise_bookmark_img));
        assertEquals(R.drawable.ic_star_golden_24dp, star(questions, 1, R.id.favorite_imageView));

        // Tapping three of the stars again removes them, so only the exercise video stays
        // bookmarked. The unstarred question icon is the black border, while the others use the
        // white one.
        tapStar(videos, 1, R.id.favorite_imageView);
        tapStar(pdfs, 0, R.id.exercise_bookmark_img);
        tapStar(questions, 1, R.id.favorite_imageView);
        assertEquals(Set.of(30111), bookmarksOnServer());
        assertEquals(R.drawable.ic_star_border_white_24dp, star(videos, 1, R.id.favorite_imageView));
        assertEquals(R.drawable.ic_star_border_white_24dp, star(pdfs, 0, R.id.exercise_bookmark_img));
        assertEquals(R.drawable.ic_star_border_black_24dp, star(questions, 1, R.id.favorite_imageView));

        // Opened again, the lesson shows the server's stars.
        Activity again = openLesson(301, "Number sequences", 3);
        again.findViewById(R.id.lessonExercises_text).performClick();
        Host.pass(Duration.ofMillis(50));
        assertEquals(R.drawable.ic_star_golden_24dp, star(tab(again, LessonListFragment2.class), 0, R.id.favorite_imageView));
        assertEquals(R.drawable.ic_star_border_white_24dp, star(list(again, R.id.mainLessonVideos_listView), 1, R.id.favorite_imageView));

        // Refused requests, here of a stale session, put the stars back.
        StubServer.call("POST", "/__test/expire?email=" + email);
        tapStar(list(again, R.id.mainLessonVideos_listView), 0, R.id.favorite_imageView);
        assertEquals(R.drawable.ic_star_border_white_24dp, star(list(again, R.id.mainLessonVideos_listView), 0, R.id.favorite_imageView));
        tapStar(tab(again, LessonListFragment2.class), 0, R.id.favorite_imageView);
        assertEquals(R.drawable.ic_star_golden_24dp, star(tab(again, LessonListFragment2.class), 0, R.id.favorite_imageView));

        // An answer that comes after the lesson closed is still told.
        StubServer.signIn("stars");
        ActivityController<LessonActivity> closing = Robolectric.buildActivity(LessonActivity.class, again.getIntent()).setup();
        loaded(closing.get()).findViewById(R.id.lessonExercises_text).performClick();
        Host.pass(Duration.ofMillis(50));
        int toasts = ShadowToast.shownToastCount();
        row(tab(closing.get(), LessonListFragment.class), 0).findViewById(R.id.exercise_bookmark_img).performClick();
        closing.pause().stop().destroy();
        Host.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("bookmarked success", ShadowToast.getTextOfLatestToast());
    }
}

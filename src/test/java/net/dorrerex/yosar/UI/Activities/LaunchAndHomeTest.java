/*
 * Robolectric tests that start SplashScreen or MainActivity against StubServer and check which
 * screen each launch reaches and what home shows. route and target reduce a splash launch to the
 * short class name of the activity it started. home waits until MainActivity has loaded or an
 * alert has appeared, and shown flattens a dialog's text into one string for comparison.
 * updateDialog seeds server builds before calling home and puts the default build back afterwards.
 * Several checks read static lesson lists on MainActivity and ShadowDialog's latest dialog, so
 * what one launch leaves there is what the next wait sees.
 */
package net.dorrerex.yosar.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** J1 launch routing from SplashScreen and J2 the home screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndHomeTest {

    /**
     * Read when JUnit builds the test instance, before any test body runs. restore writes it back
     * after each test, so a test that switches to Turkish or Arabic does not change the locale for
     * later tests in the same JVM.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    /** Launches SplashScreen as a push tap would, with extras in pairs, and returns what it started after 2 s. */
    private static Intent route(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class);
        // Extras come as key and value pairs, so ("Entity", "Book", "Position", "2") puts
        // Entity=Book and Position=2; an odd count would throw on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Activity splash = Host.launch(intent);
        // Splitting the two seconds checks timing: at 1900 ms the splash has started nothing, and
        // the last 100 ms bring it to 2000 ms, by which it has started its target and is
        // finishing.
        Host.pass(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        Host.pass(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        // Unlike the peek above, this removes the intent from the shadow's queue.
        return shadowOf(splash).getNextStartedActivity();
    }

    static String target(Intent intent) {
        // The greedy pattern strips everything up to the last dot, so both
        // "net.dorrerex.yosar.UI.Activities.LessonActivity" and ".LessonActivity" become
        // "LessonActivity".
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** Home, loaded from the stub: content, OCR lessons and the version check have all answered. */
    static MainActivity home() {
        StubServer.start();
        MainActivity home = (MainActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // && binds tighter than ||, so the wait ends on either of two paths: all 16 OCR lessons
        // are in and the latest dialog has closed, or an AlertDialog such as an update prompt has
        // become the latest dialog.
        Host.until(() -> MainActivity.ocrLessons.size() == 16 && !ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return home;
    }

    static String shown(Dialog dialog) {
        // Joins every text under the dialog's decor view, so the message and the button labels are
        // checked together, as in "message | Not now | Update".
        return String.join(" | ", Host.texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void aNotificationTapReachesTheNotificationsOrTheBookStoreAtItsPublisher() {
        StubServer.signIn("launch");
        Activity splash = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("Entity", "General"));
        Host.pass(Duration.ofSeconds(2));
        Activity home = Host.follow(splash);
        assertTrue(home instanceof MainActivity);
        // A General push goes through home, not straight to the notifications. Home starts
        // NotificationActivity only after its content, the four problems lessons included, has
        // loaded and one more second has passed.
        Host.until(() -> MainActivity.problemsLessons.size() == 4);
        Host.pass(Duration.ofSeconds(1));
        Intent notifications = shadowOf(home).getNextStartedActivity();
        assertEquals("NotificationActivity", target(notifications));
        assertEquals("notification", notifications.getStringExtra("from"));

        splash = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("Entity", "Book").putExtra("Position", "1"));
        Host.pass(Duration.ofSeconds(2));
        Activity store = Host.follow(splash);
        assertTrue(store instanceof PublishersActivity);
        // Polls every 20 ms until the store has started the publisher screen, then checks that the
        // screen got the publisher's title and its three books.
        Host.until(Duration.ofMillis(20), () -> shadowOf(store).peekNextStartedActivity() != null);
        Intent publisher = shadowOf(store).getNextStartedActivity();
        assertEquals("PublisherBooksActivity", target(publisher));
        assertEquals("Kalem Press", publisher.getStringExtra("title"));
        assertEquals(3, publisher.getParcelableArrayListExtra("Books").size());
    }

    @Test
    public void eachEntityRoutesToItsScreenAndAnythingElseToHome() {
        // Both a launch with no extras and an entity the splash does not route land on
        // MainActivity.
        assertEquals("MainActivity", target(route()));
        assertEquals("MainActivity", target(route("Entity", "Quiz")));
        assertEquals("notification", route("Entity", "General").getStringExtra("entity"));

        // String extras are parsed: EntityId "202" arrives as the int lessonId 202 and BookId "2"
        // as the int bookID 2.
        Intent lesson = route("Entity", "LessonMainContent", "EntityId", "202", "BookId", "2", "LessonTitleEn", "Triangles", "IsRecap", "false");
        assertEquals("LessonActivity", target(lesson));
        assertEquals(202, lesson.getIntExtra("lessonId", 0));
        assertEquals(2, lesson.getIntExtra("bookID", 0));
        assertEquals("Triangles", lesson.getStringExtra("LessonTitleEn"));
        // IsRecap "true" changes the target from LessonActivity to RecapLessonActivity for the
        // same entity.
        assertEquals("RecapLessonActivity", target(route("Entity", "LessonMainContent", "EntityId", "204", "IsRecap", "true")));

        Intent exercises = route("Entity", "LessonExercises", "EntityId", "101", "BookId", "1", "ForPDF", "True");
        assertEquals("LessonActivity", target(exercises));
        assertEquals("LessonExercises", exercises.getStringExtra("entity"));
        // ForPDF is passed on as the string "True" under the lower-case key forPDF, not parsed.
        assertEquals("True", exercises.getStringExtra("forPDF"));
        Intent questions = route("Entity", "LessonQuestions", "EntityId", "303", "BookId", "3");
        assertEquals("LessonQuestions", questions.getStringExtra("entity"));
        assertEquals(303, questions.getIntExtra("lessonId", 0));

        Intent store = route("Entity", "Book", "Position", "2");
        assertEquals("PublishersActivity", target(store));
        assertEquals(2, store.getIntExtra("publisherPosition", 0));
        // Without Position the splash puts -1, which differs from the default of 0 given here, so
        // the extra is set explicitly.
        assertEquals(-1, route("Entity", "Book").getIntExtra("publisherPosition", 0));
    }

    @Test
    public void homeShowsTheFourBooksTheirLessonsAndTheOcrLessons() {
        MainActivity home = home();
        // Texts are read from the whole window, and the last four are the book titles in screen
        // order.
        List<String> texts = Host.texts(home.findViewById(R.id.mathematicsLinearLayout).getRootView());
        assertEquals(Arrays.asList("Mathematics", "Geometry", "IQ", "Problems"), texts.subList(texts.size() - 4, texts.size()));
        assertEquals("Numbers", MainActivity.mathematicsLessons.get(0).getTitle());
        assertEquals("Triangles", MainActivity.geometryLessons.get(1).getTitle());
        assertEquals(3, MainActivity.iqLessons.get(2).getBookId());
        assertTrue(MainActivity.problemsLessons.get(3).isRecap());
        // The default seeded build gives no update prompt.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void newerBuildsOfferOrRequireAnUpdateOlderOnesNothing() {
        StubServer.start();
        // With builds 1 at priority 0 and 2 at priority 1, home shows an optional prompt that can
        // be put off.
        AlertDialog optional = (AlertDialog) updateDialog(1, 0, 2, 1);
        assertEquals("A new version of the app is available. Please update it. | Not now | Update", shown(optional));
        optional.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The click is handed on through the main looper, and 1 ms lets it run. The store intent
        // is started from the application, so it is read from the application's shadow.
        Host.pass(Duration.ofMillis(1));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=net.dorrerex.yosar", store.getDataString());

        // With builds 2 at priority 1 and 3 at priority 0, the prompt is required.
        AlertDialog required = (AlertDialog) updateDialog(2, 1, 3, 0);
        assertTrue(shown(required).startsWith("Update required"));
        required.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Neither the update button nor back dismisses the required prompt, though the button
        // still starts the view intent.
        required.onBackPressed();
        assertTrue(required.isShowing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // With the second build at priority 2, home shows no alert at all.
        assertFalse(updateDialog(1, 0, 2, 2) instanceof AlertDialog);
    }

    /**
     * Serves two builds (number, priority), loads home and returns its last dialog. The seeded
     * builds go back at once, as the list is shared by every test against the server.
     */
    private static Dialog updateDialog(int build, int priority, int other, int otherPriority) {
        // Resetting first means getLatestDialog cannot return a dialog from an earlier call.
        ShadowDialog.reset();
        String format = "{\"buildNumber\":%d,\"osType\":0,\"updatePriority\":%d}";
        StubServer.call("POST", "/__test/builds", "[" + String.format(format, build, priority) + "," + String.format(format, other, otherPriority) + "]");
        try {
            home();
        } finally {
            // The finally block restores the single default build even when home fails or times
            // out.
            StubServer.call("POST", "/__test/builds", "[{\"buildNumber\":1,\"osType\":0,\"updatePriority\":2,\"updatePriorityString\":\"Supported\"}]");
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void offlineTheNetworkDialogClosesTheAppOrRestartsItOnceOnline() {
        StubServer.start();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be brought back later in the test.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how this test takes the device offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity closed = (MainActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The network notice is a framework DialogFragment, found by its tag on the framework
        // fragment manager.
        DialogFragment dialog = (DialogFragment) closed.getFragmentManager().findFragmentByTag("No Internet Connection");
        assertTrue(shown(dialog.getDialog()).startsWith("No internet connection"));
        dialog.getView().findViewById(R.id.close_button).performClick();
        assertTrue(closed.isFinishing());

        // A second home is built while still offline. Restarting it offline leaves it open, but
        // once the network is back, the next restart finishes it and starts a new MainActivity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity waiting = controller.get();
        controller.pause().stop().restart().start().resume();
        assertFalse(waiting.isFinishing());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        controller.pause().stop().restart().start().resume();
        assertTrue(waiting.isFinishing());
        assertEquals("MainActivity", target(shadowOf(waiting).getNextStartedActivity()));
    }

    @Test
    public void backClosesTheSearchThenAsksOnceThenExits() {
        MainActivity home = home();
        ((com.miguelcatalan.materialsearchview.MaterialSearchView) home.findViewById(R.id.search_view)).showSearch();
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.search_view).getVisibility());
        assertNull(ShadowToast.getLatestToast());
        // The second press only warns with a toast, and the third finishes the activity.
        home.onBackPressed();
        assertEquals("Do you want to close the app?", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aLatinLocaleShowsTheArabicOnlyNoticeOnceAnArabicOneNever() {
        Locale.setDefault(new Locale("tr"));
        MainActivity home = home();
        // Under a Latin locale, opening the mathematics book shows the Arabic-only notice and
        // starts nothing.
        home.findViewById(R.id.mathematicsLinearLayout).performClick();
        assertEquals("This book is available in Arabic only. | OK", shown(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(home).getNextStartedActivity());
        // The notice is shown once, so the next book opens directly, with bookID passed as the
        // string "2".
        home.findViewById(R.id.geometryLinearLayout).performClick();
        assertEquals("2", shadowOf(home).getNextStartedActivity().getStringExtra("bookID"));

        // Clearing userInfo means nothing stored during the Turkish run carries over to the Arabic
        // run.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().clear().commit();
        Locale.setDefault(new Locale("ar"));
        ShadowDialog.reset();
        MainActivity arabic = home();
        // Under Arabic the book opens directly and no alert is shown.
        arabic.findViewById(R.id.iqLinearLayout).performClick();
        assertEquals("3", shadowOf(arabic).getNextStartedActivity().getStringExtra("bookID"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}

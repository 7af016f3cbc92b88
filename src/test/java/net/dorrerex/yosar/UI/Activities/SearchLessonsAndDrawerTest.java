/*
 * Checks the toolbar search, each book's lessons screen and the navigation drawer, starting from a
 * home screen built by LaunchAndHomeTest.home(). search types a query and follows the started
 * results screen, rows reads each lesson title with its text colour in hex, tap clicks a list row
 * and returns the intent it started, shownItems opens the drawer and lists the visible items, and
 * pick runs a drawer item and returns its intent or null. The drawer tests cover a guest, an
 * unpaid and a premium user, and the picture-in-picture flag. Tests that change a static field
 * restore it in a finally block so later tests see the usual value.
 */
package net.dorrerex.yosar.UI.Activities;

import static net.dorrerex.yosar.UI.Activities.LaunchAndHomeTest.home;
import static net.dorrerex.yosar.UI.Activities.LaunchAndHomeTest.shown;
import static net.dorrerex.yosar.UI.Activities.LaunchAndHomeTest.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.Modules.Lesson;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J3 the toolbar search, J4 a book's lessons and J5 the drawer, from the home screen loaded from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SearchLessonsAndDrawerTest {

    /** Types the query into the toolbar's search and submits it; returns the results screen. */
    private static Activity search(MainActivity home, String query) {
        // The toolbar menu appears only after the home screen is set up, so the test polls for the
        // search item.
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        Host.until(() -> toolbar.getMenu().findItem(R.id.search) != null);
        toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        // The query field is taken to be the first child of the search view.
        EditText field = (EditText) ((ViewGroup) home.findViewById(R.id.search_view)).getChildAt(0);
        field.setText(query);
        // Sending the IME search action submits the query as the keyboard would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Submitting hides the search view again.
        assertEquals(View.GONE, home.findViewById(R.id.search_view).getVisibility());
        return Host.follow(home);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only laid-out child views are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.lesson_title_text);
            // Colours are compared as hex strings, the same form color() returns.
            rows.add(title.getText() + " " + Integer.toHexString(title.getCurrentTextColor()));
        }
        return rows;
    }

    private static String color(int id) {
        return Integer.toHexString(RuntimeEnvironment.getApplication().getColor(id));
    }

    private static Intent tap(Activity activity, int listId, int position) {
        // Returns the intent the click started, or null if none was started.
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aQueryListsOnlyTheMatchingLessonsByBookAndOpensThem() {
        MainActivity home = home();
        // Leading and trailing spaces and upper case still match the lowercase "review" lessons.
        Activity results = search(home, "  REVIEW ");
        // Polls until one review lesson from each of the four books is shown.
        Host.until(() -> ((ListView) results.findViewById(R.id.search_listView)).getChildCount() == 4);
        assertEquals(Arrays.asList("Mathematics review " + color(R.color.Mathematics_color), "Geometry review " + color(R.color.geometry_color),
                "IQ review " + color(R.color.iq_color), "Problems review " + color(R.color.problems_color)),
                rows(results.findViewById(R.id.search_listView)));
        // Row 1 is the geometry review, which opens the recap screen with lesson id 204.
        Intent recap = tap(results, R.id.search_listView, 1);
        assertEquals(RecapLessonActivity.class.getName(), recap.getComponent().getClassName());
        assertEquals(204, recap.getIntExtra("lessonId", 0));

        Activity problems = search(home, "problems");
        Host.until(() -> ((ListView) problems.findViewById(R.id.search_listView)).getChildCount() == 4);
        // The first row for "problems" is the first lesson of the problems book.
        assertEquals("Age problems " + color(R.color.problems_color), rows(problems.findViewById(R.id.search_listView)).get(0));
        // Row 2 opens a normal lesson and passes its id, book and title.
        Intent lesson = tap(problems, R.id.search_listView, 2);
        assertEquals(LessonActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(403, lesson.getIntExtra("lessonId", 0));
        assertEquals(4, lesson.getIntExtra("bookID", 0));
        assertEquals("Speed problems", lesson.getStringExtra("title"));

        Activity none = search(home, "calculus");
        // A query with no matches leaves the list empty and shows the empty view.
        assertEquals(0, ((ListView) none.findViewById(R.id.search_listView)).getCount());
        assertEquals(View.VISIBLE, none.findViewById(R.id.search_empty_view).getVisibility());
    }

    @Test
    public void eachTileOpensItsBooksLessonsWhichOpenTheLessonOrGoBack() {
        // commit writes at once, so the flag is stored before the home screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putBoolean("justArabic", true).commit();
        MainActivity home = home();
        // These arrays are indexed by book 0..3 in the same order.
        int[] tiles = {R.id.mathematicsLinearLayout, R.id.geometryLinearLayout, R.id.iqLinearLayout, R.id.problemsLinearLayout};
        int[] colors = {R.color.Mathematics_color, R.color.geometry_color, R.color.iq_color, R.color.problems_color};
        int[] icons = {R.drawable.ic_mathematics, R.drawable.ic_geometry, R.drawable.ic_iq, R.drawable.ic_problems};
        String[] titles = {"Mathematics", "Geometry", "IQ", "Problems"};
        String[] firsts = {"Numbers", "Angles", "Number sequences", "Age problems"};
        for (int book = 0; book < 4; book++) {
            home.findViewById(tiles[book]).performClick();
            Activity lessons = Host.follow(home);
            ListView list = lessons.findViewById(R.id.lessons_listView);
            // Polls until the book's four lessons are shown.
            Host.until(() -> list.getChildCount() == 4);
            assertEquals(titles[book], lessons.getTitle().toString());
            assertEquals(titles[book], ((TextView) lessons.findViewById(R.id.book_textView)).getText().toString());
            assertEquals(RuntimeEnvironment.getApplication().getColor(colors[book]),
                    ((ColorDrawable) lessons.findViewById(R.id.bookTitle_LinearLayout).getBackground()).getColor());
            // The icon is checked by the resource it was created from.
            assertEquals(icons[book], shadowOf(((ImageView) lessons.findViewById(R.id.book_imageView)).getDrawable()).getCreatedFromResId());
            assertEquals(firsts[book] + " " + color(colors[book]), rows(list).get(0));

            // The first row opens a normal lesson and passes its title.
            Intent lesson = tap(lessons, R.id.lessons_listView, 0);
            assertEquals(LessonActivity.class.getName(), lesson.getComponent().getClassName());
            assertEquals(firsts[book], lesson.getStringExtra("lessonTitle"));
            // The fourth row opens the recap with lesson id (book + 1) * 100 + 4, e.g. 204 for
            // geometry.
            Intent recap = tap(lessons, R.id.lessons_listView, 3);
            assertEquals(RecapLessonActivity.class.getName(), recap.getComponent().getClassName());
            assertEquals((book + 1) * 100 + 4, recap.getIntExtra("lessonId", 0));
        }
        // bookID is passed as a String here.
        Activity last = Host.launch(new Intent(home, LessonsActivity.class).putExtra("bookID", "2"));
        last.findViewById(R.id.allbooks_text).performClick();
        // The all-books text finishes the lessons screen.
        assertTrue(last.isFinishing());
        Activity up = Host.launch(new Intent(home, LessonsActivity.class).putExtra("bookID", "3"));
        // The toolbar's home item also finishes it.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
    }

    @Test
    public void aLessonWithoutAnIdOpensNothingAndSaysGoBack() {
        // The static list is saved so the finally block can put it back.
        List<Lesson> lessons = MainActivity.iqLessons;
        // With no IQ lessons, book 3's screen shows a single placeholder row.
        MainActivity.iqLessons = null;
        try {
            Activity placeholder = Host.launch(new Intent(RuntimeEnvironment.getApplication(), LessonsActivity.class).putExtra("bookID", "3"));
            Host.until(() -> ((ListView) placeholder.findViewById(R.id.lessons_listView)).getChildCount() == 1);
            // Tapping the placeholder starts nothing; a toast tells the user to go back instead.
            assertEquals(null, tap(placeholder, R.id.lessons_listView, 0));
            assertEquals("All books", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even if an assertion fails, since the field is static and shared with other
            // tests.
            MainActivity.iqLessons = lessons;
        }
    }

    private static List<String> shownItems(MainActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opened without animation, then a second passes so the menu's visibility is up to date.
        drawer.openDrawer(GravityCompat.START, false);
        Host.pass(Duration.ofSeconds(1));
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only visible items count, so hidden account items do not appear.
            if (menu.getItem(i).isVisible()) {
                shown.add(menu.getItem(i).getTitle().toString());
            }
        }
        return shown;
    }

    /** Picks the drawer item and returns the screen it asked for, or null. */
    private static Intent pick(MainActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Returns the started intent, or null when the item only shows a dialog or toast.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void aGuestSeesTheOpenItemsEachOpeningItsScreen() {
        MainActivity home = home();
        assertEquals(Arrays.asList("Register", "Log in", "Book store", "Services", "How to use", "Settings", "Contact us",
                "About us", "Share the app"), shownItems(home));
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header's texts for a guest.
        assertEquals(Arrays.asList("Guest", "Tap here to log in"), Host.texts(header));
        header.performClick();
        // Tapping the guest header asks the user to log in.
        assertEquals("You need to log in first. | Not now | Log in", shown(ShadowDialog.getLatestDialog()));

        // The store screen is launched from its intent and polled until its content has loaded.
        Activity store = Host.launch(pick(home, R.id.nav_book_store));
        Host.until(() -> Host.texts(store.getWindow().getDecorView()).contains("Kalem Press"));
        assertEquals("ServicesActivity", target(pick(home, R.id.nav_services)));
        assertEquals("HowToActivity", target(pick(home, R.id.nav_how_to)));
        assertEquals("ContactUsActivity", target(pick(home, R.id.nav_contact)));
        assertEquals("AboutUsActivity", target(pick(home, R.id.nav_about)));
        // Share opens a chooser whose wrapped intent carries a text with the app's store listing.
        Intent chooser = pick(home, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=net.dorrerex.yosar"));
        assertEquals("LogInActivity", target(pick(home, R.id.nav_login_logout)));
        assertEquals("RegistrationActivity", target(pick(home, R.id.nav_registration)));
        assertEquals("SettingActivity", target(pick(home, R.id.nav_settings)));
        // By the end the home screen is finishing.
        assertTrue(home.isFinishing());
    }

    @Test
    public void aSignedInUnpaidUserGetsUpgradeAndTheAccountItems() {
        // signIn returns the user's email, which the header and the test endpoint use.
        String email = StubServer.signIn("drawer");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        MainActivity home = home();
        // Waits until the premium flag is stored, the sign that the user's profile has loaded.
        Host.until(() -> prefs.contains("isPremiumUser"));
        assertEquals(Arrays.asList("Log out", "Upgrade", "Favorites", "Quiz results", "Book store", "Services", "How to use",
                "Settings", "Contact us", "About us", "Share the app"), shownItems(home));
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        // The signed-in header shows the user's email.
        assertTrue(Host.texts(header).contains(email));
        header.performClick();
        // Tapping the signed-in header opens the profile screen.
        assertEquals("ProfileInfoActivity", target(shadowOf(home).getNextStartedActivity()));

        Intent checkout = pick(home, R.id.nav_upgrade);
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        // The checkout address ends with the stored access token; "?" is only the default if the
        // token is missing.
        assertEquals("https://portal.school.example/en/Checkout/Order?token=" + prefs.getString("accessToken", "?"), checkout.getDataString());
        assertEquals("QuizResultsActivity", target(pick(home, R.id.nav_quiz_result)));
        pick(home, R.id.nav_favorite);
        // The favorites screen starts only after a delay, so the test polls for it.
        Host.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("MyFavoriteActivity", target(shadowOf(home).getNextStartedActivity()));
        // Log out starts nothing; it first asks in a dialog.
        assertNull(pick(home, R.id.nav_login_logout));
        assertEquals("Do you want to log out? | Not now | Log out", shown(ShadowDialog.getLatestDialog()));

        // Test-only stub endpoint that makes the user premium.
        StubServer.call("POST", "/__test/premium?email=" + email);
        MainActivity premium = home();
        // A new home screen reloads the profile; the test waits until the flag turns true.
        Host.until(() -> prefs.getBoolean("isPremiumUser", false));
        List<String> shown = shownItems(premium);
        // A premium user sees subscriptions instead of upgrade.
        assertTrue(shown.contains("Subscriptions") && !shown.contains("Upgrade"));
        Intent subscriptions = pick(premium, R.id.nav_subscriptions);
        assertEquals("ProfileInfoActivity", target(subscriptions));
        // The extra tells the profile screen it was opened from the drawer.
        assertEquals("drawer", subscriptions.getStringExtra("from"));
    }

    @Test
    public void whileAVideoIsInPictureInPictureTheAccountItemsOnlyToast() {
        StubServer.signIn("pip");
        MainActivity home = home();
        // PlayerActivity sets this when the host puts its video into picture-in-picture.
        MainApplication.sessionActive = true;
        // The flag is static, so finally resets it even if an assertion fails.
        try {
            // Registration, log in or out, upgrade and settings are the items checked for the
            // toast.
            for (int item : new int[]{R.id.nav_registration, R.id.nav_login_logout, R.id.nav_upgrade, R.id.nav_settings}) {
                // Reset so each item's toast is checked on its own.
                ShadowToast.reset();
                assertNull(pick(home, item));
                assertEquals("Close the picture-in-picture video first.", ShadowToast.getTextOfLatestToast());
            }
            // None of these items closed the home screen.
            assertFalse(home.isFinishing());
            // Items outside that set still open their screens.
            assertEquals("AboutUsActivity", target(pick(home, R.id.nav_about)));
        } finally {
            MainApplication.sessionActive = false;
        }
    }
}

/*
 * Checks the favourites screen opened from the main drawer, against the stub server. Each test
 * starts from a newly signed-in account whose six bookmarks were set through the app's own
 * Retrofit API, then opens favourites through the navigation menu. The helpers build on each
 * other: tab selects a tab and finds that tab's fragment list, titles reads the row titles, row
 * returns the view at an adapter position, and tap clicks that view and returns the started intent
 * or null. The tests cover what each tab lists, what a tap opens, and removing a bookmark with the
 * star, including answers that arrive late.
 */
package net.dorrerex.yosar.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.Modules.Favorite;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;
import net.dorrerex.yosar.fragments.BookmarkFragment;
import net.dorrerex.yosar.fragments.FavoritesFragment;
import net.dorrerex.yosar.fragments.FavoritesFragment2;
import net.dorrerex.yosar.fragments.SecondFavoritesFragment;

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
import java.util.ArrayList;
import java.util.List;

/** J20 favourites: drawer -> MyFavoriteActivity, one tab a book, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * A class's position in this list is its tab index: tab(i) looks for a fragment of the class
     * at position i, so reordering the tabs means reordering this list.
     */
    private static final List<Class<? extends Fragment>> TABS = List.of(
            FavoritesFragment2.class, FavoritesFragment.class, SecondFavoritesFragment.class, BookmarkFragment.class);

    private Activity favorites;

    /** Signs a new account in, bookmarks the items on the server, then opens the drawer's favourites. */
    @Before
    public void openFavorites() throws IOException {
        StubServer.start();
        MainApplication.forcedLogout = false; // as in a new process
        StubServer.signIn("favorites");
        // The bookmarks must belong to the account just signed in, so its saved access token is
        // read from userInfo and sent as a Bearer header.
        String auth = "Bearer " + RuntimeEnvironment.getApplication()
                .getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("accessToken", "");
        APIInterface api = RetrofitClient.getRetrofit().create(APIInterface.class);
        // Mathematics: paid video, exam question, free video, worksheet; Geometry: exercise video;
        // Problems: video.
        for (int id : new int[]{10102, 10121, 10101, 10112, 20111, 40101}) {
            // Each call must succeed, so a failed bookmark stops setup here instead of showing up
            // later as a wrong tab list.
            assertTrue(api.setBookMark(auth, id).execute().isSuccessful());
        }
        Activity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favorite, 0);
        // The drawer action may not start the activity at once, so the wait ends only when a
        // started activity is queued; follow then opens it, and it must be MyFavoriteActivity.
        Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        favorites = Host.follow(main);
        assertTrue(favorites instanceof MyFavoriteActivity);
    }

    /**
     * Selecting the tab and passing 100 ms lets the pager create its fragment; the search then
     * returns the list of the first fragment of that tab's class and throws if none exists yet.
     */
    private RecyclerView tab(int index) {
        ((TabLayout) favorites.findViewById(R.id.favorite_sliding_tabs)).getTabAt(index).select();
        Host.pass(Duration.ofMillis(100));
        for (Fragment fragment : ((FragmentActivity) favorites).getSupportFragmentManager().getFragments()) {
            if (TABS.get(index).isInstance(fragment)) {
                return fragment.requireView().findViewById(R.id.favorite_list);
            }
        }
        throw new AssertionError("no tab " + index);
    }

    /**
     * Only rows laid out as children are read, after a 50 ms pass that lets pending list updates
     * land.
     */
    private static List<String> titles(RecyclerView list) {
        Host.pass(Duration.ofMillis(50));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.favorite_attachment_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Looks up by adapter position, not child index; the recycler returns no holder when that
     * position is not laid out.
     */
    private static View row(RecyclerView list, int position) {
        Host.pass(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the intent of the next started activity, or null when the tap started none, as with
     * the paid item that shows a dialog instead.
     */
    private Intent tap(RecyclerView list, int position) {
        row(list, position).performClick();
        return shadowOf(favorites).getNextStartedActivity();
    }

    @Test
    public void eachSubjectTabListsItsOwnBooksBookmarksByType() {
        assertEquals(List.of("Mathematics", "Geometry", "IQ", "Problems"), Host.texts(favorites.findViewById(R.id.favorite_sliding_tabs)));
        // This is not bookmark order: 10121 was bookmarked second, yet its exam question comes
        // last, after the videos and the worksheet.
        assertEquals(List.of("Numbers - part 2", "Numbers - part 1", "Numbers - worksheet", "Numbers - exam question 1"), titles(tab(0)));
        assertEquals(List.of("Angles - solved exercise"), titles(tab(1)));
        // No IQ item was bookmarked, so that tab's list is empty.
        assertEquals(List.of(), titles(tab(2)));
        assertEquals(List.of("Age problems - part 1"), titles(tab(3)));
        // A row holds two texts: the title and a second line joined with ">>".
        assertEquals(List.of("Age problems - part 1", "Age problems >> Lesson videos"), Host.texts(row(tab(3), 0)));
    }

    @Test
    public void aTapOpensAFreeItemByItsTypeAndAPaidOneOffersTheUpgrade() {
        RecyclerView mathematics = tab(0);
        // Position 1 is the free video 10101, which reaches the player as video_id; position 0 is
        // the paid video, checked at the end.
        Intent video = tap(mathematics, 1);
        assertEquals(PlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(10101, video.getIntExtra("video_id", 0));
        Intent worksheet = tap(mathematics, 2);
        assertEquals(PDFViewerActivity.class.getName(), worksheet.getComponent().getClassName());
        // The worksheet carries both a PDF path and an audio path, each built from its id 10112.
        assertEquals("/media/lessons/10112.pdf", worksheet.getStringExtra("pdfUrl"));
        assertEquals("/media/lessons/10112.wav", worksheet.getStringExtra("audioUrl"));
        // The exam question opens the exam viewer with its title and its own PDF path.
        Intent question = tap(mathematics, 3);
        assertEquals(FromYosExamsActivity.class.getName(), question.getComponent().getClassName());
        assertEquals("Numbers - exam question 1", question.getStringExtra("imgTitle"));
        assertEquals("/media/exams/10121.pdf", question.getStringExtra("pdfUrl"));

        // An exercise video of another book opens the player too.
        Intent exercise = tap(tab(1), 0);
        assertEquals(PlayerActivity.class.getName(), exercise.getComponent().getClassName());
        assertEquals(20111, exercise.getIntExtra("video_id", 0));

        // Numbers - part 2 is paid and this account unpaid.
        assertNull(tap(tab(0), 0));
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(favorites.getString(R.string.upgrade_now_dialog_message_text), Host.texts(upgrade.findViewById(android.R.id.message)).get(0));
    }

    @Test
    public void theStarRemovesTheBookmarkFromTheServerAndFromItsTabOnly() throws IOException {
        RecyclerView mathematics = tab(0);
        // Counting toasts before the click lets the wait notice a new toast even if an earlier one
        // had the same text.
        int toasts = ShadowToast.shownToastCount();
        // Row 3 is the exam question 10121; tapping its star sends the removal, and the success
        // toast follows.
        row(mathematics, 3).findViewById(R.id.favorite_attachment_img).performClick();
        Host.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("unBookmarked success", ShadowToast.getTextOfLatestToast());
        // Only the Mathematics list loses the row; the other tabs keep theirs.
        assertEquals(List.of("Numbers - part 2", "Numbers - part 1", "Numbers - worksheet"), titles(mathematics));
        assertEquals(List.of("Angles - solved exercise"), titles(tab(1)));
        assertEquals(List.of("Age problems - part 1"), titles(tab(3)));

        String auth = "Bearer " + favorites.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("accessToken", "");
        List<Integer> left = new ArrayList<>();
        // The server list is read back with the same token to confirm the removal reached the
        // server and was not only drawn: 10121 is gone and the other five keep their bookmark
        // order.
        for (Favorite.MyFavorite favorite : RetrofitClient.getRetrofit().create(APIInterface.class)
                .getUserFavorites(auth, "en").execute().body().getMyFavorites()) {
            left.add(favorite.getId());
        }
        assertEquals(List.of(10102, 10101, 10112, 20111, 40101), left);

        // The second star is tapped after the first answer came but before the screen took it:
        // each answer removes its own row.
        View first = row(mathematics, 0).findViewById(R.id.favorite_attachment_img);
        View second = row(mathematics, 1).findViewById(R.id.favorite_attachment_img);
        first.performClick();
        Host.awaitAnswers();
        second.performClick();
        Host.answered();
        assertEquals(List.of("Numbers - worksheet"), titles(mathematics));
    }

    @Test
    public void anAnswerThatComesAfterTheScreenClosedStillRemovesTheBookmark() {
        // A second screen is built from the same intent under a controller so the test can destroy
        // it when it chooses; favorites then points at it, so tab and row act on this screen.
        ActivityController<MyFavoriteActivity> screen = Robolectric.buildActivity(MyFavoriteActivity.class, favorites.getIntent()).setup();
        favorites = screen.get();
        RecyclerView problems = tab(3);
        int toasts = ShadowToast.shownToastCount();
        row(problems, 0).findViewById(R.id.favorite_attachment_img).performClick();
        // The screen is torn down right after the click, before the server's answer has been
        // waited for.
        screen.pause().stop().destroy();
        Host.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("unBookmarked success", ShadowToast.getTextOfLatestToast());
        // The late answer still empties the static problemsFavorites list kept on MainActivity.
        assertTrue(MainActivity.problemsFavorites.isEmpty());
    }
}

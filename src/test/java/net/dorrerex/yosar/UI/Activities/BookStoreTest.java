/*
 * Drives the book store screens in Robolectric against the stub server, which is started before
 * each test. The main test follows one path: the publishers list, then a tap that opens the chosen
 * publisher's books screen titled with its name, then a tap on a book card that shows the "Book
 * Detail" dialog fragment. Inside that dialog it checks the thumbnail, back and close controls,
 * which swap the web page and the content. loadedList is the shared wait: a list counts as ready
 * only once every row holds a downloaded bitmap, so the text checks never see a half-bound list.
 * The second test cuts the network before launch.
 */
package net.dorrerex.yosar.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The book store (J31): publishers, a publisher's books, a book's detail, and the Book push. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        StubServer.start();
    }

    /** Waits until the list shows the given number of rows, each with its downloaded image. */
    private static RecyclerView loadedList(Activity activity, int rows) {
        // The publishers and books screens share this recycler id, so one helper serves both.
        RecyclerView list = activity.findViewById(R.id.bookStore_recyclerView);
        Host.until(Duration.ofMillis(20), () -> {
            // A child count other than the expected one means the rows are not bound yet; checking
            // images first could fetch a child that does not exist.
            if (list.getChildCount() != rows) {
                return false;
            }
            for (int i = 0; i < rows; i++) {
                // A row counts as loaded only once its image view holds a BitmapDrawable; any
                // other drawable, or none, keeps the wait going.
                if (!(((ImageView) list.getChildAt(i).findViewById(R.id.book_img_store)).getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return true;
        });
        return list;
    }

    @Test
    public void publishersOpenTheirBooksAndABookItsDetail() {
        Activity publishers = Host.launch(new Intent(app, PublishersActivity.class));
        RecyclerView list = loadedList(publishers, 2);
        assertEquals(Arrays.asList("Yildiz Publishing", "Kalem Press"), Host.texts(list));

        // Child 1 is the second publisher, so the books screen that follows must carry "Kalem
        // Press" as its title.
        list.getChildAt(1).performClick();
        Activity books = Host.follow(publishers);
        assertEquals("Kalem Press", books.getTitle().toString());
        RecyclerView bookList = loadedList(books, 3);
        assertEquals(Arrays.asList("IQ Workbook", "Problems Workbook", "YOS Practice Exams"), Host.texts(bookList));

        // The click goes to the card view inside the row, not the row itself; index 2 is the third
        // book, whose detail then shows its title, author, price and description in that order.
        bookList.getChildAt(2).findViewById(R.id.bookCardView).performClick();
        Host.pass(Duration.ofMillis(20));
        // The detail is looked up by its fragment tag after the pass, which gives the fragment
        // time to be added.
        DialogFragment detail = (DialogFragment) ((AppCompatActivity) books).getSupportFragmentManager().findFragmentByTag("Book Detail");
        View view = detail.getView();
        assertEquals(Arrays.asList("YOS Practice Exams", "S. Kalem", "150 TL", "Five full practice exams."), Host.texts(view));
        ImageView thumbnail = view.findViewById(R.id.book_detail_thumbnail);
        // Once the bitmap arrives, the progress view beside the thumbnail must be gone.
        Host.until(Duration.ofMillis(20), () -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, view.findViewById(R.id.book_detail_thumbnail_progress).getVisibility());

        WebView page = view.findViewById(R.id.url_webView);
        // Tapping the thumbnail hides the scroll content, shows the web view and loads the book's
        // page in it.
        thumbnail.performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.scrollView_content).getVisibility());
        assertEquals("https://portal.school.example/books/5", shadowOf(page).getLastLoadedUrl());
        // The back image undoes the swap and hides itself, so it is visible only while the page is
        // open.
        view.findViewById(R.id.backFragment_img).performClick();
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.scrollView_content).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.backFragment_img).getVisibility());

        // Closing removes the dialog, so after the pass no fragment is left under the tag.
        view.findViewById(R.id.closeFragment_img).performClick();
        Host.pass(Duration.ofMillis(20));
        assertNull(((AppCompatActivity) books).getSupportFragmentManager().findFragmentByTag("Book Detail"));
    }

    @Test
    public void publishersOfflineShowTheNetworkMessage() {
        // Clearing the active network info makes the connectivity manager report no connection,
        // and this happens before launch so the screen's first load already sees it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity publishers = Host.launch(new Intent(app, PublishersActivity.class));
        assertEquals(app.getString(R.string.network_dialog_title), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, publishers.findViewById(R.id.progressBar_publishers).getVisibility());
        // Offline, the screen stops at the toast: the spinner is hidden and the list never gets an
        // adapter.
        assertTrue(((RecyclerView) publishers.findViewById(R.id.bookStore_recyclerView)).getAdapter() == null);
    }
}

/*
 * Drives MainActivity's notification badge and NotificationActivity's list with Robolectric
 * against StubServer, which holds 23 notifications served 10 per page. Each test starts the server
 * and zeroes the static MainActivity.unreadNotificationCount first, so every test starts from the
 * same count. The helpers unreadOnServer and markReadOnServer call the API directly with the saved
 * access token, so a test can set up or check server state without going through the screens. UI
 * checks read the badge's text and colour filter, the list's item count and rows, and any dialog
 * that is shown.
 */
package net.dorrerex.yosar.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * J24: the toolbar badge with the server's unread count, the notification list with its pages,
 * and a tap that marks one read. The stub server holds 23 notifications, 10 a page.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Filter the badge background is expected to carry while any notification is unread;
     * assertEquals compares it with the filter the badge reports.
     */
    private static final PorterDuffColorFilter TINTED = new PorterDuffColorFilter(0xffffed00, PorterDuff.Mode.MULTIPLY);
    /**
     * Built from RetrofitClient's instance so the helpers below reach the stub server directly,
     * apart from any activity.
     */
    private final APIInterface api = RetrofitClient.getRetrofit().create(APIInterface.class);

    @Before
    public void startServer() {
        StubServer.start();
        MainActivity.unreadNotificationCount = 0;
    }

    /**
     * Reads the token that StubServer.signIn saved under "userInfo"; when no token was saved it
     * falls back to the default empty value.
     */
    private static String bearer() {
        return "Bearer " + RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
                .getString("accessToken", "");
    }

    /**
     * Runs the request synchronously on the calling thread and returns the count the server
     * reports as text.
     */
    private String unreadOnServer() {
        try {
            return api.getUnReadNotificationCount(bearer()).execute().body().getData();
        } catch (IOException e) {
            // Rethrown unchecked so this can be called inside the lambda passed to Host.until.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Marks every id from fromId to toId inclusive, one request each, without checking the
     * responses; for example 1..18 marks 18 of the 23, leaving 5 unread.
     */
    private void markReadOnServer(int fromId, int toId) throws IOException {
        for (int id = fromId; id <= toId; id++) {
            api.markNotificationAsRead(bearer(), id).execute();
        }
    }

    /**
     * The badge is the action view of the toolbar's notification menu item, so it can be read or
     * clicked like a Button.
     */
    private static Button badge(Activity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        return (Button) toolbar.getMenu().findItem(R.id.action_notification).getActionView();
    }

    /**
     * Polls until the badge shows the expected text before returning, so callers read the badge
     * only after the count has arrived.
     */
    private static Activity homeWithBadge(String text) {
        Activity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Host.until(() -> badge(main).getText().toString().equals(text));
        return main;
    }

    /**
     * Scrolls first, then lets 50 ms pass so the scroll and any page load can start, and only then
     * waits for the condition.
     */
    private static void scrollUntil(RecyclerView recycler, int position, BooleanSupplier condition) {
        recycler.scrollToPosition(position);
        Host.pass(Duration.ofMillis(50));
        Host.until(condition);
    }

    /**
     * True when any dialog shown so far has the message among the texts of its window.
     */
    private static boolean dialogShows(String message) {
        return ShadowDialog.getShownDialogs().stream().map(Dialog::getWindow)
                .anyMatch(w -> Host.texts(w.getDecorView()).contains(message));
    }

    @Test
    public void badgeOpensTheListWhichPagesOnScrollAndATapMarksItRead() {
        // All 23 notifications are unread for this user, so the badge shows "9+" rather than the
        // number.
        StubServer.signIn("notify");
        Activity main = homeWithBadge("9+");
        assertEquals(TINTED, badge(main).getBackground().getColorFilter());

        badge(main).performClick();
        Activity list = Host.follow(main);
        assertTrue(list instanceof NotificationActivity);
        RecyclerView recycler = list.findViewById(R.id.notification_recyclerView);
        // Only the first page is loaded, newest first, so row 0 is "Notice 23".
        assertEquals(10, recycler.getAdapter().getItemCount());
        assertEquals("Notice 23", Host.texts(recycler.getChildAt(0)).get(0));

        // Reaching position 9, the last row of page one, loads page two (20 items); position 19
        // then loads the last 3, giving 23.
        scrollUntil(recycler, 9, () -> recycler.getAdapter().getItemCount() == 20);
        scrollUntil(recycler, 19, () -> recycler.getAdapter().getItemCount() == 23);
        scrollUntil(recycler, 22, () -> recycler.findViewHolderForAdapterPosition(22) != null);
        // Position 22 is the oldest notification, "Notice 1".
        View last = recycler.findViewHolderForAdapterPosition(22).itemView;
        assertEquals("Notice 1", Host.texts(last).get(0));

        CardView card = last.findViewById(R.id.notification_container);
        assertEquals(list.getColor(R.color.notReadNotification_color), card.getCardBackgroundColor().getDefaultColor());
        // The tap recolours the card and shows its body at once; the server's unread count then
        // drops from 23 to 22.
        last.performClick();
        assertEquals(list.getColor(R.color.white_color), card.getCardBackgroundColor().getDefaultColor());
        assertTrue(Host.texts(last).contains("Text of notice number 1."));
        Host.until(() -> unreadOnServer().equals("22"));
    }

    @Test
    public void badgeShowsSmallCountsAndIsUntintedAtZero() throws IOException {
        StubServer.signIn("notifyfew");
        // After 18 of 23 are marked read, 5 remain, which the badge shows as the plain number and
        // still tinted.
        markReadOnServer(1, 18);
        Activity main = homeWithBadge("5");
        assertEquals(TINTED, badge(main).getBackground().getColorFilter());

        // Marking the remaining 5 leaves 0, and a fresh launch shows "0" with the 0xffffffff
        // filter instead of the tinted one.
        markReadOnServer(19, 23);
        Activity again = homeWithBadge("0");
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY), badge(again).getBackground().getColorFilter());
    }

    @Test
    public void aGuestTappingTheBadgeGetsTheLogInPrompt() {
        // Clearing "userInfo" removes the token, so the app treats the user as a guest.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().clear().apply();
        Activity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        badge(main).performClick();
        assertTrue(dialogShows(main.getString(R.string.notLoggedIn_text)));
        // The tap only shows the log-in prompt; no NotificationActivity is started.
        assertFalse(Host.follow(main) instanceof NotificationActivity);
    }
}

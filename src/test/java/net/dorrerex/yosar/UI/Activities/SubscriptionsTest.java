/*
 * Robolectric tests of the subscription screens, which open from the profile, on a local test
 * server. They check the empty-package card and its checkout link, the pie chart of days and the
 * package lists for a paid account, the error shown when the session has expired, and reloading
 * after the checkout. Each test signs in its own account and sets its paid state through test
 * endpoints. Links are checked against the access token in the "userInfo" preferences, which the
 * app uses to build the checkout addresses.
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Subscriptions (J32): the payment history from the profile or the drawer, and all past packages. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The checkout links put the access token stored in this file into the URL, so the expected
     * addresses are built from it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

    @Before
    public void startServer() {
        StubServer.start();
    }

    /** Waits until the screen asked for another one, and starts it. */
    private static Activity next(Activity from) {
        // Polls until the screen has queued an activity start, then has Host.follow launch it,
        // because the profile hands over to the history screen only after its own load.
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Host.follow(from);
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The rows a list shows, each as its texts joined. */
    private static List<String> rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // The short pass lets the RecyclerView lay out its rows; only rows attached as children
        // are read, so rows outside the visible area would be missing.
        Host.pass(Duration.ofMillis(20));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" ", Host.texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** A past or current package as its row shows it: plan, price, bought, active from, to. */
    private static String order(int from, int to) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // order(-10, 20) gives the plan and price, then the date ten days ago twice, for bought
        // and active from, then the date twenty days ahead, for the end.
        return "Monthly 99.0$ " + today.plusDays(from) + " " + today.plusDays(from) + " " + today.plusDays(to);
    }

    @Test
    public void anUnpaidAccountGetsTheNoPackageCardWhoseSubscribeOpensTheCheckout() {
        StubServer.signIn("unpaid");
        // the drawer item's intent
        Activity profile = Host.launch(new Intent(app, ProfileInfoActivity.class).putExtra("from", "drawer"));
        // When the profile is opened with "from" set to "drawer", the payment history button stays
        // hidden and the screen moves on to the history by itself.
        assertEquals(View.GONE, shown(profile, R.id.paymentHistory_button));
        Activity history = next(profile);
        assertEquals(PaymentHistoryActivity.class, history.getClass());
        assertEquals(View.VISIBLE, shown(history, R.id.emptyActivePackageCV));
        assertEquals(View.GONE, shown(history, R.id.activePackagesRl));
        assertEquals(View.GONE, shown(history, R.id.transactionHistoryText));

        history.findViewById(R.id.subscribeButton).performClick();
        Intent checkout = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        // The subscribe button opens the browser on the checkout page, with the current access
        // token passed as a query parameter.
        assertEquals("https://portal.school.example/en/Checkout/Order?token=" + prefs.getString("accessToken", "?"), checkout.getDataString());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void aPaidAccountSeesItsDaysAndPackagesAndEveryPastOneToBuyAgain() {
        String email = StubServer.signIn("paid");
        // Gives the account a 30-day current package, one upcoming package and four past ones,
        // which produce the chart texts and rows expected below.
        StubServer.call("POST", "/__test/premium?days=30&upcoming=1&past=4&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        // as the home screen stores the account's flag
        prefs.edit().putBoolean("isShowSubscriptionInfo", true).apply();
        Activity profile = Host.launch(new Intent(app, ProfileInfoActivity.class));
        profile.findViewById(R.id.paymentHistory_button).performClick();
        Activity history = next(profile);
        assertEquals(View.GONE, shown(history, R.id.emptyActivePackageCV));

        View pie = history.findViewById(R.id.pieChart);
        // Drawing the chart onto a bitmap the size of its view lets ShadowCanvas record each drawn
        // text in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888));
        pie.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        // The current package runs from ten days ago to twenty days ahead, so 10 of its 30 days
        // are used and 20 remain.
        assertEquals(Arrays.asList(" 10", "Days used", " 20", "Days remaining", "30", "Days"), texts);

        assertEquals(Arrays.asList(order(-10, 20) + " Ongoing", order(20, 50) + " Upcoming"),
                rows(history, R.id.currentSubscriptionRV));
        List<String> past = Arrays.asList(order(-40, -10) + " Buy again", order(-70, -40) + " Buy again",
                order(-100, -70) + " Buy again", order(-130, -100) + " Buy again");
        // The history screen lists only the three newest past packages; the see-all screen must
        // list all four.
        assertEquals(past.subList(0, 3), rows(history, R.id.transactionHistoryRV));

        history.findViewById(R.id.seeAllButton).performClick();
        Activity all = Host.follow(history);
        // The fourth row is the oldest package, and its buy-again link is expected to open order
        // details 1.
        assertEquals(past, rows(all, R.id.transactionHistoryRV));
        ((RecyclerView) all.findViewById(R.id.transactionHistoryRV)).getChildAt(3)
                .findViewById(R.id.transaction_buyAgainButton).performClick();
        assertEquals("https://portal.school.example/en/Checkout/Order/Details/1?token=" + prefs.getString("accessToken", "?"),
                shadowOf(all).getNextStartedActivity().getDataString());
    }

    @Test
    public void aStaleSessionShowsTheServersRefusalInsteadOfTheHistory() {
        String email = StubServer.signIn("stale");
        // Expiring the token makes the history request fail, and the server's refusal body is what
        // the dialog must contain.
        StubServer.call("POST", "/__test/expire?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        Activity profile = Host.launch(new Intent(app, ProfileInfoActivity.class).putExtra("from", "drawer"));
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("\"errors\": [\"Unauthorized\"]"));
        // No history screen may start after the refusal.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void returningFromTheCheckoutReloadsTheSummary() {
        String email = StubServer.signIn("renew");
        Activity history = next(Host.launch(new Intent(app, ProfileInfoActivity.class).putExtra("from", "drawer")));
        history.findViewById(R.id.subscribeButton).performClick();
        // Drains the checkout start, so the next queued start found is the reload after returning.
        shadowOf(history).getNextStartedActivity();
        // the user pays in the browser, then comes back
        StubServer.call("POST", "/__test/premium?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(history);
        // Pausing and resuming the history screen stands for coming back from the browser; the
        // resume starts a new history screen, which next(history) picks up.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(history);
        Activity renewed = next(history);
        assertEquals(View.VISIBLE, shown(renewed, R.id.activePackagesRl));
        assertEquals(View.GONE, shown(renewed, R.id.emptyActivePackageCV));
        // The reloaded screen must show the single ongoing package the server now reports, running
        // from ten days ago to twenty days ahead.
        assertEquals(Arrays.asList(order(-10, 20) + " Ongoing"), rows(renewed, R.id.currentSubscriptionRV));
    }
}

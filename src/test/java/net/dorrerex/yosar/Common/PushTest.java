/*
 * Robolectric tests drive the push path end to end. deliver hands MyFirebaseMessagingService a
 * built RemoteMessage, posted reads the notifications from the shadow NotificationManager, and tap
 * pulls out the intent behind a notification's content PendingIntent. Host launches and follows
 * activities and advances time, and StubServer is started and signed in for the user each test
 * needs. startServer also resets two static fields before each test, so a value left by one test
 * cannot carry into the next.
 */
package net.dorrerex.yosar.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;
import net.dorrerex.yosar.UI.Activities.MainActivity;
import net.dorrerex.yosar.UI.Activities.NotificationActivity;
import net.dorrerex.yosar.UI.Activities.RecapLessonActivity;
import net.dorrerex.yosar.UI.Activities.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * J25: push messages. The push service is the host's: each test hands MyFirebaseMessagingService
 * the RemoteMessage that Firebase would deliver, and taps the posted notification by starting the
 * intent its PendingIntent holds. Topic subscriptions run in every home screen launched here.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        StubServer.start();
        MainApplication.forcedLogout = false;
        MainActivity.unreadNotificationCount = 0;
    }

    /** What reached the host: a data message from Firebase Cloud Messaging with this payload. */
    private static void deliver(Map<String, String> data) {
        // setupService creates the service and runs its onCreate, as the system would before a
        // message arrives.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // RemoteMessage.Builder needs a recipient address, so a fixed one is given beside the data
        // map.
        service.onMessageReceived(new RemoteMessage.Builder("yosar@fcm.googleapis.com").setData(data).build());
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tap(Notification notification) {
        // getSavedIntent returns the intent the PendingIntent was made with, so launching it acts
        // like a user tapping the notification.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aGeneralPushTapOpensTheNotificationListWithTheNewestOpened() {
        StubServer.signIn("push");
        deliver(Map.of("Title", "News", "Text", "Read the latest notice.", "Entity", "General"));
        Notification shown = posted().get(0);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read the latest notice.", shown.extras.getString(Notification.EXTRA_TEXT));

        // The tap leads first to the splash screen, which after two seconds of simulated time
        // opens MainActivity.
        Activity splash = Host.launch(tap(shown));
        assertTrue(splash instanceof SplashScreen);
        Host.pass(Duration.ofSeconds(2));
        Activity main = Host.follow(splash);
        assertTrue(main instanceof MainActivity);
        // Waits until MainActivity has counted unread notifications; the extra second then lets it
        // move on to NotificationActivity.
        Host.until(() -> MainActivity.unreadNotificationCount > 0);
        Host.pass(Duration.ofSeconds(1));
        Activity list = Host.follow(main);
        assertTrue(list instanceof NotificationActivity);
        RecyclerView recycler = list.findViewById(R.id.notification_recyclerView);
        // Waits until the first row has bound all three texts (title, date and body), since the
        // list fills after the activity opens.
        Host.until(() -> recycler.getChildCount() > 0 && Host.texts(recycler.getChildAt(0)).size() == 3);
        assertEquals(List.of("Notice 23", "2024-03-23", "Text of notice number 23."), Host.texts(recycler.getChildAt(0)));
    }

    @Test
    public void everyPayloadKeyReachesTheSplashAndTheLatestPushReplacesTheLast() {
        // An empty data map must post no notification at all.
        deliver(Map.of());
        assertTrue(posted().isEmpty());
        // No Entity, an empty BookId and a Position that is no number: shown, and a tap goes home.
        deliver(Map.of("Title", "Hello", "Text", "A plain notice.", "BookId", "", "Position", "x"));
        Activity plain = Host.launch(tap(posted().get(0)));
        Host.pass(Duration.ofSeconds(2));
        // With no Entity the splash only goes on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
        // Two more pushes follow without clearing anything; the count of one below shows that each
        // push replaces the one before.
        deliver(Map.of("Title", "A book", "Text", "New in the store.", "Entity", "Book", "Position", "1"));
        deliver(Map.of("Title", "Recap", "Text", "A recap is ready.", "Entity", "LessonMainContent",
                "EntityId", "12", "BookId", "2", "IsRecap", "true", "LessonTitleEn", "Triangles",
                "LessonTitleAr", "مثلثات", "LessonTitleTr", "Üçgenler", "ForPDF", "false"));
        assertEquals(1, posted().size());
        // The tap intent keeps each payload value as the string it arrived as; ForPDF, for
        // example, stays the string false.
        Intent tap = tap(posted().get(0));
        assertEquals("Recap", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Triangles", tap.getStringExtra("LessonTitleEn"));
        assertEquals("false", tap.getStringExtra("ForPDF"));

        Activity splash = Host.launch(tap);
        Host.pass(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Entity LessonMainContent with IsRecap true makes the splash open RecapLessonActivity,
        // and EntityId 12 and BookId 2 arrive as the int extras lessonId and bookID.
        assertEquals(RecapLessonActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("lessonId", -1));
        assertEquals(2, next.getIntExtra("bookID", -1));
        assertEquals("مثلثات", next.getStringExtra("LessonTitleAr"));
        assertEquals("Üçgenler", next.getStringExtra("LessonTitleTr"));
        // None of these pushes may set the forced-logout flag.
        assertFalse(MainApplication.forcedLogout);
    }

    @Test
    public void aForcedLogoutPushLogsOutAtTheNextResumeOfTheHomeScreen() {
        StubServer.signIn("pushout");
        // The preferences file that holds the session; the test reads isLoggedIn and accessToken
        // from it.
        SharedPreferences prefs = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        Activity main = Host.launch(new Intent(app, MainActivity.class));
        // A ForcedLogout push shows no notification and does not log out at once; the logout waits
        // for the next resume of the home screen.
        deliver(Map.of("Title", "Bye", "Text", "Signed in elsewhere.", "Entity", "ForcedLogout"));
        assertTrue(posted().isEmpty());
        assertTrue(prefs.getBoolean("isLoggedIn", false));

        // Pausing and then resuming through Instrumentation brings the home screen back to the
        // foreground, which is when the logout must run.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertFalse(prefs.getBoolean("isLoggedIn", false));
        // The access token is blanked to an empty string rather than removed, so reading it with a
        // null default still gives "".
        assertEquals("", prefs.getString("accessToken", null));
        assertTrue(main.isFinishing());
        // MainActivity finishes, and the activity it starts must show a dialog whose window
        // contains the two-devices logout message.
        Activity again = Host.follow(main);
        String message = again.getString(R.string.twoDevicesLogoutDialogMessage);
        Host.until(() -> ShadowDialog.getShownDialogs().stream().map(Dialog::getWindow)
                .anyMatch(w -> Host.texts(w.getDecorView()).contains(message)));
        // The flag is back to false once the logout has run.
        assertFalse(MainApplication.forcedLogout);
    }
}

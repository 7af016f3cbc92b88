/*
 * Exercises the contact, how-to, services, about and settings screens in Robolectric, with the
 * stub server started before each test and the default locale restored after it. Small helpers
 * read and fill views by id, wait for the next dialog, press its positive button and take the view
 * intent a tap started. The contact tests check the fields filled from userInfo preferences, the
 * checks made on the screen, the message the server stored (read back through a test endpoint) and
 * a server refusal. The how-to and services tests wait for pager adapters and bitmaps, then follow
 * the page dots, the banner timer and the timer thread's end. The remaining tests cover offline
 * launches, the sponsor image for each locale and the language setting.
 */
package net.dorrerex.yosar.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Contact us, how-to, services, about us and settings (J26-J30), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @Before
    public void startServer() {
        StubServer.start();
    }

    @After
    public void restoreLocale() {
        // Locale.setDefault affects the whole process, so without this the Turkish or Arabic
        // default set by a test would carry over into the next one.
        Locale.setDefault(locale);
    }

    private Activity launch(Class<? extends Activity> type) {
        return Host.launch(new Intent(app, type));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * getError returns the text last set with setError, or null when none is set.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** Waits for the next dialog and returns its message. */
    private static String dialogMessage() {
        // The wait also requires isShowing, so an earlier dialog that is already closed cannot end
        // it.
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The zero-length pass gives the button's follow-up work a turn, so callers can check
        // isFinishing right after.
        Host.pass(Duration.ZERO);
    }

    private static Intent browser(Activity from) {
        // Takes the started intent off the shadow's queue, so each call sees the next one; every
        // link opened here must be an ACTION_VIEW.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    // J26 contact us

    @Test
    public void contactSendsTheMessageWithTheDeviceLineAndThanks() {
        // The signed-in email and a display name are saved in userInfo before launch, and the
        // screen must show both in its name and email fields.
        String email = StubServer.signIn("contact");
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putString("userEmail", email).putString("userName", "Contact Tester").apply();
        Activity contact = launch(ContactUsActivity.class);
        assertEquals("Contact Tester", text(contact, R.id.userName_contact));
        assertEquals(email, text(contact, R.id.userEmail_contact));
        // The expected device label is the model and the release joined by a slash, e.g. model X
        // with release 13 gives "X/13".
        String device = Build.MODEL + "/" + Build.VERSION.RELEASE;
        assertEquals(device, text(contact, R.id.deviceName_contact));
        assertEquals("1.0", text(contact, R.id.versionName_contact));

        type(contact, R.id.messageTitle_contact, "Videos");
        type(contact, R.id.messageBody_contact, "The videos stop.");
        contact.findViewById(R.id.submitButton_contact).performClick();
        assertEquals(app.getString(R.string.contactThanks_message), dialogMessage());

        // The stub's test endpoint returns the messages it stored for this email, URL-encoded in
        // the query; the first entry in data is the one just sent.
        JsonObject sent = JsonParser.parseString(StubServer.call("GET", "/__test/messages?email="
                + URLEncoder.encode(email, StandardCharsets.UTF_8))).getAsJsonObject()
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Contact Tester", sent.get("displayName").getAsString());
        assertEquals("Videos", sent.get("title").getAsString());
        // The stored message is the body followed by a device line and a version line, each on its
        // own line.
        assertEquals("The videos stop.\nDevice: " + device + "\nVersion: 1.0", sent.get("message").getAsString());
        pressOk();
        // Pressing OK on the thanks dialog closes the screen.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void contactChecksEachFieldBeforeSending() {
        Activity contact = launch(ContactUsActivity.class);
        // With nothing saved in userInfo, the name and email fields start empty.
        assertEquals("", text(contact, R.id.userName_contact));
        assertEquals("", text(contact, R.id.userEmail_contact));
        View submit = contact.findViewById(R.id.submitButton_contact);
        submit.performClick();
        String required = app.getString(R.string.field_required_text);
        // A single click marks all four fields as required, not only the first empty one, and
        // focus ends on the email field.
        for (int id : new int[]{R.id.userName_contact, R.id.messageTitle_contact, R.id.messageBody_contact, R.id.userEmail_contact}) {
            assertEquals(required, error(contact, id).toString());
        }
        assertTrue(contact.findViewById(R.id.userEmail_contact).isFocused());

        type(contact, R.id.userName_contact, "Guest");
        type(contact, R.id.messageTitle_contact, "Hi");
        type(contact, R.id.messageBody_contact, "Hello");
        // This address has no @ sign, so the email error changes to invalid and no dialog opens.
        type(contact, R.id.userEmail_contact, "guest.example.com");
        submit.performClick();
        assertEquals(app.getString(R.string.invalid_email_text), error(contact, R.id.userEmail_contact).toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void contactShowsTheServersRefusalAndCloses() {
        Activity contact = launch(ContactUsActivity.class);
        type(contact, R.id.userName_contact, "Guest");
        type(contact, R.id.userEmail_contact, "guest@example.com");
        // a blank subject passes the screen's check (it is not trimmed); the server refuses it
        type(contact, R.id.messageTitle_contact, "  ");
        type(contact, R.id.messageBody_contact, "Hello");
        contact.findViewById(R.id.submitButton_contact).performClick();
        // The server's refusal appears after an "error:" line, and OK closes the screen just as
        // after a success.
        assertEquals("error:\nEvery field is required and the email must be valid.", dialogMessage());
        pressOk();
        assertTrue(contact.isFinishing());
    }

    // J27 how-to

    private static ViewPager loadedPager(Activity activity, int id) {
        ViewPager pager = activity.findViewById(id);
        // The pager is usable only after the screen's data sets its adapter.
        Host.until(() -> pager.getAdapter() != null);
        return pager;
    }

    /** Lets the clock pass (image loaders batch on it) and tells whether the image has arrived. */
    private static boolean loaded(ImageView image) {
        Host.pass(Duration.ofMillis(20));
        return image.getDrawable() instanceof BitmapDrawable;
    }

    /**
     * Packs the dot count and the lit dot into one number: count times 10 plus the index of the
     * last dot drawn in colorPrimaryDark. Two dots with the first lit give 20, with the second lit
     * 21, and with none lit 19.
     */
    private static int litDot(Activity howTo) {
        LinearLayout dots = howTo.findViewById(R.id.dotsLayout);
        int lit = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (((TextView) dots.getChildAt(i)).getCurrentTextColor() == howTo.getColor(R.color.colorPrimaryDark)) {
                lit = i;
            }
        }
        return dots.getChildCount() * 10 + lit;
    }

    @Test
    public void howToSortsTheSlidesIntoTheFourTabsAndTheDotsFollowThePage() {
        Activity howTo = launch(HowToActivity.class);
        ViewPager pager = loadedPager(howTo, R.id.slideViewPager);
        // home: the two active slides of location 0; the retired one is left out
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("How-to 0, slide 1", "What this screen does, slide 1.",
                "How-to 0, slide 2", "What this screen does, slide 2."), Host.texts(pager));
        ImageView image = pager.getChildAt(0).findViewById(R.id.slide_imageView);
        // The first slide's bitmap must arrive before the dots are checked.
        Host.until(() -> loaded(image));
        assertEquals(20, litDot(howTo));
        // Moving the pager moves the lit dot; the dot count stays the same.
        pager.setCurrentItem(1);
        assertEquals(21, litDot(howTo));

        BottomNavigationView tabs = howTo.findViewById(R.id.nav_view);
        int[] ids = {R.id.navigation_lessons, R.id.navigation_registration, R.id.navigation_quiz};
        // Locations 1 to 3 map to the lessons, registration and quiz tabs through ids[location -
        // 1]; each switch must return the pager to its first page, with two dots and the first one
        // lit.
        for (int location = 1; location <= 3; location++) {
            tabs.setSelectedItemId(ids[location - 1]);
            // The same pager object is checked after each switch, so the wait lasts until it shows
            // texts again.
            Host.until(() -> !Host.texts(pager).isEmpty());
            assertEquals(0, pager.getCurrentItem());
            assertEquals("How-to " + location + ", slide 1", Host.texts(pager).get(0));
            assertEquals(20, litDot(howTo));
        }
    }

    @Test
    public void howToVideoOpensTheLocalesLinkAndCloseEnds() {
        Activity howTo = launch(HowToActivity.class);
        // The video text opens a link in a view intent; the address depends on the locale.
        howTo.findViewById(R.id.how_to_video_text).performClick();
        assertEquals("https://www.youtube.com/watch?v=wcdCbWz4uNc&feature=youtu.be", browser(howTo).getDataString());
        howTo.findViewById(R.id.how_to_close_icon).performClick();
        assertTrue(howTo.isFinishing());

        // Setting the default locale before a new launch makes the screen load Turkish slides and
        // a different video address.
        Locale.setDefault(new Locale("tr"));
        Activity turkish = launch(HowToActivity.class);
        assertEquals("Nasıl 0, slayt 1", Host.texts(loadedPager(turkish, R.id.slideViewPager)).get(0));
        turkish.findViewById(R.id.how_to_video_text).performClick();
        assertEquals("https://www.youtube.com/watch?v=R53COHM7CG8", browser(turkish).getDataString());
    }

    // J28 services

    @Test
    public void servicesBannersAdvanceAndOpenTheirLinksAndTilesAreNotActive() {
        // Counting Timer- threads before launch makes the later checks relative, so timers left by
        // other tests cannot fail them.
        long timers = timerThreads();
        // Host.start returns the controller, which is needed later to destroy this screen.
        ActivityController<? extends Activity> screen = Host.start(new Intent(app, ServicesActivity.class));
        Activity services = screen.get();
        ViewPager pager = loadedPager(services, R.id.advertising_viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The shown page must be found and its bitmap loaded before the timing starts.
        Host.until(() -> shownPage(pager) != null && loaded(shownPage(pager)));
        // The next banner wraps around three pages: from page 2 it is page 0, and its link ends in
        // 1 because links count from one.
        int next = (pager.getCurrentItem() + 1) % 3;
        Host.until(() -> pager.getCurrentItem() == next);
        shownPage(pager).performClick();
        assertEquals("https://portal.school.example/offers/" + (next + 1), browser(services).getDataString());
        // Each banner stays for one two-second step.
        long shown = System.currentTimeMillis();
        Host.until(() -> pager.getCurrentItem() == (next + 1) % 3);
        // The following move must come within 3000 ms, which a two-second step meets and a stalled
        // slider does not.
        assertTrue(System.currentTimeMillis() - shown < 3000);

        ArrayList<View> tiles = new ArrayList<>();
        // The tile is found by its text anywhere in the window, since no id for it is used here.
        services.getWindow().getDecorView().findViewsWithText(tiles, app.getString(R.string.service_two_text), View.FIND_VIEWS_WITH_TEXT);
        tiles.get(0).performClick();
        assertEquals(app.getString(R.string.serviceNotActiveMessage), dialogMessage());

        // Leaving ends the slider's timer, and so does leaving before the banners came.
        screen.pause().stop().destroy();
        // The count returns to the baseline only if the slider's timer thread ended with the
        // screen.
        Host.until(() -> timerThreads() == timers);
        // This screen is created but never resumed, then finished and destroyed at once;
        // Host.answered gives any outstanding server reply its turn after the destroy, and the
        // timer count must still return to the baseline.
        ActivityController<ServicesActivity> left = Robolectric.buildActivity(ServicesActivity.class).create();
        left.get().finish();
        left.destroy();
        Host.answered();
        Host.until(() -> timerThreads() == timers);
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" followed by a number, so this counts the live
        // timers in the process.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /**
     * Finds the child laid out at the current page's offset, e.g. with width 480 and page 2 the
     * child whose left edge is 960; returns null while no child sits there.
     */
    private static ImageView shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return (ImageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void offlineServicesAndHowToShowTheNetworkMessage() {
        // Offline, the services screen shows the network toast, hides its progress bar and never
        // gets a pager adapter.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity services = launch(ServicesActivity.class);
        assertEquals(app.getString(R.string.network_dialog_title), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, services.findViewById(R.id.progressBar_services).getVisibility());
        assertNull(((ViewPager) services.findViewById(R.id.advertising_viewPager)).getAdapter());

        // Resetting the toasts makes the next check see the how-to screen's own toast.
        ShadowToast.reset();
        Activity howTo = launch(HowToActivity.class);
        assertEquals(app.getString(R.string.network_dialog_title), ShadowToast.getTextOfLatestToast());
        // A full second passes so the checks show the adapter stays unset and no dialog opens, not
        // merely that they have not arrived yet.
        Host.pass(Duration.ofSeconds(1));
        assertNull(((ViewPager) howTo.findViewById(R.id.slideViewPager)).getAdapter());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // J29 about us

    @Test
    public void aboutShowsTheSponsorOfTheLocale() {
        // Indexed by language: en takes 0 and ar takes 1; tr has no entry, and its image must be
        // hidden.
        int[] sponsors = {R.drawable.sponser_en, R.drawable.sponser_ar};
        for (String language : new String[]{"en", "ar", "tr"}) {
            Locale.setDefault(new Locale(language));
            ImageView sponsor = launch(AboutUsActivity.class).findViewById(R.id.about_us_sponser_imag);
            if (language.equals("tr")) {
                assertEquals(View.GONE, sponsor.getVisibility());
            } else {
                // The shadow reports which drawable resource the image was created from.
                assertEquals(sponsors[language.equals("en") ? 0 : 1], shadowOf(sponsor.getDrawable()).getCreatedFromResId());
            }
        }
    }

    // J30 settings

    @Test
    public void settingsKeepTheChosenLanguageAsSummaryAndBackGoesHome() {
        Activity settings = launch(SettingActivity.class);
        // Settings use the framework PreferenceFragment, so the lookup goes through
        // getFragmentManager, not the support manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
        ListPreference language = (ListPreference) fragment.findPreference("language");
        // Before any choice, the summary names the current language.
        assertEquals("English", language.getSummary().toString());

        ListView rows = fragment.getView().findViewById(android.R.id.list);
        // Row 0 is the language preference and clicking it opens its choice dialog; entry 2 gives
        // the Turkish summary checked below.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView entries = ((android.app.AlertDialog) choice).getListView();
        entries.performItemClick(entries.getChildAt(2), 2, 2);
        // the list posts its own dismissal to the dialog's window, which Robolectric never runs
        choice.dismiss();
        Host.pass(Duration.ZERO);
        assertEquals("Turkish", language.getSummary().toString());

        // A fresh launch must read the stored value, so the choice outlasts the screen.
        Activity again = launch(SettingActivity.class);
        PreferenceFragment reopened = (PreferenceFragment) again.getFragmentManager().findFragmentById(R.id.settings_fragment);
        assertEquals("Turkish", reopened.findPreference("language").getSummary().toString());
        // Back both finishes settings and starts MainActivity.
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}

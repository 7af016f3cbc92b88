/*
 * Robolectric tests that drive the app's screens against a local test server, which
 * StubServer.start() brings up before each test, covering the life of a logged-in session. Each
 * test creates or signs in an account on that server, so accounts never carry over between tests.
 * It then launches activities and waits with Host.until for the app's background calls to land in
 * the views, the preferences or the server's own record of the user. The static helpers from
 * AccountTest supply the shared preferences, launching and following screens, form submission and
 * dialog checks. The static login flags on MainActivity and MainApplication are shared with the
 * app and reset before every test.
 */
package net.dorrerex.yosar.UI.Activities;

import static net.dorrerex.yosar.UI.Activities.AccountTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CountryCodePicker;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * J10-J13: the session of a logged-in user (user info, token refresh, the other-device log-out,
 * the language), log-out for each login kind, the profile with its photo, and the passwords.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void startServer() {
        StubServer.start();
        // These flags are static and outlive a single activity, so they are cleared here to keep a
        // log-in or forced log-out from an earlier test out of this one.
        MainActivity.justLoggedIn = false;
        MainApplication.forcedLogout = false;
    }

    private static String nameOf(String email) {
        return email.substring(0, email.indexOf('@'));
    }

    /**
     * Reads the server's stored user through a test-only endpoint; the email is URL-encoded so
     * characters such as '+' survive in the query string.
     */
    private static JsonObject serverUser(String email) {
        return JsonParser.parseString(StubServer.call("GET", "/__test/user?email=" + Uri.encode(email))).getAsJsonObject();
    }

    /** Logs the account in with its password as LogInActivity would store it. */
    private static void passwordSession(String email, String password) {
        // Asks the token endpoint for a password grant with offline_access, so the JSON reply
        // carries both access_token and refresh_token; a rejected password leaves those fields out
        // and the get(...) calls below fail the test.
        JsonObject tokens = JsonParser.parseString(StubServer.call("POST", "/connect/token",
                "grant_type=password&scope=offline_access&username=" + Uri.encode(email) + "&password=" + password)).getAsJsonObject();
        // Writes the same keys a password login leaves behind, so screens opened afterwards treat
        // the session as a logged-in password account.
        prefs().edit().putString("accessToken", tokens.get("access_token").getAsString())
                .putString("refreshAccessToken", tokens.get("refresh_token").getAsString())
                .putString("userEmail", email).putBoolean("isLoggedIn", true).putBoolean("isPasswordLogged", true).apply();
    }

    /**
     * The home screen counts as loaded only once the drawer header shows the name and email, which
     * is the sign that the user call has returned.
     */
    private static Activity loadedHome(String email) {
        Activity main = launch(MainActivity.class);
        Host.until(() -> drawerHeader(main).equals(Arrays.asList(nameOf(email), email)));
        return main;
    }

    @Test
    public void startLoadsTheUserAndSendsTheLanguage() {
        String email = StubServer.signIn("Session");
        // The server starts with "ar" for this account, so a later "en" can only come from the app
        // sending its own language.
        assertEquals("ar", serverUser(email).get("lang").getAsString());
        loadedHome(email);
        // The language update goes out after the user loads and finishes asynchronously, so the
        // test polls the server instead of checking once.
        Host.until(() -> serverUser(email).get("lang").getAsString().equals("en"));
    }

    @Test
    public void aStaleTokenIsRefreshedAndTheCallRetried() {
        String email = StubServer.signIn("Stale");
        String stale = prefs().getString("accessToken", "");
        // Invalidates the stored access token on the server, so the first authorised call from the
        // home screen is refused.
        StubServer.call("POST", "/__test/expire?email=" + Uri.encode(email));
        loadedHome(email);
        // Home still loaded with the user's data, and the stored token differs from the old one,
        // which shows a refresh happened and the call was repeated.
        assertFalse(stale.equals(prefs().getString("accessToken", "")));
    }

    @Test
    public void aRefusedRefreshLogsOut() {
        String email = StubServer.signIn("Refused");
        // A refresh token the server does not know makes the refresh after the expired call fail.
        prefs().edit().putString("refreshAccessToken", "unknown").apply();
        StubServer.call("POST", "/__test/expire?email=" + Uri.encode(email));
        // The failed refresh has MainActivity start itself again as a guest, so the test follows
        // to that second MainActivity before checking the header.
        Activity guest = next(launch(MainActivity.class), MainActivity.class);
        assertFalse(prefs().getBoolean("isLoggedIn", true));
        assertEquals(Arrays.asList("Guest", "Tap here to log in"), drawerHeader(guest));
    }

    @Test
    public void aSignInOnAnotherDeviceLogsOutWithTheTwoDevicesDialog() {
        String email = StubServer.signIn("Twice");
        // Signs the same email in again with the Google grant, which is what makes the first
        // session's token count as used on another device.
        StubServer.call("POST", "/connect/token", "grant_type=urn:ietf:params:oauth:grant-type:google_identity_token"
                + "&scope=offline_access&access_token=" + Uri.encode("google:" + email));
        next(launch(MainActivity.class), MainActivity.class);
        waitForDialog("Your account was used on another device, so you were logged out here.");
        assertFalse(prefs().getBoolean("isLoggedIn", true));
    }

    @Test
    public void logOutEndsEachLoginKind() {
        // Each pass signs in a fresh account and marks a single login kind: isPasswordLogged is
        // cleared first, so only the pass for "isPasswordLogged" sets it again.
        for (String kind : new String[]{"isPasswordLogged", "isGoogleLogged", "isFacebookLogged"}) {
            String email = StubServer.signIn("Out");
            prefs().edit().putBoolean("isPasswordLogged", false).putBoolean(kind, true).apply();
            // The log-out entry is fired from the drawer menu by id, which starts the same action
            // as tapping it.
            Activity main = loadedHome(email);
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login_logout, 0);
            waitForDialog("Do you want to log out?");
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            Activity guest = next(main, MainActivity.class);
            // Both the kind's flag and isLoggedIn must be false; the kind is the failure message,
            // so the loop shows which one failed.
            assertFalse(kind, prefs().getBoolean(kind, true) || prefs().getBoolean("isLoggedIn", true));
            // A default of null tells a key set to "" apart from one that was removed; log-out is
            // expected to leave an empty string.
            assertEquals("", prefs().getString("accessToken", null));
            assertEquals(Arrays.asList("Guest", "Tap here to log in"), drawerHeader(guest));
        }
    }

    @Test
    public void theProfileShowsTheAccountAndSavesChanges() {
        String email = StubServer.signIn("Profile");
        loadedHome(email);
        Activity profile = launch(ProfileInfoActivity.class);
        assertEquals(nameOf(email), ((EditText) profile.findViewById(R.id.user_name)).getText().toString());
        assertEquals(email, ((EditText) profile.findViewById(R.id.user_email)).getText().toString());

        // A blank name is sent and must be refused with the DisplayName message before any valid
        // save is tried.
        submit(profile, R.id.user_name, " ", R.id.update_button);
        waitForDialog("DisplayName: the name is required.");

        ((CountryCodePicker) profile.findViewById(R.id.ccp)).setFullNumber("+905321234567");
        // The phone number is set before the valid save, so it travels with the new name in the
        // same update.
        submit(profile, R.id.user_name, "New Name", R.id.update_button);
        Activity home = next(profile, MainActivity.class);
        assertEquals("Your profile was updated.", ShadowToast.getTextOfLatestToast());
        Host.until(() -> drawerHeader(home).get(0).equals("New Name"));

        Activity again = launch(ProfileInfoActivity.class);
        // A freshly opened profile has to show country code "90" and the full number, which proves
        // the phone made the round trip through the server.
        assertEquals("90", ((CountryCodePicker) again.findViewById(R.id.ccp)).getSelectedCountryCode());
        assertEquals("+905321234567", ((CountryCodePicker) again.findViewById(R.id.ccp)).getFullNumberWithPlus());
    }

    @Test
    public void aPickedPhotoIsUploadedAndShownFromTheServer() throws Exception {
        String email = StubServer.signIn("Photo");
        loadedHome(email);
        // Without this permission the photo tap would ask for storage access instead of opening
        // the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileInfoActivity profile = (ProfileInfoActivity) launch(ProfileInfoActivity.class);
        // The gallery's part: the picked image comes back as a file Uri.
        File picked = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 40 by 30 PNG is written, so the app has an image it can decode and upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.user_image).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        // The single start is recorded as both a started activity and a started activity for
        // result; this drains the second record so it is not later taken as the next screen.
        shadowOf(profile).getNextStartedActivity();
        assertEquals(2, gallery.requestCode);
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload runs in the background; the save button is pressed only once isPhotoUploaded
        // is set, so the update carries the new photoId.
        Host.until(() -> profile.isPhotoUploaded);
        profile.findViewById(R.id.update_button).performClick();
        next(profile, MainActivity.class);
        // The stored photo address must end in that photoId, tying the saved profile to this
        // upload.
        Host.until(() -> prefs().getString("userPhoto", "").endsWith("?id=" + profile.photoId));

        ImageView shown = launch(ProfileInfoActivity.class).findViewById(R.id.user_image);
        // The image arrives asynchronously from the server, so the test waits until the view holds
        // a decoded bitmap.
        Host.until(() -> shown.getDrawable() instanceof BitmapDrawable);
    }

    private static Activity passwords(String from) {
        // The "from" extra picks the screen's mode; these tests use "changePassword" and
        // "forgetPassword".
        return Host.launch(new Intent(RuntimeEnvironment.getApplication(), PasswordSettingActivity.class).putExtra("from", from));
    }

    @Test
    public void changingThePasswordChecksFieldsAndTheOldOne() {
        String email = account("Change", true);
        passwordSession(email, PASSWORD);
        Activity change = passwords("changePassword");
        // Only a three-character new password is filled in, so one press must show both the
        // missing old password and the too-short new one.
        submit(change, R.id.newPassword_view, "123", R.id.password_settings_button);
        assertEquals("This field is required.", error(change, R.id.oldPassword_view));
        assertEquals("The password is too short.", error(change, R.id.newPassword_view));
        submit(change, R.id.oldPassword_view, "wrong-old", R.id.newPassword_view, "newpass1",
                R.id.confirmedPassword_view, "newpass2", R.id.password_settings_button);
        assertEquals("The passwords do not match.", error(change, R.id.confirmedPassword_view));
        // After a mismatch, focus moves to the confirmation field, which the assertion checks as
        // well as the message.
        assertTrue(change.findViewById(R.id.confirmedPassword_view).isFocused());
        submit(change, R.id.confirmedPassword_view, "newpass1", R.id.password_settings_button);
        // With matching new passwords but a wrong old one, the request reaches the server and its
        // PasswordMismatch error is shown.
        waitForDialog("error\nPasswordMismatch: Incorrect password.");

        submit(passwords("changePassword"), R.id.oldPassword_view, PASSWORD, R.id.newPassword_view, "newpass1",
                R.id.confirmedPassword_view, "newpass1", R.id.password_settings_button);
        waitForDialog("Your password was changed.");
        // Logging in with the new password checks on the server that the change took effect; an
        // old password still in force would fail here.
        passwordSession(email, "newpass1");
    }

    @Test
    public void aForgottenPasswordIsResetByTheMailedLink() {
        String email = account("Forgot", true);
        Activity forgot = passwords("forgetPassword");
        submit(forgot, R.id.forget_email_view, "forgot.example.com", R.id.password_settings_button);
        assertEquals("This email address is not valid.", error(forgot, R.id.forget_email_view));
        // System.nanoTime() makes the address unique, so no account can already use it and the
        // server must answer UserNotFound.
        submit(forgot, R.id.forget_email_view, "nobody" + System.nanoTime() + "@example.com", R.id.password_settings_button);
        waitForDialog("UserNotFound: No account uses this email.");
        submit(forgot, R.id.forget_email_view, email, R.id.password_settings_button);
        waitForDialog("We sent you an email with a link to reset your password.");

        String link = mailedLink(email, "ResetPassword");
        // Opening the mailed link leads to the password screen in reset mode, which has no
        // old-password field.
        Activity reset = next(open(link), PasswordSettingActivity.class);
        submit(reset, R.id.newPassword_view, "reset12", R.id.confirmedPassword_view, "reset13", R.id.password_settings_button);
        assertEquals("The passwords do not match.", error(reset, R.id.confirmedPassword_view));
        assertTrue(reset.findViewById(R.id.confirmedPassword_view).isFocused());
        submit(reset, R.id.confirmedPassword_view, "reset12", R.id.password_settings_button);
        waitForDialog("Your password was changed.");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog moves to the login screen, where the new password is used
        // for a real log-in.
        Activity login = next(reset, LogInActivity.class);
        submit(login, R.id.email_editText, email, R.id.password_editText, "reset12", R.id.login_button);
        next(login, MainActivity.class);
        assertTrue(prefs().getBoolean("isPasswordLogged", false));

        // Opening the same link again must fail, so a reset link works only once.
        submit(next(open(link), PasswordSettingActivity.class), R.id.newPassword_view, "reset34",
                R.id.confirmedPassword_view, "reset34", R.id.password_settings_button);
        waitForDialog("This link is not valid or has expired.");
    }
}

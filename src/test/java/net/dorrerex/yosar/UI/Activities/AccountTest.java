/*
 * Runs the account flows against the stub server. Helpers make accounts directly through the
 * server's API, read the links it mails through a test-only endpoint, fill in and submit the
 * screens' fields, and follow the activity each screen starts. Shared state is the "userInfo"
 * preferences and MainActivity's static fields, which the tests read and set. Waits go through
 * Host.until, which runs the main looper while the server answers, so dialogs and started
 * activities are checked once they appear. The Google and Facebook screens are never shown:
 * googleSignIn and facebookSignIn consume the intent the button starts and hand back a result
 * built as the SDK would return it.
 */
package net.dorrerex.yosar.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * J6-J9: registering, confirming the email by the mailed link, logging in with a password, and
 * Google and Facebook log-in and sign-up, against the stub server. The sign-in SDKs' screens are
 * the host's part: the tests hand back the activity result such a screen returns.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The password every helper account gets, seven characters, longer than the 12345 that
     * registration rejects as too short.
     */
    static final String PASSWORD = "secret1";

    /**
     * Runs before each test, because the static justLoggedIn would otherwise carry an earlier
     * test's log-in into this one.
     */
    @Before
    public void startServer() {
        StubServer.start();
        MainActivity.justLoggedIn = false;
    }

    /**
     * The same preferences file that the app writes its tokens and flags to.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    static String newEmail(String name) {
        // The nanoTime suffix gives each test fresh addresses, so accounts made earlier on the
        // same server never clash.
        return name + System.nanoTime() + "@example.com";
    }

    /** The last link of the given kind that the stub server mailed to the address. */
    static String mailedLink(String email, String kind) {
        // Walks all the mail for the address and keeps the last one of the kind; the result is
        // null if none of that kind was sent.
        String link = null;
        // The address is URI-encoded so that it can go into the query.
        for (JsonElement mail : JsonParser.parseString(StubServer.call("GET", "/__test/mail?email=" + Uri.encode(email)))
                .getAsJsonObject().getAsJsonArray("data")) {
            if (mail.getAsJsonObject().get("kind").getAsString().equals(kind)) {
                link = mail.getAsJsonObject().get("link").getAsString();
            }
        }
        return link;
    }

    static void confirm(String email) {
        // Confirms through the API with the code taken from the query of the mailed link.
        StubServer.call("POST", "/api/v1/Account/Confirm", "{\"email\":\"" + email + "\",\"code\":\""
                + Uri.parse(mailedLink(email, "ConfirmEmail")).getQueryParameter("code") + "\"}");
    }

    /** A new password account made on the server directly, confirmed if asked. */
    static String account(String name, boolean confirmed) {
        String email = newEmail(name);
        StubServer.call("POST", "/api/v1/Account", "{\"displayName\":\"" + name + "\",\"email\":\"" + email
                + "\",\"password\":\"" + PASSWORD + "\",\"confirmPassword\":\"" + PASSWORD + "\"}");
        // An unconfirmed account is left for tests of the confirmation flows.
        if (confirmed) {
            confirm(email);
        }
        return email;
    }

    static Activity launch(Class<? extends Activity> type) {
        return Host.launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens a mailed link on MainActivity, as the browser hands it to the app. */
    static Activity open(String link) {
        // setClass fixes MainActivity as the target while the link stays as the intent's data.
        return Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Types each text into the field with the id before it, then taps the button with the last id. */
    static void submit(Activity activity, Object... idsAndTexts) {
        // Reads pairs while an element follows; with five arguments, i takes 0 and 2, and element
        // 4 is the button.
        for (int i = 0; i + 1 < idsAndTexts.length; i += 2) {
            ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        activity.findViewById((Integer) idsAndTexts[idsAndTexts.length - 1]).performClick();
    }

    static String error(Activity activity, int id) {
        // Objects.toString turns "no error" into null rather than the text "null".
        return Objects.toString(((EditText) activity.findViewById(id)).getError(), null);
    }

    /** Waits until a dialog showing now has the text. */
    static void waitForDialog(String text) {
        // Matches against the List.toString of the visible texts, so text may be part of one
        // view's text.
        Host.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && Host.texts(dialog.getWindow().getDecorView()).toString().contains(text)));
    }

    static void pressDialogButton(int which) {
        // reduce keeps the last AlertDialog that is showing; get() throws if none is showing.
        ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing() && dialog instanceof AlertDialog)
                .reduce((first, last) -> last).map(dialog -> ((AlertDialog) dialog).getButton(which)).get().performClick();
    }

    /** Waits until the activity asks for another, then starts that one as Android would. */
    static Activity next(Activity from, Class<? extends Activity> expected) {
        ShadowActivity shadow = shadowOf(from);
        // Peeks without consuming, so Host.follow below still finds the intent.
        Host.until(() -> shadow.peekNextStartedActivity() != null);
        // Checks the class before following, so a wrong start fails here with both class names.
        assertEquals(expected.getName(), shadow.peekNextStartedActivity().getComponent().getClassName());
        return Host.follow(from);
    }

    /** The name and email that the drawer's header shows when it opens. */
    static List<String> drawerHeader(Activity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Closed first, so the open that follows is always a real opening, even if the drawer was
        // left open.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        return Arrays.asList(((TextView) main.findViewById(R.id.profile_userName)).getText().toString(),
                ((TextView) main.findViewById(R.id.profile_userEmail)).getText().toString());
    }

    static Activity logIn(String email, String password) {
        Activity login = launch(LogInActivity.class);
        submit(login, R.id.email_editText, email, R.id.password_editText, password, R.id.login_button);
        return login;
    }

    static Activity register(String name, String email, String password, String confirmation) {
        Activity registration = launch(RegistrationActivity.class);
        submit(registration, R.id.register_displayName_editText, name, R.id.register_email_editText, email,
                R.id.register_password_editText, password, R.id.register_confirmedPassword_editText, confirmation, R.id.register_button);
        return registration;
    }

    @Test
    public void registerLandsHomeUnconfirmedAndATakenEmailOffersLogIn() {
        String email = newEmail("Reg");
        // A fresh registration lands on the home screen, but the account is not confirmed yet.
        next(register("Reg One", email, PASSWORD, PASSWORD), MainActivity.class);
        waitForDialog("Your email is not confirmed yet.");
        // Unconfirmed, so isLoggedIn stays false.
        assertFalse(prefs().getBoolean("isLoggedIn", false));

        // The same address in capitals counts as already registered.
        Activity again = register("Reg Two", email.toUpperCase(), "other22", "other22");
        waitForDialog("This email is already registered: " + email.toUpperCase());
        // The positive button leads to log-in, with the typed address already filled in.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity login = next(again, LogInActivity.class);
        assertEquals(email.toUpperCase(), ((EditText) login.findViewById(R.id.email_editText)).getText().toString());
    }

    @Test
    public void registrationChecksEachFieldBeforeSending() {
        // One submit reports an error on each invalid field.
        Activity registration = register("", "no-at-sign", "12345", "");
        assertEquals("This field is required.", error(registration, R.id.register_displayName_editText));
        assertEquals("This email address is not valid.", error(registration, R.id.register_email_editText));
        assertEquals("The password is too short.", error(registration, R.id.register_password_editText));

        submit(registration, R.id.register_displayName_editText, "Name", R.id.register_email_editText, newEmail("m"),
                R.id.register_password_editText, "123456", R.id.register_confirmedPassword_editText, "654321", R.id.register_button);
        // The email error clears once the address is valid.
        assertNull(error(registration, R.id.register_email_editText));
        assertEquals("The passwords do not match.", error(registration, R.id.register_confirmedPassword_editText));
        // Nothing is started while any field has an error.
        assertNull(shadowOf(registration).peekNextStartedActivity());

        // The same password typed with a trailing space in both fields matches.
        submit(registration, R.id.register_password_editText, "123456 ", R.id.register_confirmedPassword_editText, "123456 ", R.id.register_button);
        // Matching passwords clear the confirmation error, and the home screen then starts.
        assertNull(error(registration, R.id.register_confirmedPassword_editText));
        next(registration, MainActivity.class);
    }

    @Test
    public void theConfirmationLinkConfirmsAndLogsInWithThePendingPassword() {
        String email = account("Confirm", false);
        // The stored email, together with the pending password, is what the home screen logs in
        // with after the link confirms the account.
        prefs().edit().putString("userEmail", email).apply();
        // A static field the home screen reads once the confirmation succeeds.
        MainActivity.pendingPassword = PASSWORD;
        Activity home = next(open(mailedLink(email, "ConfirmEmail")), MainActivity.class);
        assertTrue(prefs().getBoolean("isPasswordLogged", false));
        Host.until(() -> drawerHeader(home).equals(Arrays.asList("Confirm", email)));

        // A link with a wrong code: after 2 seconds of clock the screen has started nothing.
        Activity bad = open("https://portal.example/Account/ConfirmEmail?Email=" + Uri.encode(account("Other", false)) + "&code=x");
        Host.pass(Duration.ofSeconds(2));
        assertNull(shadowOf(bad).peekNextStartedActivity());
    }

    @Test
    public void logInStoresTokensAndTheDrawerShowsTheAccount() {
        String email = account("Login", true);
        Activity main = next(logIn(email, PASSWORD), MainActivity.class);
        // Both tokens are stored and neither is empty.
        assertFalse(prefs().getString("accessToken", "").isEmpty() || prefs().getString("refreshAccessToken", "").isEmpty());
        assertTrue(prefs().getBoolean("isPasswordLogged", false));
        Host.until(() -> drawerHeader(main).equals(Arrays.asList("Login", email)));
    }

    @Test
    public void logInChecksFieldsAndShowsTheServersRefusals() {
        // Empty email and a three-character password: each field shows its error, and the failure
        // label stays empty.
        Activity login = logIn("", "abc");
        assertEquals("", ((TextView) login.findViewById(R.id.failed_login)).getText().toString());
        assertEquals("This field is required.", error(login, R.id.email_editText));
        assertEquals("The password is too short.", error(login, R.id.password_editText));
        // Only the email is retyped; the password field keeps "abc".
        submit(login, R.id.email_editText, "nobody", R.id.login_button);
        assertEquals("This email address is not valid.", error(login, R.id.email_editText));

        // A wrong password is shown both in a dialog and in the failure label.
        Activity wrong = logIn(account("Wrong", true), "wrong-password");
        waitForDialog("Wrong email or password.");
        assertEquals("Wrong email or password.", ((TextView) wrong.findViewById(R.id.failed_login)).getText().toString());

        // This fixed address is answered as inactive, and nothing gets logged in.
        logIn("inactive@example.com", PASSWORD);
        waitForDialog("This account is not active.");
        assertFalse(prefs().getBoolean("isLoggedIn", false));
    }

    @Test
    public void anUnconfirmedLogInContinuesOnceConfirmed() {
        String email = account("Later", false);
        // An unconfirmed log-in still moves on to the home screen, which then shows the
        // not-confirmed dialog.
        Activity main = next(logIn(email, PASSWORD), MainActivity.class);
        waitForDialog("Your email is not confirmed yet.");
        confirm(email);
        // Once the account is confirmed on the server, the dialog's continue button makes the home
        // screen start itself again.
        ShadowDialog.getLatestDialog().findViewById(R.id.EmailDialog_ContinueButton).performClick();
        next(main, MainActivity.class);
        assertTrue(prefs().getBoolean("isLoggedIn", false));
    }

    @Test
    public void rememberMeKeepsTheEmailAndFlag() {
        String email = account("Remember", true);
        Activity login = launch(LogInActivity.class);
        // Ticks the box before submitting, so remember and the email are stored.
        login.findViewById(R.id.rememberMe_check).performClick();
        submit(login, R.id.email_editText, email, R.id.password_editText, PASSWORD, R.id.login_button);
        next(login, MainActivity.class);
        assertTrue(prefs().getBoolean("remember", false));
        assertEquals(email, prefs().getString("rememberedEmail", ""));
        // PasswordCipher's algorithm name fails at run time (GAPS.md, Hidden string): an empty value.
        assertEquals("", prefs().getString("userPassword", null));
        // A new log-in screen reads the stored flag and shows the box ticked.
        assertTrue(((CheckBox) launch(LogInActivity.class).findViewById(R.id.rememberMe_check)).isChecked());
    }

    /** Taps Google's button; its sign-in screen hands back the account with the identity token. */
    static void googleSignIn(Activity screen, String idToken) throws Exception {
        ((ViewGroup) screen.findViewById(R.id.google_ImageButton)).getChildAt(0).performClick();
        // The screen starts the sign-in for a result; taking it here stops the test from following
        // it as a normal start.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Also drops the same start from the plain list, so a later next() sees only what the
        // screen starts afterwards.
        shadowOf(screen).getNextStartedActivity();
        // 101 is the request code the screens use for Google.
        assertEquals(101, started.requestCode);
        // The expiration is one hour ahead, in seconds: currentTimeMillis / 1000 + 3600.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.zab("{\"tokenId\":\"" + idToken + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                        + "\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"" + idToken + "\"}")));
    }

    /** Taps Facebook's button; its log-in screen hands back a token result for the request it got. */
    static void facebookSignIn(Activity screen, String token) throws Exception {
        screen.findViewById(R.id.facebook_ImageButton).performClick();
        // The Facebook button starts a screen for a result; its intent carries the request the
        // result must answer.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity();
        Object request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // Looked up by reflection, with the request's own class as the first parameter type.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The token's expiry is one hour ahead: 3600_000 ms.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "42", Arrays.asList("email", "public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600_000), null, null);
        // Handed back under the key the SDK reads its log-in result from.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, accessToken)));
    }

    @Test
    public void googleLogInAndSignUpHandTheIdentityTokenToTheServer() throws Exception {
        Activity login = launch(LogInActivity.class);
        String first = newEmail("g");
        // The token is prefixed as StubServer.signIn prefixes it, so the server takes the address
        // from it.
        googleSignIn(login, "google:" + first);
        Activity main = next(login, MainActivity.class);
        assertTrue(prefs().getBoolean("isGoogleLogged", false));
        // The drawer shows that address once the account has loaded.
        Host.until(() -> drawerHeader(main).get(1).equals(first));

        Activity registration = launch(RegistrationActivity.class);
        googleSignIn(registration, "google:" + newEmail("h"));
        next(registration, MainActivity.class);
        // Google sign-up sets isGoogleLogged and clears isPasswordLogged; the default of true
        // makes a missing key fail.
        assertTrue(prefs().getBoolean("isGoogleLogged", false) && !prefs().getBoolean("isPasswordLogged", true));

        Activity refused = launch(LogInActivity.class);
        // A token with the other prefix is refused with invalid_grant, and nothing starts.
        googleSignIn(refused, "facebook:" + first);
        waitForDialog("invalid_grant");
        assertNull(shadowOf(refused).peekNextStartedActivity());

        // A cancelled sign-in shows nothing; one that Google fails shows the generic message.
        for (Class<? extends Activity> type : List.of(LogInActivity.class, RegistrationActivity.class)) {
            // Reset so that a dialog from the round before is not found by getLatestDialog.
            ShadowDialog.reset();
            Activity screen = launch(type);
            ((ViewGroup) screen.findViewById(R.id.google_ImageButton)).getChildAt(0).performClick();
            Intent google = shadowOf(screen).getNextStartedActivityForResult().intent;
            // A cancelled result shows no dialog and leaves the failure label empty.
            shadowOf(screen).receiveResult(google, Activity.RESULT_CANCELED, null);
            assertNull(ShadowDialog.getLatestDialog());
            if (type == LogInActivity.class) {
                assertEquals("", ((TextView) screen.findViewById(R.id.failed_login)).getText().toString());
            }
            // An OK result that carries no account gives the generic error message.
            shadowOf(screen).receiveResult(google, Activity.RESULT_OK, new Intent());
            waitForDialog(screen.getString(R.string.unjnownError_text));
        }
    }

    @Test
    public void facebookLogInAndSignUpHandTheTokenToTheServer() throws Exception {
        Activity registration = launch(RegistrationActivity.class);
        String first = newEmail("f");
        facebookSignIn(registration, "facebook:" + first);
        // Facebook sign-up also ends on the home screen.
        Activity main = next(registration, MainActivity.class);
        assertTrue(prefs().getBoolean("isFacebookLogged", false));
        Host.until(() -> drawerHeader(main).get(1).equals(first));

        // Logs out of the SDK between rounds, so each round starts without a current token.
        LoginManager.getInstance().logOut();
        Activity login = launch(LogInActivity.class);
        facebookSignIn(login, "facebook:" + newEmail("e"));
        next(login, MainActivity.class);
        assertTrue(prefs().getBoolean("isFacebookLogged", false));

        LoginManager.getInstance().logOut();
        facebookSignIn(launch(LogInActivity.class), "google:" + first);
        waitForDialog("invalid_grant");
        // A refused token leaves the SDK with no current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }
}

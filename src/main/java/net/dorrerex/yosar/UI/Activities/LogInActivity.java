/*
 * Signs a user in by one of three routes and then hands over to MainActivity. The email/password
 * route validates the fields and sends a password grant with the stored FCM token. On success it
 * may keep the email and password for prefilling. The Google and Facebook routes get an identity
 * token from their SDK and send it with a matching grant type to the same social endpoint. Each
 * successful route writes the access and refresh tokens, isLoggedIn and one per-route flag into
 * the "userInfo" preferences, then starts MainActivity and finishes. The loginType field carries
 * the chosen grant type from the click handlers to the request methods.
 */
package net.dorrerex.yosar.UI.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.paperdb.Paper;

import java.io.IOException;
import java.util.Arrays;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Common.PasswordCipher;
import net.dorrerex.yosar.Modules.LoginResponse;
import net.dorrerex.yosar.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogInActivity extends AppCompatActivity {

    private Button loginButton;
    private Button createAccountButton;
    private SignInButton googleSignInButton;
    private LoginButton facebookLoginButton;
    public GoogleSignInClient googleSignInClient;
    public SharedPreferences prefs;
    private CheckBox rememberMeCheck;
    private EditText emailField;
    private EditText passwordField;
    private TextView failedLoginText;
    private TextView forgetPasswordButton;
    private View progressView;
    private APIInterface apiInterface;
    private CallbackManager callbackManager;

    /**
     * Set by validateInputs to the last field that failed a check, so attemptLogin can focus it;
     * it stays null until some check fails.
     */
    View focusView = null;
    private String email, password;
    /**
     * Grant type of the current attempt. The login button resets it to "password", and the Google
     * click handler and the Facebook success callback overwrite it.
     */
    private String loginType = "password";
    /**
     * Sent unchanged as the scope of every login request, whichever route is used.
     */
    private String scope = "offline_access";
    /**
     * Mirrors the remember-me checkbox and the "remember" preference; logIn reads it on success to
     * decide whether to keep the credentials.
     */
    private boolean rememberMe = false;
    /**
     * True when the starting intent carried a "duplicatedEmail" extra; initViews then skips
     * loading the remembered credentials so the passed email is not overwritten.
     */
    private boolean emailDuplicated = false;

    /**
     * Runs the password route: validate, show progress, then send the request. Nothing is sent
     * while any field check fails.
     */
    private void attemptLogin() {

        // validateInputs returns true when a check failed, so this branch is the rejection path
        // and only moves focus to the offending field.
        if (validateInputs()) {
            focusView.requestFocus();
        } else {
            progressView.setVisibility(View.VISIBLE);
            // Kept before the request is sent, so "userEmail" is written even if the login later
            // fails.
            prefs.edit().putString("userEmail", email).apply();

            MainActivity.pendingPassword = password;
            // The token is fetched asynchronously, so logIn below sends whatever "fcm_token" is
            // already stored; a token fetched here is used by a later attempt.
            fetchFcmToken();
            logIn(email, password, loginType, scope);
        }
    }

    /**
     * Sets up the Facebook button's permissions and callbacks. It must run before any activity
     * result arrives, because onActivityResult forwards every result to callbackManager.
     */
    private void loginWithFacebook() {

        facebookLoginButton.setReadPermissions(Arrays.asList("email","public_profile"));

        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // The Facebook access token string becomes the identity token for the backend's
                // facebook grant type.
                String token = loginResult.getAccessToken().getToken();
                loginType = "urn:ietf:params:oauth:grant-type:facebook_identity_token";
                requestSocialLogin(loginType, token);
            }

            @Override
            public void onCancel() {

                // A cancelled Facebook login only shows a toast; nothing is written to
                // preferences.
                Toast.makeText(LogInActivity.this.getApplicationContext(), "login process cancel", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {

                failedLoginText.setVisibility(View.VISIBLE);
                failedLoginText.setText(exception.toString());
            }
        });
    }

    /**
     * Exchanges a Facebook identity token for the app's own tokens. On success it stores them and
     * marks the session as Facebook-based before opening MainActivity. On any failure it logs out
     * of Facebook via LoginManager before showing the error.
     */
    private void requestSocialLogin(String loginType, String token) {

        Call<LoginResponse> socialLoginResponse = apiInterface.logInGoogleAndFacebook(loginType, token, scope);
        socialLoginResponse.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

                // A 2xx response means the backend accepted the token; other codes carry the
                // reason in the error body.
                if (response.isSuccessful()) {

                    LoginResponse loginResponse = response.body();

                    String accessToken = loginResponse.getAccessToken();
                    String refreshAccessToken = loginResponse.getRefreshToken();

                    prefs.edit().putString("accessToken", accessToken).apply();
                    prefs.edit().putString("refreshAccessToken", refreshAccessToken).apply();

                    Intent intent = new Intent(LogInActivity.this, MainActivity.class);
                    // Exactly one of the three route flags is set true, here the Facebook one,
                    // together with isLoggedIn.
                    prefs.edit().putBoolean("isLoggedIn", true).apply();
                    prefs.edit().putBoolean("isGoogleLogged", false).apply();
                    prefs.edit().putBoolean("isFacebookLogged", true).apply();
                    prefs.edit().putBoolean("isPasswordLogged", false).apply();
                    startActivity(intent);
                    finish();

                } else {

                    try {

                        // Logging out of Facebook first means the next button press starts a fresh
                        // Facebook login rather than reusing this session.
                        LoginManager.getInstance().logOut();

                        // The raw error body text is shown as is; if reading it throws
                        // IOException, the generic message is shown instead.
                        showMessageDialog("error:\n" + response.errorBody().string());

                    } catch (IOException ignored) {

                        LoginManager.getInstance().logOut();
                        showMessageDialog(getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {

                LoginManager.getInstance().logOut();
                // Network or conversion failures show the throwable's message in a dialog.
                showMessageDialog(t.getMessage());
            }
        });
    }

    /**
     * Asks Firebase for the instance ID token and stores it as "fcm_token" once it arrives.
     * Failures are not handled, so the stored value then stays as it was.
     */
    private void fetchFcmToken() {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {

                        String idToken = instanceIdResult.getToken();
                        prefs.edit().putString("fcm_token", idToken).apply();

                    }
                });
    }

    /**
     * Builds the Google client so that it requests an ID token for the configured client id plus
     * the email. A click launches the sign-in screen with request code 101, which onActivityResult
     * matches.
     */
    private void setupGoogleSignIn() {

        GoogleSignInOptions opt = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getResources().getString(R.string.google_client_id)).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(this, opt);
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Set here so that onActivityResult passes the Google grant type to
                // requestGoogleLogin.
                loginType = "urn:ietf:params:oauth:grant-type:google_identity_token";
                Intent signInIntent = googleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, 101);
            }
        });
    }

    /**
     * Exchanges a Google ID token for the app's own tokens, following the same success and failure
     * steps as the Facebook path. It marks the session as Google-based and signs out of the Google
     * client on any failure.
     */
    private void requestGoogleLogin(String loginType, String token) {

        Call<LoginResponse> googleLoginCall = apiInterface.logInGoogleAndFacebook(loginType, token, scope);
            googleLoginCall.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

                    if (response.isSuccessful()) {

                        LoginResponse loginResponse = response.body();

                        String accessToken = loginResponse.getAccessToken();
                        String refreshAccessToken = loginResponse.getRefreshToken();
                        prefs.edit().putString("accessToken", accessToken).apply();
                        prefs.edit().putString("refreshAccessToken", refreshAccessToken).apply();

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        prefs.edit().putBoolean("isLoggedIn", true).apply();
                        prefs.edit().putBoolean("isGoogleLogged", true).apply();
                        prefs.edit().putBoolean("isFacebookLogged", false).apply();
                        prefs.edit().putBoolean("isPasswordLogged", false).apply();
                        startActivity(intent);
                        finish();

                    } else {

                        try {

                            // Signing out lets the next click show the account chooser again
                            // instead of reusing the failed account.
                            googleSignInClient.signOut();
                            showMessageDialog("error:\n" + response.errorBody().string());

                        } catch (IOException ignored) {

                            googleSignInClient.signOut();
                            showMessageDialog(getString(R.string.unjnownError_text));
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {

                    googleSignInClient.signOut();
                    showMessageDialog(t.getMessage());
                }
            });

    }

    /**
     * Binds the views and creates the API client. It restores the remember-me state and prefills
     * the email, and possibly the password, from either the intent or the remembered credentials.
     * It must run before any click handler or sign-in setup, because those use the fields set
     * here.
     */
    private void initViews() {

        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        emailField = findViewById(R.id.email_editText);
        progressView = findViewById(R.id.login_progress);
        passwordField = findViewById(R.id.password_editText);
        failedLoginText = findViewById(R.id.failed_login);
        loginButton = findViewById(R.id.login_button);
        createAccountButton = findViewById(R.id.createAccount_button);
        googleSignInButton = findViewById(R.id.google_ImageButton);
        googleSignInButton.setSize(SignInButton.SIZE_WIDE);

        facebookLoginButton = findViewById(R.id.facebook_ImageButton);
        // The failure text starts visible; later failures change only its content.
        failedLoginText.setVisibility(View.VISIBLE);
        forgetPasswordButton = findViewById(R.id.forgetPassword_button);
        prefs = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        rememberMeCheck = findViewById(R.id.rememberMe_check);

        // Restores the checkbox from the stored flag and writes the same value back, so afterwards
        // the "remember" key always exists, false when it was absent.
        if (prefs.getBoolean("remember", false)) {

            rememberMeCheck.setChecked(true);
            rememberMe = true;
            prefs.edit().putBoolean("remember", true).apply();

        } else {

            rememberMeCheck.setChecked(false);
            rememberMe = false;
            prefs.edit().putBoolean("remember", false).apply();
        }

        // The listener is attached after the initial setChecked call, so restoring the state does
        // not trigger a write through it.
        rememberMeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

                rememberMe = buttonView.isChecked();
                prefs.edit().putBoolean("remember", rememberMe).apply();
            }
        });

        // An email passed in "duplicatedEmail" fills the email field and sets emailDuplicated,
        // which blocks the remembered-credentials prefill below.
        if (getIntent() != null) {

            if (getIntent().getStringExtra("duplicatedEmail") != null) {

                String duplicatedEmail = getIntent().getStringExtra("duplicatedEmail");

                if (duplicatedEmail != null) {

                    emailDuplicated = true;
                    emailField.setText(duplicatedEmail);
                }
            }
        }

        // Remembered credentials are filled only when remember-me is on, no duplicated email was
        // passed, and PasswordCipher returns a non-empty password.
        if (prefs.getBoolean("remember", false) && !emailDuplicated) {

            String decryptedPassword = PasswordCipher.loadPassword(prefs);

            if (decryptedPassword != null && !decryptedPassword.isEmpty()) {

                emailField.setText(prefs.getString("rememberedEmail", ""));
                passwordField.setText(decryptedPassword);
            }
        }
    }

    /**
     * Only checks for an "@": "a@" passes, while "user.example.com" fails.
     */
    private boolean isValidEmail(String email) {

        return email.contains("@");
    }

    /**
     * Requires at least six characters: "abcde" (5) fails and "abcdef" (6) passes.
     */
    private boolean isValidPassword(String password) {

        return password.length() > 5;
    }

    /**
     * Stores the English language value under the settings key only when no language has been
     * saved yet; an existing choice is left alone.
     */
    private void setupLanguage(){

        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));

        if (language == null) {
            Paper.book().write(getString(R.string.settings_language_key),getString(R.string.settings_language_english_value));
        }
    }

    /**
     * Sends the password grant with the stored FCM token and handles the result. On success it
     * stores tokens and route flags, keeps the credentials if rememberMe is set, and opens
     * MainActivity. On an error response it maps the error code from the JSON body to a dialog or
     * redirect; on a network failure it shows the message inline.
     */
    private void logIn(final String email, final String password, String grantType, String scope) {

        //get fcm token from preferences
        String fcmToken = prefs.getString("fcm_token","");
        // fcmToken is "" when no token has been stored yet.
        Call<LoginResponse> logInResponse = apiInterface.logIn(email, password, grantType, scope,fcmToken);
        logInResponse.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

                if (response.isSuccessful()) {

                    LoginResponse loginResponse = response.body();
                    String accessToken = loginResponse.getAccessToken();
                    String refreshAccessToken = loginResponse.getRefreshToken();

                    // The progress view is hidden in every outcome, in success, error and failure
                    // branches alike.
                    progressView.setVisibility(View.GONE);
                    prefs.edit().putString("accessToken", accessToken).apply();
                    prefs.edit().putString("refreshAccessToken", refreshAccessToken).apply();

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);

                    prefs.edit().putBoolean("isLoggedIn", true).apply();
                    prefs.edit().putBoolean("isGoogleLogged", false).apply();
                    prefs.edit().putBoolean("isFacebookLogged", false).apply();
                    prefs.edit().putBoolean("isPasswordLogged", true).apply();

                    // Credentials are kept only after a successful login, so a wrong password is
                    // never remembered.
                    if (rememberMe) {
                        prefs.edit().putString("rememberedEmail", email).apply();
                        PasswordCipher.savePassword(password, prefs);
                    }

                    startActivity(intent);
                    finish();

                } else {

                    progressView.setVisibility(View.GONE);

                    JSONObject jObjError;
                    try {

                        // The error body is expected to be JSON with both "error" and
                        // "error_description". If either is missing, or the body cannot be read,
                        // the generic message is shown.
                        jObjError = new JSONObject(response.errorBody().string());

                        String error = jObjError.getString("error");
                        String error_description = jObjError.getString("error_description");

                        // Checks run in order with contains: an unconfirmed email opens
                        // MainActivity with the "emailNotConfirmed" extra. "invalid_grant" shows
                        // the invalid-credentials text in both a dialog and the inline field. An
                        // "access_denied" whose description mentions "inactive" shows the
                        // inactive-account message. Any other error shows the server's
                        // description.
                        if (error.contains("email_not_confirmed")) {

                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.putExtra("emailNotConfirmed", "yes");
                            startActivity(intent);
                            finish();

                        } else if (error.contains("invalid_grant")) {

                            showMessageDialog(getString(R.string.invalid_emailOrPassword_text));
                            failedLoginText.setVisibility(View.VISIBLE);
                            passwordField.requestFocus();
                            failedLoginText.setText(getString(R.string.invalid_emailOrPassword_text));

                        } else if (error.contains("access_denied") && error_description.contains("inactive")) {

                            showMessageDialog(getString(R.string.inActiveAccount_message));

                        } else {

                            showMessageDialog(error_description);
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                        showMessageDialog(getString(R.string.unjnownError_text));

                    } catch (IOException e) {

                        e.printStackTrace();
                        showMessageDialog(getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {

                // Transport failures skip the dialog and show the message inline, focusing the
                // password field for a retry.
                progressView.setVisibility(View.GONE);

                failedLoginText.setVisibility(View.VISIBLE);
                failedLoginText.setText(t.getMessage());
                passwordField.requestFocus();
            }
        });
    }

    /**
     * Reads the trimmed email and password into the fields and returns true when any check fails.
     * Password checks run before the email checks, so when both fail the focus goes to the email
     * field. Example: email "ab" and password "abc" set both errors, focusView ends as emailField,
     * and the method returns true.
     */
    private boolean validateInputs() {

        // Previous errors are cleared first, so only this round's failures are shown.
        emailField.setError(null);
        passwordField.setError(null);

        email = emailField.getText().toString().trim();
        password = passwordField.getText().toString().trim();

        boolean cancel = false;

        if (TextUtils.isEmpty(password)) {

            passwordField.setError(getString(R.string.field_required_text));

            focusView = passwordField;

            cancel = true;
        }

        if (!TextUtils.isEmpty(password)) {

            if (!isValidPassword(password)) {

                passwordField.setError(getString(R.string.password_too_short_text));

                focusView = passwordField;

                cancel = true;
            }
        }

        if (TextUtils.isEmpty(email)) {

            emailField.setError(getString(R.string.field_required_text));

            focusView = emailField;

            cancel = true;

        } else {

            if (!isValidEmail(email)) {

                emailField.setError(getString(R.string.invalid_email_text));

                focusView = emailField;

                cancel = true;
            }
        }

        return cancel;
    }

    /**
     * Shows a one-button message dialog whose button only dismisses it.
     */
    private void showMessageDialog(String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LogInActivity.this);

        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        final Dialog dialog = alertDialogBuilder.create();

        // Network callbacks can arrive after the activity has begun finishing, for example after a
        // redirect; the dialog is not shown in that case.
        if (!LogInActivity.this.isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Passes the base context through LocaleHelper with "en" before the activity attaches it, so
     * resources load for that locale.
     */
    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));
    }

    /**
     * Handles both the Facebook and the Google sign-in results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result goes to the Facebook callback manager first; it was created in
        // loginWithFacebook during onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // A Google sign-in result is handled only for RESULT_OK with request code 101. An
        // ApiException there shows the generic message.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 101) {

                try {

                        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                                .getResult(ApiException.class);
                        // The ID token is requested in setupGoogleSignIn, and loginType still
                        // holds the Google grant type set by the click.
                        String token = account.getIdToken();
                        requestGoogleLogin(loginType, token);

                } catch (ApiException e) {
                    showMessageDialog(getString(R.string.unjnownError_text));
                }
            }

        } else if (resultCode != Activity.RESULT_CANCELED) {

            // Shows the raw result code. A cancelled sign-in (RESULT_CANCELED) shows nothing; the
            // Facebook callback reports its own cancel.
            failedLoginText.setVisibility(View.VISIBLE);
            failedLoginText.setText(String.valueOf(resultCode));
        }
    }

    /**
     * Leaves through MainActivity instead of returning to whatever screen lies below.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Order matters: the language default is written and initViews binds the views before the
     * click handlers and the Google and Facebook setup use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // Keeps the soft keyboard hidden when the screen opens, even though the email field may
        // receive focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.setTitle(R.string.title_LogInActivity);

        setupLanguage();

        initViews();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reset here because an earlier social attempt may have left a Google or Facebook
                // grant type in the field.
                loginType = "password";
                attemptLogin();
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(LogInActivity.this, RegistrationActivity.class));
                finish();
            }
        });

        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent forgetPasswordIntent = new Intent(LogInActivity.this, PasswordSettingActivity.class);
                forgetPasswordIntent.putExtra("from","forgetPassword");
                startActivity(forgetPasswordIntent);
                finish();
            }
        });

        setupGoogleSignIn();
        loginWithFacebook();
    }

    /**
     * The home/up button behaves like back: finish and open MainActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
                startActivity(new Intent(this, MainActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

package net.dorrerex.yosar.UI.Activities;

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
import android.widget.EditText;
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
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.paperdb.Paper;

import java.io.IOException;
import java.util.Arrays;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.LoginResponse;
import net.dorrerex.yosar.Modules.User;
import net.dorrerex.yosar.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registration screen: creates an account with name, email and password, or exchanges a Google or
 * Facebook token with the backend. Tokens and login flags go into the "userInfo" preferences, and
 * then MainActivity opens.
 */
public class RegistrationActivity extends AppCompatActivity {

    private View progressView;
    private Button registerButton;
    private EditText passwordEditText, confirmPasswordEditText, displayNameEditText, emailEditText;
    private SignInButton googleSignInButton;
    private LoginButton facebookLoginButton;
    public GoogleSignInClient googleSignInClient;
    public SharedPreferences preferences;
    private String grantType = "password";
    private String confirmPassword, password, displayName, email;
    private APIInterface apiService;
    private CallbackManager callbackManager;
    View focusView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registeration_activity);
        // Keeps the keyboard closed when the screen opens, until a field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setTitle(R.string.registration_activity_title);
        initLanguageSettings();
        // bindViews must run before the steps below, because they use the buttons, preferences and
        // apiService it assigns.
        bindViews();
        // The token arrives asynchronously. If the user submits before it is stored, createUser
        // sends "" as the token.
        fetchFcmToken();
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();
            }
        });
        setupGoogleSignIn();
        loginWithFacebook();
    }

    /**
     * This method validates user information and creates the user if all fields are valid
     */
    private void submitRegistration() {
        // validateInputs returns true when something is invalid. focusView is then the last field
        // it flagged.
        if(validateInputs()){
            focusView.requestFocus();
        }else{
            progressView.setVisibility(View.VISIBLE);
            // Name and email are stored before the request, so they stay saved even if creation
            // fails.
            preferences.edit().putString("userEmail", email).apply();
            MainActivity.pendingPassword = password;
            preferences.edit().putString("userName", displayName).apply();
            createUser(displayName, email, password, confirmPassword);
        }
    }

    /**
     * This method checks all the user inputs
     * @return true if any input is invalid
     */
    private boolean validateInputs(){
        // Clears errors from the previous attempt so only the current problems are shown.
        displayNameEditText.setError(null);
        emailEditText.setError(null);
        passwordEditText.setError(null);
        confirmPasswordEditText.setError(null);
        displayName = displayNameEditText.getText().toString().trim();
        email = emailEditText.getText().toString().trim();
        password = passwordEditText.getText().toString().trim();
        // The confirmation is trimmed as the password is, so the same typing matches.
        confirmPassword = confirmPasswordEditText.getText().toString().trim();
        // Checks run in the order name, password, email, confirmation. Each failure overwrites
        // focusView, so focus goes to the last failing field: an empty name plus an empty email
        // focuses email.
        boolean cancel = false;

        if (TextUtils.isEmpty(displayName)) {
            displayNameEditText.setError(getString(R.string.field_required_text));
            focusView = displayNameEditText;
            cancel = true;
        }
        // Length is only checked when a password is present. An empty one gets only the "required"
        // error below.
        if (!TextUtils.isEmpty(password) && !isPasswordLongEnough(password)) {
            passwordEditText.setError(getString(R.string.password_too_short_text));
            focusView = passwordEditText;
            cancel = true;
        }
        if(TextUtils.isEmpty(password)){
            passwordEditText.setError(getString(R.string.field_required_text));
            focusView = passwordEditText;
            cancel = true;
        }
        if(TextUtils.isEmpty(email)){
            emailEditText.setError(getString(R.string.field_required_text));
            focusView = emailEditText;
            cancel = true;
        }
        else if(!isValidEmail(email)){
            emailEditText.setError(getString(R.string.invalid_email_text));
            focusView = emailEditText;
            cancel = true;
        }else{
            // The confirmation is compared only after the email is present and contains "@".
            if(!passwordsMatch(confirmPassword, password)){
                confirmPasswordEditText.setError(getString(R.string.password_not_match));
                focusView = confirmPasswordEditText;
                cancel = true;
            }
            }
        return cancel;
    }

    /**
     * This method sets the Facebook login button
     */
    private void loginWithFacebook(){
        facebookLoginButton.setReadPermissions(Arrays.asList("email", "public_profile"));
        // callbackManager must exist before onActivityResult forwards results to it. It is created
        // here, during onCreate.
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String facebookToken = loginResult.getAccessToken().getToken();
                // Also stored in the field, which the Google path overwrites with its own grant
                // type.
                grantType = "urn:ietf:params:oauth:grant-type:facebook_identity_token";
                loginWithFacebookToken(grantType, facebookToken);
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), "login process cancel", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                AppHelper.showErrorDialog(RegistrationActivity.this, error.toString());
            }
        });
    }

    /**
     * This method sends Facebook token to the backend for authentication
     * @param grantType grant type to be sent to the backend for validation
     * @param facebookToken Facebook token to be sent to the backend for validation
     */
    private void loginWithFacebookToken(String grantType, String facebookToken){

        // The response's access and refresh tokens are stored for later requests.
        apiService.logInGoogleAndFacebook(grantType, facebookToken, "offline_access").enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if(response.isSuccessful()){
                    LoginResponse responseBody = response.body();
                    String accessToken = responseBody.getAccessToken();
                    String refreshToken = responseBody.getRefreshToken();
                    preferences.edit().putString("accessToken", accessToken).apply();
                    preferences.edit().putString("refreshAccessToken", refreshToken).apply();
                    Intent mainIntent = new Intent(RegistrationActivity.this, MainActivity.class);
                    // Exactly one of the three provider flags is true after a login. Here it is
                    // Facebook.
                    preferences.edit().putBoolean("isLoggedIn", true).apply();
                    preferences.edit().putBoolean("isGoogleLogged", false).apply();
                    preferences.edit().putBoolean("isFacebookLogged", true).apply();
                    preferences.edit().putBoolean("isPasswordLogged", false).apply();
                    startActivity(mainIntent);
                    finish();
                }else{
                    try{
                        // The Facebook session is logged out on every failure path, so a retry
                        // starts from a logged-out button.
                        LoginManager.getInstance().logOut();
                        AppHelper.showErrorDialog(RegistrationActivity.this, "error:\n"+response.errorBody().string());
                    }catch (IOException e){
                        LoginManager.getInstance().logOut();
                        AppHelper.showErrorDialog(RegistrationActivity.this, getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                LoginManager.getInstance().logOut();
                AppHelper.showErrorDialog(RegistrationActivity.this, t.getMessage());
            }
        });
    }

    /**
     * This method fetches the device token from FCM
     */
    private void fetchFcmToken(){
        // There is no failure listener. If this fails, "fcm_token" stays unset and "" is sent on
        // registration.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                preferences.edit().putString("fcm_token", newToken).apply();
            }
        });

    }

    /**
     * This method sets the Google sign in button
     */
    private void setupGoogleSignIn(){
        GoogleSignInOptions.Builder googleSignInBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Without requesting an ID token, getIdToken would return null and the backend would
        // receive no token.
        googleSignInBuilder.requestIdToken(getResources().getString(R.string.google_client_id));
        googleSignInBuilder.requestEmail();
        GoogleSignInOptions googleSignInOptions = googleSignInBuilder.build();
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                grantType = "urn:ietf:params:oauth:grant-type:google_identity_token";

                Intent intent = googleSignInClient.getSignInIntent();
                // Request code 101 is the one onActivityResult checks for the Google result.
                startActivityForResult(intent, 101);

            }
        });
    }

    /**
     * This method sends Google token to the backend for authentication
     * @param grantType Google grant type
     * @param googleToken Google token to be sent to the backend for validation
     */
    private void loginWithGoogleToken(String grantType, String googleToken){

        apiService.logInGoogleAndFacebook(grantType, googleToken, "offline_access").enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if(response.isSuccessful()){
                    LoginResponse responseBody = response.body();
                    String accessToken = responseBody.getAccessToken();
                    String refreshToken = responseBody.getRefreshToken();
                    preferences.edit().putString("accessToken", accessToken).apply();
                    preferences.edit().putString("refreshAccessToken", refreshToken).apply();
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    preferences.edit().putBoolean("isLoggedIn", true).apply();
                    preferences.edit().putBoolean("isGoogleLogged", true).apply();
                    preferences.edit().putBoolean("isFacebookLogged", false).apply();
                    preferences.edit().putBoolean("isPasswordLogged", false).apply();
                    startActivity(mainIntent);
                    finish();
                }else{
                    try{
                        // Clears the Google account on failure so the next attempt goes through
                        // sign-in again.
                        googleSignInClient.signOut();
                        AppHelper.showErrorDialog(RegistrationActivity.this, "error:\n"+response.errorBody().string());
                    }catch (IOException e){
                        googleSignInClient.signOut();
                        AppHelper.showErrorDialog(RegistrationActivity.this, getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                googleSignInClient.signOut();
                AppHelper.showErrorDialog(RegistrationActivity.this, t.getMessage());
            }
        });
    }

    /**
     * This method binds all the views
     */
    private void bindViews(){
        apiService = RetrofitClient.getRetrofit().create(APIInterface.class);
        passwordEditText = findViewById(R.id.register_password_editText);
        confirmPasswordEditText = findViewById(R.id.register_confirmedPassword_editText);
        displayNameEditText = findViewById(R.id.register_displayName_editText);
        emailEditText = findViewById(R.id.register_email_editText);
        progressView = findViewById(R.id.register_progress);
        registerButton = findViewById(R.id.register_button);
        // Private preferences shared by key name with other screens ("accessToken", "isLoggedIn",
        // "fcm_token" and others).
        preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        googleSignInButton = findViewById(R.id.google_ImageButton);
        googleSignInButton.setSize(SignInButton.SIZE_WIDE);
        facebookLoginButton = findViewById(R.id.facebook_ImageButton);
    }

    /**
     * This method checks if two passwords match
     * @param password first provided password
     * @param passwordAgain second provided password
     * @return boolean to indicate if two passwords match
     */
    private boolean passwordsMatch(String password, String passwordAgain){
        // Exact, case-sensitive comparison.
        return password.equals(passwordAgain);
    }

    /**
     * This method checks if a given email is valid
     * @param email the email to be checked
     * @return boolean to indicate if the email is valis
     */
    private boolean isValidEmail(String email) {
        // Only requires an "@" anywhere, so "a@" passes and "a.b.com" fails.
        return email.contains("@");
    }

    /**
     * This method checks if a password is long enough
     * @param password the password to be checked
     * @return boolean to indicate if the password is long enough
     */
    private boolean isPasswordLongEnough(String password) {
        // At least 6 characters after trimming: "12345" fails, "123456" passes.
        return password.length() > 5;
    }

    /**
     * This method initializes the language settings using Paper for this activity
     */
    private void initLanguageSettings(){
        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));
        // Writes the English value only when no language is stored yet. An existing choice is left
        // alone.
        if(language == null){
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    /**
     * This method creates a user
     * @param displayName the display name of the new user
     * @param email the email of the new user
     * @param password the password of the new user
     * @param confirmPassword the repeated password
     */
    private void createUser(String displayName, String email, String password, String confirmPassword){
        // The third field is always sent empty. The FCM token defaults to "" if it has not arrived
        // yet.
        apiService.createUser(new User(displayName, email, "", password, confirmPassword, preferences.getString("fcm_token", "")))
                .enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        // The progress view is hidden on every response, whether it succeeds or
                        // fails.
                        progressView.setVisibility(View.GONE);
                        if(response.isSuccessful()){
                            CommonResponse responseBody = response.body();
                            boolean success = responseBody.getSuccess();
                            if(success) {
                                    MainActivity.pendingPassword = password;
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    // The flag is passed as the string "yes", not a boolean.
                                    intent.putExtra("emailNotConfirmed", "yes");
                                    MainActivity.justLoggedIn = false;
                                    startActivity(intent);
                                    finish();
                            }
                            else{
                                // Only the first error is inspected. A duplicate account is
                                // recognised by the substring "DuplicateUserName".
                                String error = responseBody.getErrors().get(0);
                                if(error.contains("DuplicateUserName")) {
                                    showDuplicateEmailDialog(email);
                                }else{
                                    AppHelper.showErrorDialog(RegistrationActivity.this, responseBody.getErrors().get(0));
                                }
                            }
                            }else{
                                try {
                                    AppHelper.showErrorDialog(RegistrationActivity.this, response.errorBody().string());
                                }catch (IOException e){
                                    AppHelper.showErrorDialog(RegistrationActivity.this, getString(R.string.unjnownError_text));
                                }
                            }
                                }

                                    @Override
                                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                                            progressView.setVisibility(View.GONE);
                                            AppHelper.showErrorDialog(RegistrationActivity.this, t.getMessage());
                                                }
                                                });
                                            }

    /**
     * This method displays an alert dialog if user tries to register with an email that was already registered.
     * @param email the email to be shown in the dialog.
     */
    private  void showDuplicateEmailDialog(final String email){
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        builder.setMessage(getString(R.string.emailTaken_message) + email);
        builder.setPositiveButton(R.string.log_in_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(dialog != null){
                    Intent intent = new Intent(RegistrationActivity.this, LogInActivity.class);
                    // Passes the email on so the login screen can use it.
                    intent.putExtra("duplicatedEmail", email);
                    startActivity(intent);
                    finish();
                }
            }
        });
        builder.setNegativeButton(R.string.notNow_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // Get the AlertDialog from create()
        Dialog dialog = builder.create();
        // Showing a dialog on an activity that is finishing can fail with a bad window token, so
        // it is skipped then.
        if(!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * This method  is called by the Android system to set the language for this activity
     * @param newBase the Context to attach to.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is always wrapped with "en", whatever language is stored in Paper.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    /**
     * This method is called by the Android system when a child activity initiated from this
     * activity returns
     * @param requestCode the request code for the activity
     * @param resultCode the result code of the activity
     * @param data Intent object
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to Facebook first, so its login button gets its result before
        // the Google check below.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Any other non-OK result, for any request code, shows the raw result code. A cancel
        // (RESULT_CANCELED) shows nothing here; the Facebook callback reports its own.
        if(resultCode == RESULT_OK) {
            if (requestCode == 101) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);
                    String googleToken = googleSignInAccount.getIdToken();
                    loginWithGoogleToken(grantType, googleToken);
                } catch (ApiException e) {
                    AppHelper.showErrorDialog(this, getString(R.string.unjnownError_text));
                }
            }
        }else if (resultCode != RESULT_CANCELED){
            AppHelper.showErrorDialog(this, String.valueOf(resultCode));
        }
    }

    /**
     * This method controls back button press
     */
    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen. It finishes and opens MainActivity.
        finish();
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
    }

    /**
     * This method controls menu press for this activity
     * @param item menu item that got pressed
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Drives one screen that serves three password flows chosen by the "from" intent extra: changing a
 * signed-in user's password, requesting a forgotten-password email, and setting a new password
 * from a reset link. For a known extra, onCreate sets one mode flag and shows the matching input
 * group. The submit button runs validateInputs, which copies the trimmed field text into the
 * string fields, and only when every check passes does submit fire the Retrofit call for the
 * active mode. Each callback hides the spinner and reports through showDialog or showLoginDialog,
 * whose buttons close the screen and, in forget and reset modes, open MainActivity or
 * LogInActivity.
 */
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.paperdb.Paper;

import java.io.IOException;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.ChangePassword;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.User;
import net.dorrerex.yosar.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordSettingActivity extends AppCompatActivity {
    /**
     * Mode flags; onCreate sets at most one of them, and submit, validateInputs, the dialogs and
     * the back and home handlers all branch on them.
     */
    private boolean changePasswordMode = false;
    private boolean forgetPasswordMode = false;
    private boolean resetPasswordMode = false;

    private LinearLayout forgetPasswordView;
    private LinearLayout changePasswordView;

    private Button submitButton;

    private EditText forgetEmailView;

    private EditText oldPasswordView;
    private TextView oldPasswordLabel;
    private EditText newPasswordView;
    private EditText confirmedPasswordView;

    /**
     * Opened as "userInfo" in onCreate; only the "accessToken" entry is read here.
     */
    private SharedPreferences preferences;

    /**
     * Filled by validateInputs on each submit attempt and read by the request methods, so they
     * hold the trimmed text from the latest validation run.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmedPassword;
    private String email;

    /**
     * Set by validateInputs to the last field that failed a check, and focused by submit. Every
     * failing check assigns it before setting cancel, so it is never read without having been
     * assigned in that run.
     */
    View focusView = null;

    // Progress spinner
    private View progressView;

    /**
     * Created from RetrofitClient in onCreate; all three request methods enqueue calls on it, so
     * their callbacks arrive after submit has already returned.
     */
    private APIInterface apiInterface;

    /**
     * The spinner is shown here before the request and hidden again on every callback path of the
     * request methods; because only one mode flag is set, a tap sends at most one request.
     */
    private void submit() {
        // check if inputs validated, if not; set focus to first wrong input:
        if (validateInputs())
            focusView.requestFocus();
        else {
            // input validated, send request:
            progressView.setVisibility(View.VISIBLE);
            if (changePasswordMode)
                changePassword();
            if (forgetPasswordMode)
                forgetPassword();
            if (resetPasswordMode)
                resetPassword();
        }
    }


    private void changePassword() {
        // Sends the old, new and confirmation passwords, with the stored access token passed as a
        // Bearer authorization header.
        apiInterface.changePassword("Bearer " + preferences.getString("accessToken", ""), new ChangePassword(oldPassword, newPassword, confirmedPassword)).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // stop progress bar animation:
                progressView.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    // A 2xx response can still report failure in its body; in that case only the
                    // first entry of its error list is shown, below an "error" line.
                    if (response.body().getSuccess())
                        showDialog(getString(R.string.changingPasswordSuccess_text));
                    else
                        showDialog("error\n" + response.body().getErrors().get(0));
                } else {
                    // For non-2xx statuses the raw error body text is shown as it is; if reading
                    // that body throws, a generic unknown-error string is shown instead.
                    try {
                        showDialog(response.errorBody().string());
                    } catch (IOException e) {
                        showDialog(getString(R.string.unjnownError_text));
                    }
                }
            }

            // Network or conversion failures land here, and the throwable's message is shown
            // directly.
            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // stop progress bar animation:
                progressView.setVisibility(View.GONE);
                // show error message in dialog window:
                showDialog(t.getMessage());
            }
        });
    }

    // Returns true if any input is invalid.
    private boolean validateInputs() {
        // Failures are collected instead of returning early, so every invalid field gets its error
        // text in one pass. Because later checks overwrite focusView, focus lands on the last
        // failing field in check order.
        boolean cancel = false;
        // set error for empty inputs
        if (changePasswordMode) {
            // Clearing old errors first stops a message from an earlier attempt from staying on a
            // field that is now valid.
            oldPasswordView.setError(null);
            newPasswordView.setError(null);
            confirmedPasswordView.setError(null);
            // Store values at the time of the submit attempt.
            oldPassword = oldPasswordView.getText().toString().trim();
            newPassword = newPasswordView.getText().toString().trim();
            confirmedPassword = confirmedPasswordView.getText().toString().trim();
            if (TextUtils.isEmpty(oldPassword)) {
                oldPasswordView.setError(getString(R.string.field_required_text));
                focusView = oldPasswordView;
                cancel = true;
            }
            // The length rule only applies to non-empty input, leaving the empty case to the
            // required-field check below. Example: new "abc" and confirm "abd" give a too-short
            // error on the new field, then the mismatch check still runs and moves focus to the
            // confirmation field.
            if (!TextUtils.isEmpty(newPassword) && !isPasswordLongEnough(newPassword)) {
                newPasswordView.setError(getString(R.string.password_too_short_text));
                focusView = newPasswordView;
                cancel = true;
            }
            if (TextUtils.isEmpty(newPassword)) {
                newPasswordView.setError(getString(R.string.field_required_text));
                focusView = newPasswordView;
                cancel = true;
            } else if (!passwordsMatch(confirmedPassword, newPassword)) {
                confirmedPasswordView.setError(getString(R.string.password_not_match));
                focusView = confirmedPasswordView;
                cancel = true;
            }
        }

        // Example: "user.example" fails with the invalid-email error, while any text containing
        // "@" passes, since isValidEmail checks nothing else.
        if (forgetPasswordMode) {
            forgetEmailView.setError(null);
            email = forgetEmailView.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                forgetEmailView.setError(getString(R.string.field_required_text));
                focusView = forgetEmailView;
                cancel = true;
            } else if (!isValidEmail(email)) {
                forgetEmailView.setError(getString(R.string.invalid_email_text));
                focusView = forgetEmailView;
                cancel = true;
            }
        }
        // Same rules as change mode minus the old-password check; onCreate hides that field in
        // this mode.
        if (resetPasswordMode) {
            newPasswordView.setError(null);
            confirmedPasswordView.setError(null);
            // Store values at the time of the submit attempt.
            newPassword = newPasswordView.getText().toString().trim();
            confirmedPassword = confirmedPasswordView.getText().toString().trim();
            if (!TextUtils.isEmpty(newPassword) && !isPasswordLongEnough(newPassword)) {
                newPasswordView.setError(getString(R.string.password_too_short_text));
                focusView = newPasswordView;
                cancel = true;
            }
            if (TextUtils.isEmpty(newPassword)) {
                newPasswordView.setError(getString(R.string.field_required_text));
                focusView = newPasswordView;
                cancel = true;
            } else if (!passwordsMatch(confirmedPassword, newPassword)) {
                confirmedPasswordView.setError(getString(R.string.password_not_match));
                focusView = confirmedPasswordView;
                cancel = true;
            }
        }
        return cancel;
    }

    /**
     * Posts only the email. On success a confirmation is shown; a body-level failure shows its
     * first error without the "error" prefix that changePassword adds.
     */
    private void forgetPassword() {
        apiInterface.forgetPassword(new User(email)).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // stop progress bar animation:
                progressView.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    CommonResponse responseData = response.body();
                    if (responseData.getSuccess())
                        showDialog(getString(R.string.forgettingPasswordSucess_message));
                    else
                        showDialog(responseData.getErrors().get(0));
                } else {
                    try {
                        showDialog(response.errorBody().string());
                    } catch (IOException e) {
                        showDialog(getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // stop progress bar animation:
                progressView.setVisibility(View.GONE);
                showDialog(t.getMessage());
            }
        });

    }

    /**
     * Case-sensitive exact comparison of the two trimmed entries.
     */
    private boolean passwordsMatch(String confirmedPassword, String newPassword) {
        return confirmedPassword.equals(newPassword);
    }

    private boolean isValidEmail(String email) {
        return email.contains("@");
    }

    /**
     * Requires at least six characters: "abcde" (5) fails, "abcdef" (6) passes.
     */
    private boolean isPasswordLongEnough(String password) {
        return password.length() > 5;
    }

    /**
     * Paper.init must run before the book is read. English is written only when no language is
     * stored yet, so an existing choice is left as it is.
     */
    private void initLanguage() {
        Paper.init(this);

        String language = Paper.book().read(getString(R.string.settings_language_key));

        if (language == null)
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
    }

    /**
     * The email and reset code come from the intent that opened this screen, and the new password
     * comes from the last validation; this local email shadows the field that forget mode fills.
     */
    private void resetPassword() {
        String email = getIntent().getStringExtra("email");
        String token = getIntent().getStringExtra("code");
        apiInterface.resetPassword(new User(email, token, newPassword)).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // stop progress bar animation:
                progressView.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    // A 2xx response whose body reports failure is shown as an invalid-link
                    // message rather than the server's errors; success offers the way to the
                    // log-in screen.
                    if (response.body().getSuccess())
                        showLoginDialog(getString(R.string.changingPasswordSuccess_text));
                    else
                        showDialog(getString(R.string.invalidLinkError_text));
                } else {
                    try {
                        showDialog(response.errorBody().string());
                    } catch (IOException e) {
                        showDialog(getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // stop progress bar animation:
                progressView.setVisibility(View.GONE);
                // show error message in dialog window:
                showDialog(t.getMessage());
            }
        });

    }

    // show dialog that show a text message:
    private void showDialog(String message) {
        // The OK button always closes this activity, so error messages end the flow too; in forget
        // and reset modes it also opens MainActivity, matching what back and home do in those
        // modes.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PasswordSettingActivity.this);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (dialogInterface != null) {
                    if (forgetPasswordMode || resetPasswordMode) {
                        dialogInterface.dismiss();
                        finish();
                        startActivity(new Intent(PasswordSettingActivity.this, MainActivity.class));
                    } else {
                        // close the dialog and exit:
                        dialogInterface.dismiss();
                        finish();
                    }

                }
            }
        });


        Dialog dialog = alertDialog.create();
        // Callbacks can arrive after the user has left the screen; skipping show() while the
        // activity is finishing keeps a dialog from being attached to a window that is going away.
        if (!isFinishing()) {
            //show dialog
            dialog.show();
        }
    }

    /**
     * Used only after a successful reset; its single button closes this screen and opens
     * LogInActivity.
     */
    private void showLoginDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PasswordSettingActivity.this);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.log_in_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (dialogInterface != null) {
                    // close the dialog and go to log in:
                    dialogInterface.dismiss();
                    finish();
                    startActivity(new Intent(PasswordSettingActivity.this, LogInActivity.class));
                }
            }
        });


        Dialog dialog = builder.create();
        if (!isFinishing()) {
            //show dialog
            dialog.show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the English locale on every creation, whatever language
        // initLanguage finds stored.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @Override
    public void onBackPressed() {
        // In forget and reset modes MainActivity is started as this screen closes, so leaving
        // those flows lands on the main screen; in change mode the user just returns to the
        // previous screen.
        super.onBackPressed();
        if (forgetPasswordMode || resetPasswordMode)
            startActivity(new Intent(PasswordSettingActivity.this, MainActivity.class));

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_settings_activity);
        /**
         * init paper, and read the last language the user has selected,
         * if theres nothing stored it means there's no languange set, its the 1st time user
         * uses this app, and the default is English.
         * */
        initLanguage();


        forgetPasswordView = findViewById(R.id.forgetPassword_view);
        changePasswordView = findViewById(R.id.changePassword_view);

        submitButton = findViewById(R.id.password_settings_button);

        forgetEmailView = findViewById(R.id.forget_email_view);

        oldPasswordView = findViewById(R.id.oldPassword_view);
        oldPasswordLabel = findViewById(R.id.oldPassword_TV);
        newPasswordView = findViewById(R.id.newPassword_view);
        confirmedPasswordView = findViewById(R.id.confirmedPassword_view);


        // Progress spinner
        progressView = findViewById(R.id.password_progress);

        // intitialize api interface
        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);

        //preferences:
        preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        // The "from" extra picks the mode. Reset mode reuses the change-password group with the
        // old-password label and field hidden, matching its validation, which skips that field.
        String from = getIntent().getStringExtra("from");
        switch (from) {
            case "changePassword":
                setTitle(R.string.change_password_text);
                forgetPasswordView.setVisibility(View.GONE);
                changePasswordView.setVisibility(View.VISIBLE);
                changePasswordMode = true;
                break;
            case "forgetPassword":
                setTitle(R.string.reset_password_text);
                forgetPasswordView.setVisibility(View.VISIBLE);
                changePasswordView.setVisibility(View.GONE);
                forgetPasswordMode = true;
                break;
            case "resetPassword":
                setTitle(R.string.reset_password_text);
                forgetPasswordView.setVisibility(View.GONE);
                changePasswordView.setVisibility(View.VISIBLE);
                oldPasswordLabel.setVisibility(View.GONE);
                oldPasswordView.setVisibility(View.GONE);
                resetPasswordMode = true;
                break;
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // close this activity on home button pressed:
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Mirrors onBackPressed: the toolbar up arrow closes the screen and, in forget and
            // reset modes, also opens MainActivity; returning true marks the item as handled.
            if (forgetPasswordMode || resetPasswordMode)
                startActivity(new Intent(PasswordSettingActivity.this, MainActivity.class));

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}

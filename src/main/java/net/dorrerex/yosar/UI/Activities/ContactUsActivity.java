/*
 * Runs the contact form. onCreate wires the views, fills in the name and email from the "userInfo"
 * preferences when the user is logged in, and shows the device model and app version. A submit
 * click goes to attemptSend, which calls validateForm. That method copies the field text into the
 * name, email, subject and message fields and records the failing view in focusView. Only when
 * validation passes does sendMessage post a ContactUsMessage through the Retrofit APIInterface,
 * and each outcome hides the progress bar and ends in a dialog from
 * AppHelper.showErrorDialogAndFinish.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.paperdb.Paper;

import java.io.IOException;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.ContactUsMessage;
import net.dorrerex.yosar.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class act as the Controller of the Contact Us Screen. It setup the view and handel the UI and UX and API connection logic.
 */

public class ContactUsActivity extends AppCompatActivity {
    // UI references.
    private EditText nameInput;
    private EditText emailInput;
    private EditText subjectInput;
    private EditText messageInput;
    private TextView deviceNameView;
    private TextView versionNameView;
    private View progressBar;
    private Button submitButton;

    /**
     * Holds the "userInfo" preferences, which are read for the login state and for the stored
     * "userEmail" and "userName" values.
     */
    private SharedPreferences userPrefs;

    private APIInterface apiService;

    /**
     * Copies of the form text taken by validateForm and read by attemptSend; they are overwritten
     * on each submit click.
     */
    private String name;
    private String email;
    private String subject;
    private String message;
    /**
     * Computed once in onCreate, shown on screen, and appended to each outgoing message body by
     * sendMessage.
     */
    private String deviceModel;
    private String appVersion;

    /**
     * Set by validateForm to the last field that failed a check, and read only when validation
     * fails, so it is non-null whenever it is used.
     */
    View focusView = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper.setLocale with "en" before the activity
        // resolves any resources.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_activity);
        // Keeps the soft keyboard closed when the screen opens, even though the form is made of
        // text fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        setTitle(R.string.nav_contact_us_text);
        initLanguageSettings();
        userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
        nameInput = findViewById(R.id.userName_contact);
        emailInput = findViewById(R.id.userEmail_contact);
        subjectInput = findViewById(R.id.messageTitle_contact);
        messageInput = findViewById(R.id.messageBody_contact);
        progressBar = findViewById(R.id.progressBar_contact);

        submitButton = findViewById(R.id.submitButton_contact);
        deviceNameView = findViewById(R.id.deviceName_contact);
        versionNameView = findViewById(R.id.versionName_contact);

        // The service proxy is built from the shared Retrofit instance that RetrofitClient
        // returns, and sendMessage uses it.
        apiService = RetrofitClient.getRetrofit().create(APIInterface.class);

        // The fields are filled in only when AppHelper.isLoggedIn reports a login, and they stay
        // editable.
        if (AppHelper.isLoggedIn(userPrefs)) {
            emailInput.setText(userPrefs.getString("userEmail", null));
            nameInput.setText(userPrefs.getString("userName", null));
        }
        deviceModel = getDeviceModel();
        appVersion = getAppVersion();
        deviceNameView.setText(deviceModel);
        versionNameView.setText(appVersion);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });
    }

    private void attemptSend() {
        // validateForm returns true on failure, so this branch moves focus to the invalid field;
        // the progress bar and the network call are reached only when every check passed.
        if (validateForm())
            focusView.requestFocus();
        else {
            progressBar.setVisibility(View.VISIBLE);
            sendMessage(name, email, subject, message);
        }
    }

    /**
     * Validate the contact form inputs according to the rules Defined in the function.
     *
     * @return cancel: if false -> validation passed, if true -> failed.
     */
    private boolean validateForm() {
        // Reset errors.
        nameInput.setError(null);
        emailInput.setError(null);
        subjectInput.setError(null);
        messageInput.setError(null);

        // Store values at the time of the send attempt.
        name = nameInput.getText().toString().trim();
        email = emailInput.getText().toString().trim();
        // Name and email are trimmed but subject and message are not, so a subject made only of
        // spaces passes the emptiness check below.
        subject = subjectInput.getText().toString();
        message = messageInput.getText().toString();

        // Every check runs even after one fails, so all invalid fields show an error at once. Each
        // failure overwrites focusView, so the last failing check wins. Example: with an empty
        // name and an email without '@', both fields are marked and focus goes to the email field,
        // since it is checked last.
        boolean cancel = false;

        // Check for a valid Name.
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.field_required_text));
            focusView = nameInput;
            cancel = true;
        }

        // Check for a valid subject.
        if (TextUtils.isEmpty(subject)) {
            subjectInput.setError(getString(R.string.field_required_text));
            focusView = subjectInput;
            cancel = true;
        }

        // Check for a valid message.
        if (TextUtils.isEmpty(message)) {
            messageInput.setError(getString(R.string.field_required_text));
            focusView = messageInput;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.field_required_text));
            focusView = emailInput;
            cancel = true;
        } else if (!isValidEmail(email)) {
            emailInput.setError(getString(R.string.invalid_email_text));
            focusView = emailInput;
            cancel = true;
        }
        return cancel;
    }

    private String getDeviceModel() {
        try {
            // Joins the model and the Android release with a slash, e.g. model "X1" on release
            // "12" gives "X1/12"; any exception gives an empty string.
            return Build.MODEL + "/" + Build.VERSION.RELEASE;
        } catch (Exception e) {
            return "";
        }
    }

    private String getAppVersion() {
        String versionName = "";
        try {
            // Reads the versionName of this app's own package; if the lookup throws
            // NameNotFoundException, the empty default is returned.
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private boolean isValidEmail(String email) {
        // Only requires an '@' somewhere in the text, so "a@" passes and "ab.c" fails.
        return email.contains("@");
    }

    /**
     * Store English/ltr as the language setting if none is set yet
     */
    private void initLanguageSettings() {
        Paper.init(this);
        if (Paper.book().read(getString(R.string.settings_language_key)) == null)
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
    }

    /**
     * Connect to the server to send message.
     */
    private void sendMessage(String name, String email, String subject, String message) {
        // The device and version lines are appended only to this local copy of the body, so the
        // message field and the form keep the user's text.
        message = message + "\nDevice: " + deviceModel + "\nVersion: " + appVersion;
        // The constructor takes name, subject, email and message in that order, which differs from
        // this method's parameter order.
        ContactUsMessage data = new ContactUsMessage(name, subject, email, message);
        Call<CommonResponse> call = apiService.contactUsMessage(data);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                progressBar.setVisibility(View.GONE);
                // isSuccessful covers HTTP 2xx; the body's own success flag then decides between
                // the first server error and the thanks message.
                if (response.isSuccessful()) {
                    CommonResponse data = response.body();
                    if (!data.getSuccess())
                        AppHelper.showErrorDialogAndFinish(ContactUsActivity.this, "error:\n" + data.getErrors().get(0));
                    else
                        AppHelper.showErrorDialogAndFinish(ContactUsActivity.this, getString(R.string.contactThanks_message));
                } else {
                    try {
                        // For a non-2xx response the raw error body text is shown; if reading it
                        // throws IOException, a generic unknown-error string is shown instead.
                        AppHelper.showErrorDialogAndFinish(ContactUsActivity.this, response.errorBody().string());
                    } catch (IOException ie) {
                        AppHelper.showErrorDialogAndFinish(ContactUsActivity.this, getString(R.string.unjnownError_text));

                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // onFailure covers transport errors such as having no connection; the dialog shows
                // the throwable's message.
                AppHelper.showErrorDialogAndFinish(ContactUsActivity.this, t.getMessage());
            }
        });
    }
}

/*
 * Runs the app's home screen. It loads every book's lessons from the API, sorts them into four
 * static per-book lists plus one combined list for search, and then chains the search setup, the
 * OCR lesson list, the app version check and the token refresh. Login state and profile data live
 * in the "userInfo" shared preferences: every authenticated call builds its Bearer header from
 * there, and logOut clears it before restarting the activity. onStart loads the user info, which
 * chains into notifications and the unread count, and that count refreshes the options menu badge.
 * Links from email confirmation and password reset are handled at the end of onCreate.
 */
package net.dorrerex.yosar.UI.Activities;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import io.paperdb.Paper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.Modules.AllContentData;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.Favorite;
import net.dorrerex.yosar.Modules.Lesson;
import net.dorrerex.yosar.Modules.LoginResponse;
import net.dorrerex.yosar.Modules.Notification;
import net.dorrerex.yosar.Modules.OCRLessonsData;
import net.dorrerex.yosar.Modules.SupportedVersions;
import net.dorrerex.yosar.Modules.User;
import net.dorrerex.yosar.Modules.UserInfo;
import net.dorrerex.yosar.OCR.OcrCaptureActivity;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.fragments.EmailNotConfirmedDialogFragment;
import net.dorrerex.yosar.fragments.NetworkDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        NetworkDialogFragment.NetworkDialogListener,
        EmailNotConfirmedDialogFragment.EmailNotConfirmedListener {

    /**
     * logIn reads this as the password for the automatic login after an email confirmation link.
     * Nothing in this class assigns it, so it stays empty unless code elsewhere sets it.
     */
    public static String pendingPassword = "";

    /**
     * logIn sets this to true just before restarting the activity. onCreate then skips the
     * email-not-confirmed dialog. Nothing here resets it to false.
     */
    public static boolean justLoggedIn;

    /**
     * Built once in initComponents from the shared Retrofit instance. Every network method in this
     * class goes through it.
     */
    private APIInterface apiInterface;
    /**
     * The "userInfo" preferences. They hold the tokens, the per-method login flags, the profile
     * fields and the one-time "justArabic" flag.
     */
    private SharedPreferences prefs;

    /**
     * Opened and closed from the toolbar toggle. The nav header, menu selections and back presses
     * close it explicitly.
     */
    private DrawerLayout drawerLayout;
    /**
     * Header view 0 of the navigation view. Tapping it leads to the profile screen or to a login
     * prompt.
     */
    private View navHeader;
    private ImageView profileImageView;
    private TextView userNameTextView;
    private TextView userEmailTextView;

    /**
     * The four book tiles. Each one opens its book's lessons and is also the shared element for
     * the screen transition.
     */
    private LinearLayout mathematicsLayout;
    private LinearLayout geometryLayout;
    private LinearLayout iqLayout;
    private LinearLayout problemsLayout;

    private MaterialSearchView searchView;

    /**
     * The action view of the notification menu item. It is inflated again each time
     * onCreateOptionsMenu runs, so it is null until the menu exists.
     */
    private Button notificationButton;
    /**
     * Filled by loadNotifications and handed as a parcelable list extra to the notifications
     * screen. It is cleared before each reload so repeated onStart calls do not pile up entries.
     */
    private ArrayList<Notification.Data> notifications;

    /**
     * Kept as fields because the drawer-open listener toggles these items again after
     * updateMenuItems has looked them up. Both are null until updateMenuItems runs.
     */
    private MenuItem upgradeItem;
    private MenuItem subscriptionsItem;

    /**
     * These static per-book lists are shared with other screens. initLists replaces them with
     * empty lists on every onCreate, and processContentData then swaps in the lists from the
     * server.
     */
    public static List<Lesson> mathematicsLessons;
    public static List<Lesson> geometryLessons;
    public static List<Lesson> iqLessons;
    public static List<Lesson> problemsLessons;
    /**
     * Rebuilt on each submitted query, just before the search results screen is started.
     */
    public static List<Lesson> searchResults;
    /**
     * Filled by loadFavorites according to each favorite's book id (1 to 4). The drawer's favorite
     * item clears all four before each load.
     */
    public static List<Favorite.MyFavorite> mathematicsFavorites;
    public static List<Favorite.MyFavorite> geometryFavorites;
    public static List<Favorite.MyFavorite> iqFavorites;
    public static List<Favorite.MyFavorite> problemsFavorites;

    /**
     * Every lesson in book order: mathematics, geometry, IQ, problems. Search matches titles
     * against this list.
     */
    private List<Lesson> allLessons;
    /**
     * Same length and order as allLessons. An entry stays null where the lesson title is empty.
     */
    private String[] searchTitles;

    /**
     * Set only when a book with that id appears in the content response, otherwise it stays 0.
     * processContentData stamps it onto each of that book's lessons.
     */
    private int mathematicsBookId;
    private int geometryBookId;
    private int iqBookId;
    private int problemsBookId;

    /**
     * Set in onCreate from the "emailNotConfirmed" intent extra. While it is true, a failed token
     * refresh after a 401 in loadUserInfo does not log the user out.
     */
    private boolean emailNotConfirmed;
    private GoogleSignInClient googleSignInClient;

    /**
     * Set when the activity was started with an "entity" extra. The delayed check in
     * onCreateOptionsMenu uses it once and then clears it.
     */
    private boolean openNotificationsPending = false;
    /**
     * Counts back presses for the press-twice-to-exit rule. onResume resets it, so leaving and
     * coming back asks again.
     */
    private int backPressCount = 0;

    /**
     * Created lazily on the first showProgressDialog and reused after that. It can't be cancelled,
     * so only the callbacks or onDestroy dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Static count behind the menu badge and tint. loadUnreadNotificationCount writes it and then
     * invalidates the options menu.
     */
    public static int unreadNotificationCount;

    /**
     * Language code from AppHelper, set in onCreate before any use. It goes into the content,
     * notification, favorite and language API calls and into the topic names.
     */
    public static String language;

    /**
     * Replaced with an empty list at the end of onCreate, then filled by loadOcrLessons.
     */
    public static List<OCRLessonsData.LessonData> ocrLessons;
    /**
     * Set to true once a successful user-info response has been stored. Nothing in this class sets
     * it back to false.
     */
    public static boolean userInfoLoaded;

    /**
     * Wires the four book tiles and the nav header. All four tiles share one rule: for English or
     * Turkish, the first tap shows the Arabic-only notice and stores "justArabic", and every later
     * tap opens the lessons. For example, with language "en" and no flag, the first tap shows the
     * dialog and the second opens book "1".
     */
    private void setupClickListeners() {
        mathematicsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLatinLanguage() && !prefs.getBoolean("justArabic", false)) {
                    showArabicOnlyDialog();
                } else {
                    // The book id goes to LessonsActivity as a string, "1" to "4", matching the
                    // ids used in processContentData.
                    openLessons("1", mathematicsLayout);
                }
            }
        });

        geometryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLatinLanguage() && !prefs.getBoolean("justArabic", false)) {
                    showArabicOnlyDialog();
                } else {
                    openLessons("2", geometryLayout);
                }
            }
        });

        iqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLatinLanguage() && !prefs.getBoolean("justArabic", false)) {
                    showArabicOnlyDialog();
                } else {
                    openLessons("3", iqLayout);
                }
            }
        });

        problemsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLatinLanguage() && !prefs.getBoolean("justArabic", false)) {
                    showArabicOnlyDialog();
                } else {
                    openLessons("4", problemsLayout);
                }
            }
        });

        navHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed first so it is not left open behind the profile screen or
                // the login prompt.
                drawerLayout.closeDrawer(Gravity.START);
                if (AppHelper.isLoggedIn(prefs)) {
                    startActivity(new Intent(MainActivity.this, ProfileInfoActivity.class));
                } else {
                    showLoginRequiredDialog();
                }
            }
        });
    }

    /**
     * The dialog is null until the first showProgressDialog. The isShowing check lets several
     * callbacks call this safely even after one of them has already dismissed it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Matches each content entry by its id: 1 is mathematics, 2 geometry, 3 IQ and 4 problems. Any
     * other id is skipped. For each known book it sets the tile heading, takes the server's lesson
     * list and stamps the book id onto every lesson. A book missing from the response keeps the
     * empty list from initLists and a book id of 0.
     */
    private void processContentData(AllContentData allContent) {
        List<AllContentData.Data> dataList = allContent.getDataList();

        for (int i = 0; i < dataList.size(); i++) {
            AllContentData.Data data = dataList.get(i);

            switch (data.getId()) {
                case 1:
                    mathematicsBookId = 1;
                    TextView mathematicsTextView = findViewById(R.id.mathematicsTextView);
                    mathematicsTextView.setText(R.string.mathematics_text);
                    mathematicsLessons = data.getLessons();
                    for (Lesson lesson : mathematicsLessons) {
                        lesson.setBookId(mathematicsBookId);
                    }
                    break;
                case 2:
                    geometryBookId = 2;
                    TextView geometryTextView = findViewById(R.id.geometryTextView);
                    geometryTextView.setText(R.string.geometry_text);
                    geometryLessons = data.getLessons();
                    for (Lesson lesson : geometryLessons) {
                        lesson.setBookId(geometryBookId);
                    }
                    break;
                case 3:
                    iqBookId = 3;
                    TextView iqTextView = findViewById(R.id.iqTextView);
                    iqTextView.setText(R.string.iq_text);
                    iqLessons = data.getLessons();
                    for (Lesson lesson : iqLessons) {
                        lesson.setBookId(iqBookId);
                    }
                    break;
                case 4:
                    problemsBookId = 4;
                    TextView problemsTextView = findViewById(R.id.problemsTextView);
                    problemsTextView.setText(R.string.problems_text);
                    problemsLessons = data.getLessons();
                    for (Lesson lesson : problemsLessons) {
                        lesson.setBookId(problemsBookId);
                    }
                    break;
            }
        }

        // Appended in a fixed book order, whatever the order of the response. loadAllContent runs
        // once per onCreate, right after initLists created a fresh list, so lessons are not added
        // twice.
        allLessons.addAll(mathematicsLessons);
        allLessons.addAll(geometryLessons);
        allLessons.addAll(iqLessons);
        allLessons.addAll(problemsLessons);
    }

    /**
     * Exchanges the stored refresh token, together with the stored FCM token, for a new access
     * token. On success only the access token is replaced and the refresh token is kept. On an
     * error response, the "error" field of the JSON body decides the result: "email_not_confirmed"
     * shows the confirmation dialog, "access_denied" forces a logout, and any other error is
     * ignored.
     */
    private void refreshAccessToken() {
        Call<LoginResponse> accessTokenCall = apiInterface.getRealAccessToken("refresh_token",
                prefs.getString("refreshAccessToken", ""),
                prefs.getString("fcm_token", ""));

        accessTokenCall.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful()) {
                    String newToken = response.body().getAccessToken();
                    prefs.edit().putString("accessToken", newToken).apply();
                } else {
                    String error;
                    try {
                        String json = response.errorBody().string();
                        JSONObject jsonObject = new JSONObject(json);
                        error = jsonObject.getString("error");

                        if (error.contains("email_not_confirmed")) {
                            showEmailConfirmationDialog();
                        } else if (error.contains("access_denied")) {
                            // The flag is set before logOut restarts the activity. The new
                            // instance is logged out, so its checkLoginState sees the flag, shows
                            // the two-devices dialog and clears the flag.
                            MainApplication.forcedLogout = true;
                            logOut();
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON or has no "error" field ends up here and is only
                        // logged. No dialog is shown.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                AppHelper.showError(MainActivity.this, t,
                        getString(R.string.timeout_message));
            }
        });
    }

    /**
     * Shows the progress dialog and fetches every book for the current language. On success the
     * dialog stays up through the chained calls and is dismissed in the checkAppVersion callback.
     * On an error response or a network failure it is dismissed here.
     */
    private void loadAllContent() {
        showProgressDialog();
        Call<AllContentData> contentCall = apiInterface.getAllContentData(language);

        contentCall.enqueue(new Callback<AllContentData>() {
            @Override
            public void onResponse(Call<AllContentData> call, Response<AllContentData> response) {
                // The response can arrive after the activity has finished, for example after a
                // logout restart. Returning early keeps the callback away from views and dialogs
                // of a destroyed window.
                if (isDestroyed()) {
                    return;
                }
                if (response.isSuccessful()) {
                    AllContentData allContent = response.body();
                    if (allContent != null) {
                        // processContentData has to run before setupSearch, because the search
                        // titles are built from allLessons, which it fills.
                        processContentData(allContent);
                        setupSearch();
                        loadOcrLessons();
                        // checkAppVersion is the call that finally dismisses the progress dialog
                        // opened above, in every one of its callback paths.
                        checkAppVersion();
                        checkLoginState();
                    }
                } else {
                    dismissProgressDialog();
                    try {
                        // Any exception while reading or parsing the error body, including a
                        // missing body, falls back to the generic error message.
                        String error = response.errorBody().string();
                        showErrorDialog(AppHelper.parseFirstError(error));
                    } catch (Exception e) {
                        showErrorDialog(getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<AllContentData> call, Throwable t) {
                if (isDestroyed()) {
                    return;
                }
                dismissProgressDialog();
            }
        });
    }

    /**
     * Asynchronous: the FCM token is written to preferences only when the task succeeds. Later
     * login and refresh calls send whatever token is stored at that moment.
     */
    private void refreshFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String fcmToken = instanceIdResult.getToken();
                prefs.edit().putString("fcm_token", fcmToken).apply();
            }
        });
    }

    /**
     * Fetches the profile with the stored access token and copies its fields into preferences.
     * updateNavHeader and the menu visibility checks read them from there. On success it goes on
     * to load notifications, and on a 401 it refreshes the token and retries.
     */
    private void loadUserInfo() {
        String accessToken = prefs.getString("accessToken", "");
        Call<UserInfo> infoCall = apiInterface.getUserInfo("Bearer " + accessToken);

        infoCall.enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                if (response.isSuccessful()) {
                    UserInfo userInfo = response.body();
                    // A body whose success flag is false leaves the stored profile unchanged and
                    // loads no notifications.
                    if (userInfo.getSuccess()) {
                        userInfoLoaded = true;
                        prefs.edit().putString("userEmail", response.body().getUserData().getEmail()).apply();
                        prefs.edit().putString("userName", response.body().getUserData().getDisplayName()).apply();
                        // The stored photo value is a download URL built from the photo id in the
                        // response, not the raw id. updateNavHeader loads it directly.
                        prefs.edit().putString("userPhoto", "https://portal.example/api/Services/Download?id="
                                + response.body().getUserData().getUserPhoto()).apply();
                        prefs.edit().putString("userPhoneNumber", response.body().getUserData().getPhoneNumber()).apply();
                        prefs.edit().putBoolean("isPremiumUser", response.body().getUserData().isPremium()).apply();
                        prefs.edit().putBoolean("isShowSubscriptionInfo", response.body().getUserData().isShowSubscriptionInfo()).apply();

                        loadNotifications();
                    }
                } else {
                    // Each HTTP failure code maps to its own dialog. 401 is the only code that is
                    // retried.
                    switch (response.code()) {
                        case 400: {
                            showErrorDialog("Bad Request");
                            break;
                        }
                        // Expired token, for example: the 401 triggers a refresh, the new access
                        // token is stored, and loadUserInfo runs again with the new Bearer header.
                        // If the refresh is refused, the user is logged out, unless the email is
                        // still unconfirmed.
                        case 401: {
                            Call<LoginResponse> accessTokenCall = apiInterface.getRealAccessToken("refresh_token",
                                    prefs.getString("refreshAccessToken", ""),
                                    prefs.getString("fcm_token", ""));

                            accessTokenCall.enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.isSuccessful()) {
                                        String newToken = response.body().getAccessToken();
                                        prefs.edit().putString("accessToken", newToken).apply();
                                        loadUserInfo();
                                    } else {
                                        if (!emailNotConfirmed) {
                                            logOut();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<LoginResponse> call, Throwable t) {
                                    AppHelper.showError(MainActivity.this, t,
                                            getString(R.string.timeout_message));
                                }
                            });
                            break;
                        }
                        case 404: {
                            showErrorDialog("404 error Not Found");
                            break;
                        }
                        case 500: {
                            showErrorDialog("Server problem. Try later please.");
                            break;
                        }
                        default: {
                            showErrorDialog(getString(R.string.unjnownError_text));
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                AppHelper.showError(MainActivity.this, t,
                        getString(R.string.timeout_message));
            }
        });
    }

    /**
     * Loads the notification list for the current language and, only when the body reports
     * success, goes on to fetch the unread count. Network failures and error responses are ignored
     * without any message.
     */
    private void loadNotifications() {
        notifications.clear();
        String accessToken = prefs.getString("accessToken", "");
        Call<Notification> notificationsCall = apiInterface.getNotifications("Bearer " + accessToken, language, 0);

        notificationsCall.enqueue(new Callback<Notification>() {
            @Override
            public void onResponse(Call<Notification> call, Response<Notification> response) {
                if (response.isSuccessful()) {
                    Notification notification = response.body();
                    if (notification.getSuccess()) {
                        List<Notification.Data> dataList = notification.getDataList();
                        notifications.addAll(dataList);
                        loadUnreadNotificationCount();
                    }
                }
            }

            @Override
            public void onFailure(Call<Notification> call, Throwable t) {
            }
        });
    }

    /**
     * Appends the server's OCR lesson list to the static ocrLessons. The list is created at the
     * end of onCreate, after this call was chained. Retrofit delivers callbacks on the main thread
     * once onCreate has returned, so the list exists by the time this response is handled.
     */
    private void loadOcrLessons() {
        Call<OCRLessonsData> ocrLessonsCall = apiInterface.getOCRLessonsData();

        ocrLessonsCall.enqueue(new Callback<OCRLessonsData>() {
            @Override
            public void onResponse(Call<OCRLessonsData> call, Response<OCRLessonsData> response) {
                if (response.isSuccessful()) {
                    OCRLessonsData ocrLessonsData = response.body();
                    if (ocrLessonsData.getSuccess()) {
                        List<OCRLessonsData.LessonData> lessonList = ocrLessonsData.getLessonDataList();
                        ocrLessons.addAll(lessonList);
                    }
                }
            }

            @Override
            public void onFailure(Call<OCRLessonsData> call, Throwable t) {
            }
        });
    }

    /**
     * Reads the unread count from the response data field with Integer.valueOf. A non-numeric
     * value throws NumberFormatException inside this callback. invalidateOptionsMenu then rebuilds
     * the menu, so onCreateOptionsMenu sets the badge text and onPrepareOptionsMenu sets the tint.
     */
    private void loadUnreadNotificationCount() {
        String accessToken = prefs.getString("accessToken", "");
        Call<CommonResponse> unreadCountCall = apiInterface.getUnReadNotificationCount("Bearer " + accessToken);
        unreadCountCall.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (response.isSuccessful()) {
                    CommonResponse commonResponse = response.body();
                    if (commonResponse != null && commonResponse.getSuccess()) {
                        // A count of 12, for example, is stored as is. The badge later caps what
                        // it shows at "9+".
                        unreadNotificationCount = Integer.valueOf(commonResponse.getData());
                        invalidateOptionsMenu();
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Expects the caller to have cleared the four favorite lists and shown the progress dialog, as
     * the drawer's favorite item does. It sorts each favorite into the list for book id 1 to 4,
     * drops any other id, then opens the favorites screen.
     */
    private void loadFavorites() {
        String accessToken = prefs.getString("accessToken", "");
        Call<Favorite> favoriteCall = apiInterface.getUserFavorites("Bearer " + accessToken, language);

        favoriteCall.enqueue(new Callback<Favorite>() {
            @Override
            public void onResponse(Call<Favorite> call, Response<Favorite> response) {
                if (response.isSuccessful()) {
                    Favorite favorite = response.body();
                    List<Favorite.MyFavorite> myFavorites = favorite.getMyFavorites();
                    for (int i = 0; i < myFavorites.size(); i++) {
                        Favorite.MyFavorite item = myFavorites.get(i);
                        if (item.getBookId() == 1) {
                            mathematicsFavorites.add(item);
                        } else if (item.getBookId() == 2) {
                            geometryFavorites.add(item);
                        } else if (item.getBookId() == 3) {
                            iqFavorites.add(item);
                        } else if (item.getBookId() == 4) {
                            problemsFavorites.add(item);
                        }
                    }
                    // The static lists are filled even if the activity is gone. Only the dialog
                    // and the screen start are skipped.
                    if (isDestroyed()) {
                        return;
                    }
                    dismissProgressDialog();
                    startActivity(new Intent(MainActivity.this, MyFavoriteActivity.class));
                } else {
                    if (isDestroyed()) {
                        return;
                    }
                    dismissProgressDialog();
                    String message;
                    try {
                        // The raw error body text, unparsed, becomes the dialog message.
                        message = response.errorBody().string();
                        showErrorDialog(message);
                    } catch (IOException e) {
                        showErrorDialog(getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<Favorite> call, Throwable t) {
                if (isDestroyed()) {
                    return;
                }
                dismissProgressDialog();
                AppHelper.showError(MainActivity.this, t,
                        getString(R.string.timeout_message));
            }
        });
    }

    /**
     * Falls back to 0 when the package info can't be read. Every build number above 0 on the
     * server then counts as newer in checkAppVersion.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Starts the lessons screen with a scene transition that shares the tapped tile under the
     * transition name "view". The "contact" extra is always the same constant string.
     */
    private void openLessons(String bookID, LinearLayout layout) {
        Intent intent = new Intent(this, LessonsActivity.class);
        intent.putExtra("bookID", bookID);
        intent.putExtra("contact", "contact");
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, layout, "view").toBundle());
    }

    private void openPlayStore() {
        // Catches the case where no app can handle the view intent, and shows the exception
        // message as a toast instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + "net.dorrerex.yosar")));
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only on ACTION_VIEW intents that carry a URI. The "Email" and "code" query parameters
     * are read once and are null when they are absent. The two path checks are independent, so a
     * path containing both markers runs both actions.
     */
    private void handleDeepLink() {
        String action = getIntent().getAction();
        Uri uri = getIntent().getData();
        if (Intent.ACTION_VIEW.equals(action) && uri != null) {
            String path = uri.getPath();
            String email = uri.getQueryParameter("Email");
            String token = uri.getQueryParameter("code");
            if (path != null) {
                if (path.contains("ConfirmEmail")) {
                    confirmEmail(email, token);
                }
                if (path.contains("ResetPassword")) {
                    openPasswordReset(email, token);
                }
            }
        }
    }

    /**
     * Sends the email and code from the link to the server. Only a successful body with success
     * set to true logs the user in. Failures are dropped without any message.
     */
    private void confirmEmail(String email, String token) {
        Call<CommonResponse> confirmEmailCall = apiInterface.confirmEmail(new User(email, token));

        confirmEmailCall.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getSuccess()) {
                    logIn();
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {

            }
        });
    }

    /**
     * When logged in, the stored photo URL is loaded into the header through the circle crop, and
     * the stored name and email are shown, with the header defaults as fallbacks. When logged out,
     * the app icon and default texts are shown. The pending request on the image view is cancelled
     * first so an older load cannot land on top of the new one.
     */
    private void updateNavHeader() {
        if (AppHelper.isLoggedIn(prefs)) {
            try {
                Picasso.get().cancelRequest(profileImageView);
                Picasso.get().load(prefs.getString("userPhoto",
                        "https://google.com")).fetch();

                RequestCreator requestCreator = Picasso.get()
                        .load(prefs.getString("userPhoto", "https://google.com"));
                requestCreator.fit();
                requestCreator.transform(new CircleTransformation());
                requestCreator.placeholder(R.color.white_color);
                requestCreator.error(R.mipmap.yos_icon3);
                requestCreator.into(profileImageView);
            } catch (Exception e) {
                Picasso.get().cancelRequest(profileImageView);
                Picasso.get().load("https://google.com").fetch();

                RequestCreator requestCreator = Picasso.get().load("https://google.com");
                requestCreator.fit();
                requestCreator.transform(new CircleTransformation());
                requestCreator.placeholder(R.color.white_color);
                requestCreator.error(R.mipmap.yos_icon3);
                requestCreator.into(profileImageView);
            }

            userNameTextView.setText(prefs.getString("userName", getString(R.string.nav_header_title)));
            userEmailTextView.setText(prefs.getString("userEmail", getString(R.string.nav_header_subtitle)));
        } else {
            profileImageView.setImageResource(R.mipmap.yos_icon3);
            userNameTextView.setText(R.string.nav_header_title);
            userEmailTextView.setText(R.string.nav_header_subtitle);
        }
    }

    /**
     * Called at the end of the content chain. A logged-in user gets a new FCM token and a new
     * access token, but the refresh is started without waiting for the FCM task. A logged-out user
     * sees the two-devices dialog once if a forced logout led here, and the flag is then cleared.
     */
    private void checkLoginState() {
        if (AppHelper.isLoggedIn(prefs)) {
            refreshFcmToken();
            refreshAccessToken();
        } else {
            if (MainApplication.forcedLogout) {
                showTwoDevicesDialog();
                MainApplication.forcedLogout = false;
            }
        }
    }

    /**
     * Passes the link's email and code to the password screen, with "from" set to "resetPassword".
     * This activity finishes, so back does not return to it.
     */
    private void openPasswordReset(String email, String code) {
        Intent intent = new Intent(this, PasswordSettingActivity.class);
        intent.putExtra("from", "resetPassword");
        intent.putExtra("email", email);
        intent.putExtra("code", code);
        finish();
        startActivity(intent);
    }

    /**
     * Builds the suggestion titles and installs the submit handler. A submitted query is trimmed
     * and lower-cased and matched as a substring of each trimmed, lower-cased title. For example,
     * " alg" matches "Algebra Basics". Lessons with empty titles are skipped, and an empty query
     * matches every remaining lesson.
     */
    private void setupSearch() {
        searchView.showSuggestions();
        searchTitles = new String[allLessons.size()];
        for (int i = 0; i < allLessons.size(); i++) {
            if (!allLessons.get(i).getTitle().isEmpty()) {
                searchTitles[i] = allLessons.get(i).getTitle();
            }
        }

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new list on every submit, so results from an earlier query never carry over to
                // the next results screen.
                searchResults = new ArrayList<>();
                if (searchView != null) {
                    for (Lesson lesson : allLessons) {
                        if (!lesson.getTitle().isEmpty()) {
                            if (lesson.getTitle().trim().toLowerCase().contains(query.trim().toLowerCase())) {
                                searchResults.add(lesson);
                            }
                        }
                    }
                } else {
                    searchResults = null;
                }

                startActivity(new Intent(MainActivity.this, SearchResultsActivity.class));
                searchView.closeSearch();
                // Returning false leaves the search view's default submit handling in place.
                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewClosed() {
                // Suggestions are shown again each time the search closes, so they are ready the
                // next time it opens.
                searchView.showSuggestions();
            }

            @Override
            public void onSearchViewShown() {

            }
        });
    }

    /**
     * Builds a plain-text share with the app name as subject and the description followed by the
     * store link as body, then shows the system chooser.
     */
    private void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.app_name));
        String shareMessage = getString(R.string.share_discription);
        shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=net.dorrerex.yosar" + " \n\n";
        share.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(share,
                getString(R.string.share_title)));
    }

    /**
     * Sets drawer visibility from login and premium state. Logged-in users see logout instead of
     * registration, plus favorites and quiz results. Upgrade appears only for non-premium users,
     * and subscriptions only for premium users with "isShowSubscriptionInfo" set. Here a missing
     * "isPremiumUser" key counts as premium. Logged-out users see login, registration and the
     * general items.
     */
    private void updateMenuItems() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu navigationViewMenu = navigationView.getMenu();
        MenuItem registration = navigationViewMenu.findItem(R.id.nav_registration);
        MenuItem loginLogout = navigationViewMenu.findItem(R.id.nav_login_logout);
        upgradeItem = navigationViewMenu.findItem(R.id.nav_upgrade);
        MenuItem favorite = navigationViewMenu.findItem(R.id.nav_favorite);
        MenuItem quizResult = navigationViewMenu.findItem(R.id.nav_quiz_result);
        MenuItem bookStore = navigationViewMenu.findItem(R.id.nav_book_store);
        MenuItem howTo = navigationViewMenu.findItem(R.id.nav_how_to);
        MenuItem contact = navigationViewMenu.findItem(R.id.nav_contact);
        MenuItem about = navigationViewMenu.findItem(R.id.nav_about);
        MenuItem setting = navigationViewMenu.findItem(R.id.nav_settings);
        MenuItem services = navigationViewMenu.findItem(R.id.nav_services);
        subscriptionsItem = navigationViewMenu.findItem(R.id.nav_subscriptions);

        boolean isLoggedIn = AppHelper.isLoggedIn(prefs);

        loginLogout.setVisible(true);
        if (isLoggedIn) {
            loginLogout.setTitle(R.string.nav_logOut_text);
            loginLogout.setIcon(R.drawable.ic_log_out);
            registration.setVisible(false);

            if (prefs.getBoolean("isPremiumUser", true)) {
                upgradeItem.setVisible(false);
                if (prefs.getBoolean("isShowSubscriptionInfo", false)) {
                    subscriptionsItem.setVisible(true);
                } else {
                    subscriptionsItem.setVisible(false);
                }
            } else {
                upgradeItem.setVisible(true);
                subscriptionsItem.setVisible(false);
            }

            favorite.setVisible(true);
            quizResult.setVisible(true);
            bookStore.setVisible(true);
            howTo.setVisible(true);
            contact.setVisible(true);
            about.setVisible(true);
            setting.setVisible(true);
            services.setVisible(true);
        } else {
            loginLogout.setTitle(R.string.nav_log_in_text);
            loginLogout.setIcon(R.drawable.ic_sign_in);
            registration.setVisible(true);
            upgradeItem.setVisible(false);
            favorite.setVisible(false);
            quizResult.setVisible(false);
            bookStore.setVisible(true);
            howTo.setVisible(true);
            contact.setVisible(true);
            about.setVisible(true);
            setting.setVisible(true);
            services.setVisible(true);
            subscriptionsItem.setVisible(false);
        }
    }

    /**
     * Compares the installed build against the server's supported versions and keeps only those
     * with a higher build number. Priority 0 forces the update dialog and priority 1 offers an
     * optional one. Other priorities are not counted. For example, with build 40 and server
     * entries 41 (priority 1) and 42 (priority 0), the required count is 1, so the force dialog
     * wins.
     */
    private void checkAppVersion() {
        int appBuildVersion = getVersionCode();
        // Created outside the callback so the anonymous class can capture it. It collects only the
        // versions newer than the installed build.
        List<SupportedVersions.SupportVersion> allNewerVersions = new ArrayList<>();

        Call<SupportedVersions> versionsCall = apiInterface.getSupportedVersions();

        versionsCall.enqueue(new Callback<SupportedVersions>() {
            @Override
            public void onResponse(Call<SupportedVersions> call, Response<SupportedVersions> response) {
                if (response.isSuccessful()) {
                    SupportedVersions supportedVersions = response.body();
                    if (supportedVersions != null) {
                        if (supportedVersions.getDataList().size() > 0) {
                            for (SupportedVersions.SupportVersion item : supportedVersions.getDataList()) {
                                if (item.getBuildNumber() > appBuildVersion) {
                                    allNewerVersions.add(item);
                                }
                            }
                        }
                        // Priority 0 marks a required update, priority 1 an optional one
                        int requiredUpdateCount = 0;
                        int optionalCount = 0;
                        for (SupportedVersions.SupportVersion newerVersion : allNewerVersions) {
                            if (newerVersion.getUpdatePriority() == 0) {
                                requiredUpdateCount++;
                            } else if (newerVersion.getUpdatePriority() == 1) {
                                optionalCount++;
                            }
                        }
                        // This is where the progress dialog from loadAllContent is dismissed on
                        // the success path, before any update dialog is shown.
                        dismissProgressDialog();
                        if (requiredUpdateCount > 0) {
                            showForceUpdateDialog();
                        } else if (optionalCount > 0) {
                            showUpdateDialog();
                        }
                    }
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<SupportedVersions> call, Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Looks up the tiles and the search view. It must run before setupClickListeners and
     * onCreateOptionsMenu, which use these fields.
     */
    private void bindViews() {
        mathematicsLayout = findViewById(R.id.mathematicsLinearLayout);
        geometryLayout = findViewById(R.id.geometryLinearLayout);
        iqLayout = findViewById(R.id.iqLinearLayout);
        problemsLayout = findViewById(R.id.problemsLinearLayout);
        searchView = findViewById(R.id.search_view);
    }

    /**
     * The floating button opens the OCR capture screen with a fade transition. The rotate
     * animation is started on the button as soon as it is set up.
     */
    private void setupFab() {
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ImageButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, OcrCaptureActivity.class);
                MainActivity.this.startActivity(i);
                MainActivity.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });
        fab.startAnimation(rotateAnimation);
    }

    /**
     * Requests an ID token for the configured client id plus the email. logOut needs this client
     * to sign a Google user out.
     */
    private void setupGoogleSignIn() {
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestIdToken(getResources().getString(R.string.google_client_id));
        gsoBuilder.requestEmail();
        GoogleSignInOptions gso = gsoBuilder.build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Gives every list a fresh instance on each onCreate. It must run before loadAllContent, whose
     * callbacks add to these lists, and before any notification or favorite load.
     */
    private void initLists() {
        allLessons = new ArrayList<>();
        mathematicsLessons = new ArrayList<>();
        geometryLessons = new ArrayList<>();
        iqLessons = new ArrayList<>();
        problemsLessons = new ArrayList<>();

        notifications = new ArrayList<>();

        mathematicsFavorites = new ArrayList<>();
        geometryFavorites = new ArrayList<>();
        iqFavorites = new ArrayList<>();
        problemsFavorites = new ArrayList<>();
    }

    /**
     * Connects the drawer toggle to the toolbar and syncs its icon state.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            // Reruns the header and premium checks each time the drawer opens. loadUserInfo may
            // have stored new profile and premium values after updateMenuItems ran in onCreate.
            // Here a missing "isPremiumUser" key counts as not premium.
            @Override
            public void onDrawerOpened(View drawerView) {
                updateNavHeader();
                if (AppHelper.isLoggedIn(prefs)) {
                    if (prefs.getBoolean("isPremiumUser", false)) {
                        upgradeItem.setVisible(false);
                        if (prefs.getBoolean("isShowSubscriptionInfo", false)) {
                            subscriptionsItem.setVisible(true);
                        } else {
                            subscriptionsItem.setVisible(false);
                        }
                    } else {
                        upgradeItem.setVisible(true);
                        subscriptionsItem.setVisible(false);
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }
        });
    }

    /**
     * Registers this activity as the drawer item listener and caches the header views that
     * updateNavHeader fills.
     */
    private void setupNavigationView() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navHeader = navigationView.getHeaderView(0);
        profileImageView = navHeader.findViewById(R.id.profile_imageView);
        userNameTextView = navHeader.findViewById(R.id.profile_userName);
        userEmailTextView = navHeader.findViewById(R.id.profile_userEmail);
    }

    /**
     * Preferences and the API client come first because every later step reads them. The toolbar
     * and navigation setup must come before updateMenuItems and updateNavHeader, which use the
     * drawer, menu and header views they look up.
     */
    private void initComponents() {
        prefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);

        setupToolbar();
        setupNavigationView();
        bindViews();
        setupGoogleSignIn();
        initLists();
        updateMenuItems();
        updateNavHeader();
        setupFab();
    }

    /**
     * Substring checks on the language code: any code containing "en" or "tr" counts. Any other
     * code, such as "ar", opens lessons with no notice.
     */
    private boolean isLatinLanguage() {
        return language.contains("en") || language.contains("tr");
    }

    /**
     * Paper has to be initialised before any read. When no language has been saved yet, the
     * English value is written as the stored default.
     */
    private void initPaperLanguage() {
        Paper.init(this);
        String lang = Paper.book().read(getString(R.string.settings_language_key));
        if (lang == null) {
            Paper.book().write(getString(R.string.settings_language_key),
                    getString(R.string.settings_language_english_value));
        }
    }

    /**
     * Clears the session for whichever login method is flagged: Google, then Facebook, then
     * password, checked in that order. Each branch resets its method flag, the login flag and both
     * tokens, then restarts this activity with its current intent. When none of the three flags is
     * set, nothing happens.
     */
    private void logOut() {
        if (prefs.getBoolean("isGoogleLogged", false)) {
            // The Google branch waits for the sign-out task and clears preferences in onComplete,
            // which runs whether sign-out succeeded or failed.
            googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    prefs.edit().putBoolean("isGoogleLogged", false).apply();
                    prefs.edit().putBoolean("isLoggedIn", false).apply();
                    prefs.edit().putString("accessToken", "").apply();
                    prefs.edit().putString("refreshAccessToken", "").apply();
                    finish();
                    startActivity(getIntent());
                }
            });
        } else if (prefs.getBoolean("isFacebookLogged", false)) {
            // The Facebook logout is a direct call, so the preferences are cleared right after it.
            LoginManager.getInstance().logOut();
            {
                prefs.edit().putBoolean("isFacebookLogged", false).apply();
                prefs.edit().putBoolean("isLoggedIn", false).apply();
                prefs.edit().putString("accessToken", "").apply();
                prefs.edit().putString("refreshAccessToken", "").apply();
                finish();
                startActivity(getIntent());
            }
        } else if (prefs.getBoolean("isPasswordLogged", false)) {
            prefs.edit().putBoolean("isPasswordLogged", false).apply();
            prefs.edit().putBoolean("isLoggedIn", false).apply();
            prefs.edit().putString("accessToken", "").apply();
            prefs.edit().putString("refreshAccessToken", "").apply();
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Tells the server the current UI language for this user. Both the response and any failure
     * are ignored.
     */
    private void updateUserLanguage() {
        String accessToken = prefs.getString("accessToken", "");
        Call<CommonResponse> setUserLangCall = apiInterface.setUserLang("Bearer " + accessToken, language);

        setUserLangCall.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Asks before logging out. Here and in the other dialog helpers, the isFinishing check avoids
     * showing a dialog on a window that is closing.
     */
    private void showLogoutConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirmedLogout_text);
        builder.setPositiveButton(getString(R.string.nav_logOut_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                    logOut();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.notNow_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        Dialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * The fragment reports back through onContinue, which logs in, and onClose, which does
     * nothing.
     */
    private void showEmailConfirmationDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        EmailNotConfirmedDialogFragment emailNotConfirmedDialogFragment = new EmailNotConfirmedDialogFragment();
        emailNotConfirmedDialogFragment.show(fragmentManager, "Email Confirmation");
    }

    /**
     * Shown after a forced logout. The login button replaces this screen with the login screen,
     * and "not now" just closes the dialog.
     */
    private void showTwoDevicesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.twoDevicesLogoutDialogMessage);
        builder.setPositiveButton(getString(R.string.log_in_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    startActivity(new Intent(MainActivity.this, LogInActivity.class));
                    finish();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.notNow_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        Dialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * The "justArabic" flag is stored only when the dialog is actually shown. A tap while the
     * activity is finishing leaves the notice due for the next tap.
     */
    private void showArabicOnlyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.just_arabic_dialog_message);
        builder.setNegativeButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        Dialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
            prefs.edit().putBoolean("justArabic", true).apply();
        }
    }

    /**
     * Not cancelable, so the login button is the only way out. It leaves this screen for the login
     * screen.
     */
    private void showLoginAfterConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.loginAfterEmailConfirmedDialogMessage));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.log_in_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    startActivity(new Intent(MainActivity.this, LogInActivity.class));
                    finish();
                }
            }
        });
        Dialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * General error dialog with one OK button. The message is used exactly as passed in.
     */
    private void showErrorDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        Dialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * The fragment reports back through onConnected, which restarts this activity, and
     * onNetworkDialogClose, which finishes it.
     */
    private void showNoInternetDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        NetworkDialogFragment networkDialogFragment = new NetworkDialogFragment();
        networkDialogFragment.show(fragmentManager, "No Internet Connection");
    }

    /**
     * Created and configured only once, then shown again on later calls. It can't be cancelled by
     * the user, so only dismissProgressDialog hides it.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_dialog_message));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Used for every action that needs an account. The login button replaces this screen with the
     * login screen.
     */
    private void showLoginRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.notLoggedIn_text);
        builder.setPositiveButton(getString(R.string.log_in_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    startActivity(new Intent(MainActivity.this, LogInActivity.class));
                    finish();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.notNow_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        Dialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Optional update: "update" opens the store and leaves the dialog up, and "not now" closes it.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.AppUpdateDialog_Message);
        builder.setPositiveButton(getString(R.string.update_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    openPlayStore();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.notNow_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        final Dialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Required update: the dialog can't be cancelled and has only the update button.
     */
    private void showForceUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.AppUpdateDialog_Required_Title);
        builder.setMessage(R.string.AppUpdateDialog_Message);
        builder.setPositiveButton(getString(R.string.update_text), null);

        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        if (!isFinishing()) {
            alert.show();
        }

        // The click listener is set on the button directly so the dialog stays open
        final Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button exists only after show. If show was skipped because the activity is
        // finishing, getButton returns null and the catch absorbs the failed call.
        try {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlayStore();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Topic names are a fixed prefix plus a language code. All three language variants are unsubscribed
     * before the current language's topic is subscribed, so the current one is handled last.
     */
    private void subscribeNotSignedInTopics() {
        String notSignedInTopic = "all_not_signed_in_" + language;
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_not_signed_in_ar");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_not_signed_in_en");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_not_signed_in_tr");
        // After the three unsubscribes, only the topic for the current language is subscribed. The
        // completion result is not used.
        FirebaseMessaging.getInstance().subscribeToTopic(notSignedInTopic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

            }
        });
    }

    /**
     * Same pattern as the not-signed-in topics, with the "all_" prefix. Every language variant is
     * unsubscribed and then only "all_" plus the current code is subscribed. For example, language
     * "tr" ends subscribed to "all_tr".
     */
    private void subscribeAllTopics() {
        String allTopic = "all_" + language;
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_" + "ar");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_" + "en");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_" + "tr");
        FirebaseMessaging.getInstance().subscribeToTopic(allTopic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

            }
        });
    }

    /**
     * Logs in with the stored email and pendingPassword, using the password grant, the
     * offline_access scope and the stored FCM token. On success it stores both tokens, marks a
     * password login, clears the Google and Facebook flags, sets justLoggedIn and restarts this
     * activity. On failure the JSON "error" field picks the dialog.
     */
    private void logIn() {
        String email = prefs.getString("userEmail", "");
        String password = pendingPassword;
        String authType = "password";
        String scopes = "offline_access";
        String fcmToken = prefs.getString("fcm_token", "");

        Call<LoginResponse> loginCall = apiInterface.logIn(email, password, authType, scopes, fcmToken);

        loginCall.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful()) {
                    LoginResponse loginResponse = response.body();
                    String token = loginResponse.getAccessToken();
                    String refreshToken = loginResponse.getRefreshToken();

                    prefs.edit().putString("accessToken", token).apply();
                    prefs.edit().putString("refreshAccessToken", refreshToken).apply();
                    prefs.edit().putBoolean("isLoggedIn", true).apply();
                    prefs.edit().putBoolean("isGoogleLogged", false).apply();
                    prefs.edit().putBoolean("isFacebookLogged", false).apply();
                    prefs.edit().putBoolean("isPasswordLogged", true).apply();

                    // Set before the restart so the new onCreate skips the email-not-confirmed
                    // dialog even if the intent still carries that extra.
                    justLoggedIn = true;

                    finish();
                    // Without the confirmation link, so the restarted screen does not confirm and log in again.
                    startActivity(getIntent().setData(null));
                } else {
                    String error;
                    try {
                        String json = response.errorBody().string();
                        JSONObject jsonObject = new JSONObject(json);
                        error = jsonObject.getString("error");

                        if (error.contains("email_not_confirmed")) {
                            showEmailConfirmationDialog();
                        } else if (error.contains("invalid_request")) {
                            // Both "invalid_request" and "invalid_grant" lead to the same prompt
                            // to log in by hand. Any other error text is shown as is.
                            showLoginAfterConfirmDialog();
                        } else if (error.contains("invalid_grant")) {
                            showLoginAfterConfirmDialog();
                        } else {
                            showErrorDialog(error);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                AppHelper.showError(MainActivity.this, t,
                        getString(R.string.timeout_message));
            }
        });
    }

    /**
     * Removes every language variant of the test topics. It runs on every onCreate.
     */
    private void unsubscribeTestTopics() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_test_" + "ar");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_test_" + "en");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_test_" + "tr");
    }

    /**
     * Called when logged in so a signed-in device leaves all not-signed-in topics.
     */
    private void unsubscribeNotSignedInTopics() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_not_signed_in_ar");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_not_signed_in_en");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_not_signed_in_tr");
    }

    /**
     * Closes the drawer, then dispatches on the item id. Registration, login/logout, upgrade and
     * settings are refused with a toast while MainApplication.sessionActive is set. Returning true
     * marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        drawerLayout.closeDrawer(Gravity.START);

        int id = menuItem.getItemId();
        if (id == R.id.nav_registration) {
            if (!MainApplication.sessionActive) {
                startActivity(new Intent(this, RegistrationActivity.class));
                finish();
            } else {
                Toast.makeText(this,
                        getString(R.string.preventActionWhilePIP_message),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_login_logout) {
            if (!MainApplication.sessionActive) {
                if (prefs.getBoolean("isLoggedIn", false)) {
                    showLogoutConfirmDialog();
                } else {
                    Intent intent = new Intent(this, LogInActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.preventActionWhilePIP_message),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_upgrade) {
            if (!MainApplication.sessionActive) {
                // AppHelper builds the order URL from the stored preferences, and it opens in the
                // browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.buildOrderUrl(prefs)));
                startActivity(browserIntent);
            } else {
                Toast.makeText(this,
                        getString(R.string.preventActionWhilePIP_message),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_favorite) {
            // The lists are cleared first because loadFavorites only appends. Opening favorites
            // twice would otherwise show every item twice.
            mathematicsFavorites.clear();
            geometryFavorites.clear();
            iqFavorites.clear();
            problemsFavorites.clear();
            showProgressDialog();
            loadFavorites();
        } else if (id == R.id.nav_quiz_result) {
            startActivity(new Intent(this, QuizResultsActivity.class));
        } else if (id == R.id.nav_book_store) {
            startActivity(new Intent(this, PublishersActivity.class));
        } else if (id == R.id.nav_how_to) {
            startActivity(new Intent(this, HowToActivity.class));
        } else if (id == R.id.nav_contact) {
            startActivity(new Intent(this, ContactUsActivity.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutUsActivity.class));
        } else if (id == R.id.nav_settings) {
            if (!MainApplication.sessionActive) {
                // Finishes before starting settings, so this screen is rebuilt when settings opens
                // it again.
                finish();
                startActivity(new Intent(this, SettingActivity.class));
            } else {
                Toast.makeText(this,
                        getString(R.string.preventActionWhilePIP_message),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_services) {
            startActivity(new Intent(this, ServicesActivity.class));
        } else if (id == R.id.nav_share) {
            try {
                shareApp();
            } catch (Exception e) {
                Toast.makeText(this, "something went wrong",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_subscriptions) {
            // The "from" extra set to "drawer" tells the profile screen it was opened from the
            // subscriptions item.
            Intent intent = new Intent(this, ProfileInfoActivity.class);
            intent.putExtra("from", "drawer");
            startActivity(intent);
        }

        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Forces the "en" locale on the base context, whatever language the app has chosen for
        // content.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @Override
    public void onContinue() {
        logIn();
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onNetworkDialogClose() {
        finish();
    }

    @Override
    public void onConnected() {
        finish();
        startActivity(getIntent());
    }

    /**
     * Back closes, in order, the open search, then the open drawer. Then the first press shows an
     * exit warning, and the next press leaves. onResume resets the count.
     */
    @Override
    public void onBackPressed() {
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (backPressCount == 0) {
            Toast.makeText(this, getString(R.string.confirm_closeApp_message),
                    Toast.LENGTH_LONG).show();
            backPressCount++;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets the language before any topic or API call uses it. It reads the launch extras, applies
     * the "all_" topics and drops the test topics. It then builds the views and starts the content
     * chain. Only after that does it create the OCR list and handle any incoming link.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initPaperLanguage();

        language = AppHelper.getLanguageCode();

        // The dialog is skipped when logIn has just restarted this activity, because justLoggedIn
        // is then true.
        if (getIntent().getStringExtra("emailNotConfirmed") != null) {
            if (!justLoggedIn) {
                emailNotConfirmed = true;
                showEmailConfirmationDialog();
                Log.d("MainActivity", "emailNotConfirmedIntent: " + emailNotConfirmed);
            }
        }

        // An "entity" extra marks a launch from a notification. The notifications screen is opened
        // once the menu exists.
        if (getIntent().getStringExtra("entity") != null) {
            openNotificationsPending = true;
        }

        subscribeAllTopics();
        unsubscribeTestTopics();

        initComponents();

        loadAllContent();

        setupClickListeners();

        // Forces the menu to be rebuilt so the badge and tint reflect the current unread count.
        invalidateOptionsMenu();

        // A logged-in user reports the language to the server and leaves the not-signed-in topics.
        // A logged-out user joins the not-signed-in topic for the current language.
        if (AppHelper.isLoggedIn(prefs)) {
            updateUserLanguage();
            unsubscribeNotSignedInTopics();
        } else {
            subscribeNotSignedInTopics();
        }

        ocrLessons = new ArrayList<OCRLessonsData.LessonData>();
        handleDeepLink();
    }

    /**
     * Binds the search view to its menu item and installs the notification badge button. A count
     * of 1 to 9 is shown as the number and anything above 9 as "9+". At 0 the layout's default
     * text stays.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem item = menu.findItem(R.id.search);
        searchView.setMenuItem(item);

        MenuItem menuItem = menu.findItem(R.id.action_notification);
        MenuItemCompat.setActionView(menuItem, R.layout.feed_update_count);
        notificationButton = (Button) MenuItemCompat.getActionView(menuItem);
        if (unreadNotificationCount > 0) {
            notificationButton.setText(String.valueOf(unreadNotificationCount));
            if (unreadNotificationCount > 9) {
                notificationButton.setText("9+");
            }
        }
        // Logged-in users get the notifications screen with the currently loaded list. Others get
        // the login prompt.
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppHelper.isLoggedIn(prefs)) {
                    Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                    intent.putParcelableArrayListExtra("notifications", notifications);
                    startActivity(intent);
                } else {
                    showLoginRequiredDialog();
                }
            }
        });

        // Opens the notifications screen when the activity was started from a notification
        notificationButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before the start. Every invalidateOptionsMenu reruns this
                // method and posts a new check, and the cleared flag keeps the screen from opening
                // twice.
                if (AppHelper.isLoggedIn(prefs) && openNotificationsPending) {
                    openNotificationsPending = false;
                    Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                    intent.putParcelableArrayListExtra("notifications", notifications);
                    intent.putExtra("from", "notification");
                    startActivity(intent);
                }
            }
        }, 1000);
        return true;
    }

    /**
     * Dismisses the progress dialog before the window goes, so a dialog left open by an unfinished
     * call is not leaked with the activity.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * The quiz needs an account. The search item returns true here because the search view handles
     * it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_quiz) {
            if (AppHelper.isLoggedIn(prefs)) {
                startActivity(new Intent(MainActivity.this, QuizActivity.class));
            } else {
                showLoginRequiredDialog();
            }
        }
        if (id == R.id.search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tints the badge button only for logged-in users: highlighted when the count is above 0,
     * plain otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (AppHelper.isLoggedIn(prefs)) {
            if (unreadNotificationCount <= 0) {
                AppHelper.tintView(notificationButton, false);
            } else {
                AppHelper.tintView(notificationButton, true);
            }
        }
        return true;
    }

    /**
     * Resets the exit counter. If another screen flagged a forced logout while this one was in the
     * background, logOut runs now, and it does nothing when no login flag is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        backPressCount = 0;
        if (MainApplication.forcedLogout) {
            logOut();
        }
    }

    /**
     * Each time the screen becomes visible, a logged-in user's profile is reloaded. That reload
     * chains into notifications and the unread count. Without a network, the no-internet dialog is
     * shown instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (AppHelper.isNetworkAvailable(this)) {
            if (AppHelper.isLoggedIn(prefs)) {
                loadUserInfo();
            }
        } else {
            showNoInternetDialog();
        }
    }

    // Crops the image to a centered square and draws it as a circle
    private static class CircleTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            // Centered square crop: a 300×200 source gives size 200, x 50 and y 0, so the middle
            // 200×200 square is kept.
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // Picasso's transformation contract requires the input to be recycled when a different
            // bitmap is returned. When createBitmap returns the source itself, for example for an
            // already square image, it is kept.
            if (squaredBitmap != source) {
                source.recycle();
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // CLAMP on both axes, because the shader only needs to fill the size×size area the
            // circle covers.
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            // For a size of 200 the radius is 100, and the circle is centered at (100, 100),
            // touching all four edges.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            // The square copy is no longer needed once the circle has been painted from it.
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key, so circle-cropped images are cached apart
            // from the plain ones.
            return "circle";
        }
    }
}

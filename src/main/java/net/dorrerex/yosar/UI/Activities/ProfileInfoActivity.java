/*
 * Shows the signed-in user's profile from values kept in the "userInfo" preferences and sends
 * changes to the server, with the stored access token as a Bearer header on every call. Choosing a
 * gallery image shows it as a circle and uploads it at once. The id the server returns replaces
 * photoId, which updateUserInfo later sends along with the name, phone and email. The payment
 * history button fetches a subscription summary and fills the public static transaction lists and
 * day counts before opening PaymentHistoryActivity. Those lists are created in onCreate, so the
 * summary load depends on onCreate having run first.
 */
package net.dorrerex.yosar.UI.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.hbb20.CountryCodePicker;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import io.paperdb.Paper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.FilePathUtils;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.Transaction;
import net.dorrerex.yosar.Modules.UserInfo;
import net.dorrerex.yosar.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileInfoActivity extends AppCompatActivity {
    private CountryCodePicker countryCodePicker;
    private EditText carrierNumberEditText, userNameEditText, userEmailEditText;
    private ImageView userImageView;
    private APIInterface apiInterface;
    private SharedPreferences sharedPreferences;
    private Button updateButton, changePasswordButton, paymentHistoryButton;
    private ProgressBar progressBar;
    /**
     * Content URI of the image most recently picked in onActivityResult.
     */
    Uri imageUri = null;
    /**
     * Starts empty and is filled either from the stored photo URL in onCreate or from a successful
     * upload; updateUserInfo sends whatever it holds at that moment.
     */
    String photoId = "";
    /**
     * Static so that the next screen can read them; they stay null until onCreate creates them,
     * and loadSubscriptionSummary clears and refills them on each successful load.
     */
    public static List<Transaction> upcomingTransactions = null, expiredTransactions = null;
    /**
     * totalDays is always set to daysRemaining + daysUsed; for example, 10 remaining and 20 used
     * gives 30.
     */
    public static int daysRemaining, daysUsed, totalDays;
    /**
     * Set to true only after the server reports that an upload succeeded.
     */
    boolean isPhotoUploaded;

    /**
     * Returns true only when the launching intent has a "from" extra that contains "drawer", so
     * "fromDrawer" counts as a match; a missing intent or a missing extra gives false.
     */
    private boolean isFromDrawer() {
        Intent intent = getIntent();
        if (intent == null)
            return false;

        String value = intent.getStringExtra("from");
        if (value != null)
            return value.contains("drawer");

        else return false;
    }

    /**
     * Passes the new base context through LocaleHelper.setLocale with "en" before any resource of
     * this screen is looked up.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    /**
     * Initialises Paper storage and writes the English value under the language key only when
     * nothing is stored there yet, so an existing choice is kept.
     */
    private void initLanguage() {
        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));
        if (language == null) {
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    /**
     * Acts only on request code 2, the picker started from the image click, and only when it
     * returns OK with a URI; a cancelled pick or any other request code shows a toast instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            String path = FilePathUtils.getPath(this, imageUri);
            // The preview uses its own Picasso instance with an OkHttp3 downloader, built on the
            // application context, and loads the local file resolved by FilePathUtils.
            Picasso.Builder builder = new Picasso.Builder(this.getApplicationContext());
            builder.downloader(new OkHttp3Downloader(this.getApplicationContext()));
            Picasso picasso = builder.build();
            RequestCreator load = picasso.load(new File(path));
            load.transform(new CircleTransform());

            load.placeholder(R.drawable.ic_add_photo);
            load.error(R.drawable.ic_add_photo);
            load.into(userImageView);
            File img = new File(path);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), img);
            MultipartBody.Part multipart = MultipartBody.Part.createFormData("upload", img.getName(), requestBody);
            RequestBody description = RequestBody.create(MediaType.parse("text/plain"), "image-type");
            // The call is asynchronous, and Retrofit delivers its callbacks on the main thread, so
            // they may run after the user has left the screen.
            apiInterface.uploadUserPhoto("Bearer " + sharedPreferences.getString("accessToken", ""), multipart, description).enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // An error dialog is shown only while the activity is not finishing, so no
                    // dialog is attached to a closing window.
                    if (!ProfileInfoActivity.this.isFinishing())
                        AppHelper.showErrorDialog(ProfileInfoActivity.this, t.getMessage());

                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (response.isSuccessful()) {
                        CommonResponse body = response.body();
                        // The server's success flag decides the outcome even when the HTTP status
                        // is 2xx; on success, the data field is the new photo id.
                        if (body.getSuccess()) {
                            photoId = response.body().getData();
                            isPhotoUploaded = true;

                        } else {
                            // Only the first error the server lists is shown.
                            if (!ProfileInfoActivity.this.isFinishing())
                                AppHelper.showErrorDialog(ProfileInfoActivity.this, body.getErrors().get(0));

                        }
                    } else {
                        // For a non-2xx status, the raw error body text is shown; if reading that
                        // body throws IOException, a generic message is shown instead.
                        if (!ProfileInfoActivity.this.isFinishing())
                            try {
                                AppHelper.showErrorDialog(ProfileInfoActivity.this, response.errorBody().string());
                            } catch (IOException e) {
                                AppHelper.showErrorDialog(ProfileInfoActivity.this, getString(R.string.unjnownError_text));
                            }
                    }

                }
            });
        } else {
            Toast.makeText(this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);
        // Keeps the soft keyboard hidden when the screen opens, even though it holds edit fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setTitle(R.string.title_ProfileInfoActivity);
        initLanguage();
        // These preferences supply the access token and every profile field shown below.
        sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        userNameEditText = findViewById(R.id.user_name);
        userEmailEditText = findViewById(R.id.user_email);
        userImageView = findViewById(R.id.user_image);
        updateButton = findViewById(R.id.update_button);
        changePasswordButton = findViewById(R.id.change_password_button);
        paymentHistoryButton = findViewById(R.id.paymentHistory_button);
        // The payment history button is made visible only when this flag is set; otherwise it
        // keeps the visibility set in the layout.
        if (sharedPreferences.getBoolean("isShowSubscriptionInfo", false))
            paymentHistoryButton.setVisibility(View.VISIBLE);
        progressBar = findViewById(R.id.profile_progress);
        TextView reportProblemTextView = findViewById(R.id.reportProblem_textView);
        TextView reportProblemInfoTextView = findViewById(R.id.reportProblemInfo_textView);


        countryCodePicker = findViewById(R.id.ccp);
        carrierNumberEditText = findViewById(R.id.carrierNumber);
        // Linking the number field to the picker lets setFullNumber below split the stored number
        // into the country code and the local part.
        countryCodePicker.registerCarrierNumberEditText(carrierNumberEditText);

        userNameEditText.setText(sharedPreferences.getString("userName", ""));
        userEmailEditText.setText(sharedPreferences.getString("userEmail", ""));
        countryCodePicker.setFullNumber(sharedPreferences.getString("userPhoneNumber", ""));

        // Picasso throws on an empty path, for example when "userPhoto" is stored as an empty
        // string; the catch then repeats the same steps with a fixed address, so the view still
        // gets the placeholder and error images.
        try {
            Picasso.get().cancelRequest(userImageView);
            // fetch() warms Picasso's cache for this URL without a target; the next request then
            // loads it into the view.
            Picasso.get().load(sharedPreferences.getString("userPhoto", "https://google")).fetch();
            RequestCreator loadImage = Picasso.get().load(sharedPreferences.getString("userPhoto", "https://google"));
            // fit() waits until the view is measured and resizes the image to the view's size
            // before the circle crop runs.
            loadImage.fit();
            loadImage.transform(new CircleTransform());
            loadImage.placeholder(R.drawable.ic_add_photo);
            loadImage.error(R.drawable.ic_add_photo);
            loadImage.into(userImageView);

        } catch (Exception e) {
            Picasso.get().cancelRequest(userImageView);
            Picasso.get().load("https://google.com").fetch();
            RequestCreator loadImage = Picasso.get().load("https://google.com");
            loadImage.fit();
            loadImage.transform(new CircleTransform());
            loadImage.placeholder(R.drawable.ic_add_photo);
            loadImage.error(R.drawable.ic_add_photo);
            loadImage.into(userImageView);
        }

        // Accounts signed in through Facebook or Google cannot change their password or email
        // here, so the button is hidden and the email field is locked.
        if (sharedPreferences.getBoolean("isFacebookLogged", false) || sharedPreferences.getBoolean("isGoogleLogged", false)) {
            changePasswordButton.setVisibility(View.GONE);
            userEmailEditText.setEnabled(false);
        }
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileInfoActivity.this, PasswordSettingActivity.class);
                intent.putExtra("from", "changePassword");
                startActivity(intent);
            }
        });
        // With read permission granted, this opens a chooser for local JPEG images under request
        // code 2, which onActivityResult matches; without it, a rationale snackbar may be shown
        // and the permission is requested under code 102.
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ContextCompat.checkSelfPermission(ProfileInfoActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    galleryIntent.setType("image/jpeg");
                    galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(Intent.createChooser(galleryIntent, "Complete action using"), 2);
                } else {
                    if (ProfileInfoActivity.this.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Snackbar.make(view, R.string.read_storage_permission_needed,
                                        Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }

                    ProfileInfoActivity.this.requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
                }
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserInfo();
            }
        });
        // the photo id is the part of the stored photo url after '='
        String profileImage = sharedPreferences.getString("userPhoto", "");
        // For a stored value such as "img?id=abc", splitting on '=' gives "img?id" and "abc", so
        // photoId becomes "abc"; if there are more '=' signs, only the second piece is used.
        if (!TextUtils.isEmpty(profileImage))
            if (profileImage.contains("=")) {
                String[] photoUrlParts = profileImage.split("=");
                if (photoUrlParts.length > 1) {
                    String storedPhotoId = photoUrlParts[1];
                    if (storedPhotoId != null && !TextUtils.isEmpty(storedPhotoId)) {
                        photoId = storedPhotoId;
                    }
                }
            }
        // The shared lists are replaced with new empty lists before any summary load can add to
        // them.
        upcomingTransactions = new ArrayList<>();
        expiredTransactions = new ArrayList<>();
        paymentHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSubscriptionSummary();
            }
        });
        // performClick runs the listener set just above, so a launch from the drawer loads the
        // summary straight away; the listener must therefore be set before this point.
        if (isFromDrawer()) {
            paymentHistoryButton.performClick();
        }
    }

    /**
     * Shows the progress bar until the response arrives. On success, it computes the day counts,
     * refills both shared lists and then opens PaymentHistoryActivity.
     */
    private void loadSubscriptionSummary() {
        progressBar.setVisibility(View.VISIBLE);
        apiInterface.getUserSubscriptionSummary("Bearer " + sharedPreferences.getString("accessToken", ""), AppHelper.getLanguageCode()).enqueue(new Callback<UserInfo>() {
            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                if (!ProfileInfoActivity.this.isFinishing())
                    AppHelper.showErrorDialog(ProfileInfoActivity.this, t.getMessage());

            }

            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                progressBar.setVisibility(View.GONE);
                // A successful status with a null body only hides the progress bar; no dialog is
                // shown and no screen is opened.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        if (response.body().getSuccess()) {
                            // For example, 12 days remaining and 18 used gives totalDays 30.
                            daysRemaining = response.body().getUserData().getSubscriptionSummary().getDaysRemaining();
                            daysUsed = response.body().getUserData().getSubscriptionSummary().getDaysUsed();
                            totalDays = daysRemaining + daysUsed;
                            // The lists are cleared first, so repeated taps replace the entries
                            // instead of adding them again.
                            upcomingTransactions.clear();
                            expiredTransactions.clear();
                            upcomingTransactions.addAll(response.body().getUserData().getSubscriptionSummary().getUpcomingSubscriptions());
                            // Only the first upcoming subscription is marked as ongoing; an empty
                            // list leaves nothing marked.
                            if (!upcomingTransactions.isEmpty())
                                upcomingTransactions.get(0).setIsOnGoing(true);
                            expiredTransactions.addAll(response.body().getUserData().getSubscriptionSummary().getExpiredSubscriptions());
                            // The shared fields are filled before this call, so
                            // PaymentHistoryActivity sees complete data when it starts.
                            startActivity(new Intent(ProfileInfoActivity.this, PaymentHistoryActivity.class));
                        } else AppHelper.showErrorDialog(ProfileInfoActivity.this, response.body().getErrors().get(0));
                    }
                } else if (!ProfileInfoActivity.this.isFinishing())
                    try {
                        AppHelper.showErrorDialog(ProfileInfoActivity.this, response.errorBody().string());
                    } catch (IOException e) {
                        AppHelper.showErrorDialog(ProfileInfoActivity.this, getString(R.string.unjnownError_text));
                    }

            }
        });

    }

    /**
     * Sends the trimmed name and email, the picker's formatted full number and the current photoId
     * in one UserData object. On success, it shows a toast, finishes this screen and opens
     * MainActivity.
     */
    private void updateUserInfo() {
        progressBar.setVisibility(View.VISIBLE);
        String name = userNameEditText.getText().toString().trim();
        // The number comes in the picker's formatted form, country code included, not as the raw
        // text of the number field.
        String phone = countryCodePicker.getFormattedFullNumber();
        String email = userEmailEditText.getText().toString().trim();
        // photoId may still be the empty string if no id was found in the stored URL and no upload
        // has succeeded.
        apiInterface.updateUserInfo("Bearer " + sharedPreferences.getString("accessToken", ""), new UserInfo.UserData(phone, name, email, photoId)).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                if (!ProfileInfoActivity.this.isFinishing())

                    AppHelper.showErrorDialog(ProfileInfoActivity.this, t.getMessage());

            }

            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                progressBar.setVisibility(View.GONE);

                if (response.isSuccessful()) {
                    CommonResponse body = response.body();

                    if (body.getSuccess()) {
                        Toast.makeText(ProfileInfoActivity.this, getString(R.string.updating_success), Toast.LENGTH_LONG).show();
                        // finish() is called before startActivity, so this screen is not left
                        // under MainActivity on the back stack.
                        finish();
                        startActivity(new Intent(ProfileInfoActivity.this, MainActivity.class));
                    } else {
                        if (!ProfileInfoActivity.this.isFinishing())

                            AppHelper.showErrorDialog(ProfileInfoActivity.this, body.getErrors().get(0));

                    }

                } else if (!ProfileInfoActivity.this.isFinishing())
                    try {
                        AppHelper.showErrorDialog(ProfileInfoActivity.this, response.errorBody().string());
                    } catch (IOException e) {
                        AppHelper.showErrorDialog(ProfileInfoActivity.this, getString(R.string.unjnownError_text));
                    }

            }
        });

    }

    /**
     * Picasso transformation that crops a bitmap to its centred square and draws it as an
     * anti-aliased circle.
     */
    public class CircleTransform implements Transformation {
        /**
         * Picasso uses this key as part of the cache key, so circled bitmaps are cached apart from
         * untransformed ones.
         */
        @Override
        public String key() {
            return "circle";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // The crop is the largest centred square; for a 400×300 source, size is 300, the x
            // offset is (400-300)/2 = 50 and the y offset is 0.
            int size = Math.min(source.getWidth(), source.getHeight());


            Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            // Picasso expects the source to be recycled when a different bitmap is returned; when
            // the crop covers the whole image, createBitmap may return the source itself, and that
            // one is not recycled here.
            if (result != source) {
                source.recycle();
            }

            // This blank square with the same config receives the circle; the corners outside it
            // stay transparent.
            Bitmap bitmap = Bitmap.createBitmap(size, size, result.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // The shader paints the cropped pixels into whatever shape is drawn, so the circle is
            // filled with the image.
            paint.setShader(new BitmapShader(result, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            // The radius and centre are both half the side; for size 300, the circle is centred at
            // (150, 150) with radius 150.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            // The cropped square is no longer needed once its pixels are drawn into the returned
            // bitmap.
            result.recycle();
            return bitmap;
        }
    }

}

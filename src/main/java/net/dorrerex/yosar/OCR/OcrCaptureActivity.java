/*
 * Shows the back camera's feed with live text recognition and lists the lessons whose titles or
 * hints appear in the recognized text, and opens a lesson or recap screen when one is tapped.
 * onCreate builds the camera source right away if camera permission is held; otherwise it asks for
 * it, and onRequestPermissionsResult builds the source once access is granted. onResume hands the
 * source to the preview. The recognizer's OcrResultProcessor fills the public static list, adapter
 * and views declared here. A pinch gesture zooms the camera when the gesture ends.
 */
package net.dorrerex.yosar.OCR;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import io.paperdb.Paper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.OCRLessonsData;
import net.dorrerex.yosar.OCR.camera.CameraSource;
import net.dorrerex.yosar.OCR.camera.CameraSourcePreview;
import net.dorrerex.yosar.OCR.camera.GraphicOverlay;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.UI.Activities.LessonActivity;
import net.dorrerex.yosar.UI.Activities.MainActivity;
import net.dorrerex.yosar.UI.Activities.RecapLessonActivity;
import net.dorrerex.yosar.adapters.LessonsAdapter;

public final class OcrCaptureActivity extends AppCompatActivity {


    /**
     * Built only by startCamera, so it stays null until permission is granted, and it is reset to
     * null after a failed start; zoom and startCameraSource both check for null.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay<GraphicOverlay.Graphic> graphicOverlay;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * These four are static so that OcrResultProcessor can reach them from the detector's thread;
     * onCreate replaces all of them each time the activity is created.
     */
    public static List<OCRLessonsData.LessonData> lessons;
    public static LessonsAdapter lessonAdapter;
    public static TextView emptyView;
    public static RecyclerView lessonList;


    /**
     * Resources for this screen always use the English locale, whatever language is stored.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));
    }

    /**
     * Paper.init must run before Paper.book(); when no language has been stored yet, English is
     * written as the default.
     */
    private void initLanguage() {
        Paper.init(this);
        String language = Paper.book().read(this.getString(R.string.settings_language_key));

        if (language == null) {
            Paper.book().write(this.getString(R.string.settings_language_key), this.getString(R.string.settings_language_english_value));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.ocr_capture);
        initLanguage();


        this.preview = findViewById(R.id.preview);
        this.graphicOverlay = findViewById(R.id.graphicOverlay);


        // This path uses autofocus on and flash off, while the permission-result path reads both
        // from intent extras.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            startCamera(true, false);
        } else {
            // Until access is granted, cameraSource stays null, so onResume starts nothing.
            requestCameraPermission();
        }

        // Both detectors are fed from onTouchEvent; only the scale detector has an effect, zooming
        // the camera.
        this.gestureDetector = new GestureDetector(this, new GestureListener());
        this.scaleDetector = new ScaleGestureDetector(this, new ScaleListener());


        // The adapter wraps this same list instance, so items the processor appends appear after
        // notifyDataSetChanged.
        lessons = new ArrayList<>();

        emptyView = findViewById(R.id.empty_view);
        // Show the empty view after a short delay
        emptyView.postDelayed(new Runnable() {
            public void run() {
                emptyView.setVisibility(View.VISIBLE);
            }
        }, 1500);
        lessonAdapter = new LessonsAdapter(getApplicationContext(), lessons);
        lessonList = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        lessonList.setLayoutManager(linearLayoutManager);
        lessonList.setAdapter(lessonAdapter);
        lessonAdapter.setListener(new LessonsAdapter.LessonClickListener() {
            @Override
            public void onLessonClick(int position) {

                // position indexes into lessons, the same list the adapter shows, so it matches
                // the tapped row.
                OCRLessonsData.LessonData lessonData = lessons.get(position);

                Intent intent = null;

                if (lessonData.isRecap()) {
                    intent = new Intent(OcrCaptureActivity.this, RecapLessonActivity.class);
                } else {
                    intent = new Intent(OcrCaptureActivity.this, LessonActivity.class);
                }

                // The title is chosen by substring checks in order: a language containing "en"
                // gives the English title, otherwise one containing "tr" gives the Turkish title,
                // and any other value, such as "ar", gives the Arabic title.
                intent.putExtra("title", (MainActivity.language.contains("en") ? lessonData.getTitleEn() :
                        (MainActivity.language.contains("tr") ? lessonData.getTitleTr() : lessonData.getTitleAr())));
                intent.putExtra("lessonId", lessonData.getId());
                intent.putExtra("bookID", lessonData.getBookId());
                startActivity(intent);
            }
        });


        ImageView closeIcon = findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /********************
     * CAMERA
     ********************/

    @SuppressLint("InlinedApi")
    private void startCamera(boolean autoFocus, boolean useFlash) {
        Context applicationContext = getApplicationContext();
        // Each batch of text blocks goes to OcrResultProcessor, which matches it against lessons
        // rather than drawing boxes.
        TextRecognizer textRecognizer = new TextRecognizer.Builder(applicationContext).build();
        textRecognizer.setProcessor(new OcrResultProcessor(this.graphicOverlay));
        // registerReceiver with a null receiver only returns the current sticky storage-low
        // broadcast without registering anything, so a non-null result means storage is low right
        // now.
        if (!textRecognizer.isOperational()) {
            // Warn the user when device storage is low
            boolean hasLowStorage = registerReceiver(null, new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW")) != null;
            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
            }
        }

        // Requests the back camera at 1280x1024 and 15 fps; a null flash or focus mode leaves that
        // setting unchanged.
        CameraSource.CameraSourceBuilder cameraSourceBuilder = new CameraSource.CameraSourceBuilder(getApplicationContext(), textRecognizer);
        cameraSourceBuilder.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        cameraSourceBuilder.setRequestedPreviewSize(1280, 1024);
        cameraSourceBuilder.setRequestedFps(15.0f);
        cameraSourceBuilder.setFlashMode(useFlash ? "torch" : null);
        cameraSourceBuilder.setFocusMode(autoFocus ? "continuous-video" : null);
        this.cameraSource = cameraSourceBuilder.build();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 is the one requestCameraPermission uses, so other results go to the
        // superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array means the request was interrupted, which is treated the same as a
        // denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Log.e("OcrCaptureActivity", "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));
            new AlertDialog.Builder(this).setTitle("Camera Permission is needed").setMessage("You have to give camera access permission to use this feature.").setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    finish();
                }
            }).show();
            return;
        }
        // Missing extras default to false.
        startCamera(getIntent().getBooleanExtra("AutoFocus", false), getIntent().getBooleanExtra("UseFlash", false));
    }

    /**
     * When the system says a rationale should be shown, the request waits until the user presses
     * OK on an indefinite Snackbar; otherwise the request is made at once.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[]{"android.permission.CAMERA"};
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
            ActivityCompat.requestPermissions(this, permissions, 2);
            return;
        }
        final Activity thisActivity = this;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, 2);
            }
        };
        Snackbar snackbar = Snackbar.make(this.graphicOverlay, R.string.camera_permission_needed, BaseTransientBottomBar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.ok_text, listener);
        snackbar.show();
    }


    /****************************************
     * LIFECYCLE
     ****************************************/

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the preview while paused releases the camera for other apps; onResume starts it
        // again.
        if (this.preview != null) {
            this.preview.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        startCameraSource();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.preview != null) {
            this.preview.release();
        }
    }

    /*******************************
     * GESTURE LISTENERS
     *******************************/

    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors are called before the results are combined, so each sees every event; a
        // short-circuit || would keep the gesture detector from seeing events the scale detector
        // handled.
        boolean scaleHandled = this.scaleDetector.onTouchEvent(event);
        boolean gestureHandled = this.gestureDetector.onTouchEvent(event);
        if (scaleHandled || gestureHandled) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Always returns false, so single taps fall through to the default handling.
     */
    private boolean onSingleTap(float x, float y) {
        return false;
    }


    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            return OcrCaptureActivity.this.onSingleTap(motionEvent.getRawX(), motionEvent.getRawY()) || super.onSingleTapConfirmed(motionEvent);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        private ScaleListener() {
        }

        /**
         * Returning false keeps the detector accumulating from the start of the gesture, so the
         * factor read in onScaleEnd covers the whole pinch; fingers spreading from 100 to 200
         * pixels apart give a factor of about 2.0.
         */
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            return false;
        }

        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            if (OcrCaptureActivity.this.cameraSource != null) {
                OcrCaptureActivity.this.cameraSource.zoom(scaleGestureDetector.getScaleFactor());
            }
        }
    }


    /**
     * Does nothing when there is no source yet; otherwise it starts the preview with the source
     * and overlay.
     */
    private void startCameraSource() throws SecurityException {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // For a nonzero result, the dialog from getErrorDialog(...) is shown with request code 9001, but the
        // start below still runs.
        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001).show();
        }
        if (this.cameraSource != null) {
            try {
                this.preview.start(this.cameraSource, this.graphicOverlay);
            } catch (IOException e) {
                Log.e("OcrCaptureActivity", "Unable to start camera source.", e);
                // After a failed start the source is released and dropped, and only onCreate or a
                // permission grant builds a new one.
                this.cameraSource.release();
                this.cameraSource = null;
            }
        }
    }


}

/*
 * Drives the OCR capture screen under Robolectric through two shadows: DeviceCamera records the
 * last Camera the app opened, and Recogniser answers each frame with lines the test queued. A test
 * describes the device's cameras with deviceCamera, opens the screen, fires the surface callbacks
 * with createSurface, and then pushes preview frames with frame. frame waits until the recogniser
 * has handled the frame on the camera's worker thread. The shadows' static queue, list and fields
 * are shared between the test thread and that worker, and setUp empties them before each test so
 * one test's leftovers cannot answer another test's frames. The last test drives CameraSource
 * directly with a counting detector, to check the settings it picks and its start, stop and
 * release order.
 */
package net.dorrerex.yosar.OCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.internal.vision.zzac;
import com.google.android.gms.internal.vision.zzaj;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.OCR.camera.CameraSource;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;
import net.dorrerex.yosar.UI.Activities.LessonActivity;
import net.dorrerex.yosar.UI.Activities.MainActivity;
import net.dorrerex.yosar.UI.Activities.RecapLessonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * J33, the OCR lesson finder, from the home screen's round button. The device's camera is
 * Robolectric's (described by each test; the test creates the preview surface as the window
 * system would and delivers preview frames through the camera's preview callback). Google's
 * recogniser is the host's: Recogniser below answers the app's frames with the text the test names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp-xhdpi", shadows = {OcrTest.DeviceCamera.class, OcrTest.Recogniser.class})
public class OcrTest {

    /** The device's camera (Robolectric's), remembering the one the app opened last. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Written by whichever thread calls Camera.open and read by the test thread, hence
         * volatile. setUp and deviceCamera put it back to null, so a later assertNull shows that
         * the app itself opened nothing.
         */
        static volatile Camera opened;

        /**
         * Delegates to the stock shadow's open so the camera gets its usual shadow state; the only
         * addition is the record of the instance.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    /** Google's recogniser (the host's part): reads the text the test queued for each frame it gets. */
    @Implements(value = TextRecognizer.class, isInAndroidSdk = false)
    public static class Recogniser {
        /**
         * Holds one entry per expected frame. detect polls the head, so the order of the frame
         * calls decides which lines each frame reads.
         */
        static final Queue<String[]> texts = new ConcurrentLinkedQueue<>();
        /**
         * Grows by one at the end of each detect, and frame watches its size to learn that the
         * recogniser has handled the frame just delivered.
         */
        static final List<Frame> frames = new CopyOnWriteArrayList<>();
        /**
         * The thread of the latest detect call, kept so a test can check that recognition runs off
         * the main thread.
         */
        static volatile Thread thread;

        @Implementation
        public SparseArray<TextBlock> detect(Frame frame) {
            // Recorded on each call, so after several frames it holds the thread of the last one.
            thread = Thread.currentThread();
            SparseArray<TextBlock> blocks = new SparseArray<>();
            // If nothing was queued for this frame, the poll gives null and the loop stops at
            // once, so the answer is an empty array and no exception is thrown.
            String[] lines = texts.poll();
            for (int i = 0; lines != null && i < lines.length; i++) {
                // A block of one line, as the recogniser builds it.
                SparseArray<zzac> line = new SparseArray<>();
                line.put(0, new zzac(new zzaj[0], null, null, null, lines[i], 1f, "en", 0, false, 0, 0));
                // The block is made by reflection from the one-line array, and blocks are keyed 0,
                // 1, 2 in queued order; frame("A", "B") yields two blocks.
                blocks.put(i, ReflectionHelpers.callConstructor(TextBlock.class, ClassParameter.from(SparseArray.class, line)));
            }
            // Added only after the blocks are built, so a waiter that sees the size grow knows
            // this frame's blocks exist.
            frames.add(frame);
            return blocks;
        }
    }

    // Sized for one 640x480 preview frame at 1.5 bytes per pixel: 640*480*3/2 = 460800 bytes, the
    // preview size the first test asserts.
    private static final byte[] FRAME = new byte[640 * 480 * 3 / 2];

    @Before
    public void setUp() {
        // Cleared here so each test starts with only the cameras it describes itself.
        ShadowCamera.clearCameraInfo();
        DeviceCamera.opened = null;
        // Otherwise, texts left over from an earlier test would be read by this test's first
        // frame.
        Recogniser.texts.clear();
        Recogniser.frames.clear();
    }

    /** Describes one of the device's cameras, with extra parameters as key, value pairs. */
    private static void deviceCamera(int id, int facing, int orientation, String... parameters) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // Opening through Camera.open goes via DeviceCamera and so sets opened; the last line of
        // this method clears it again.
        Camera camera = Camera.open(id);
        Camera.Parameters described = camera.getParameters();
        // Reads the pairs two at a time: ("flash-mode", "off") sets flash-mode to off. An odd
        // count would index past the end of the array.
        for (int i = 0; i < parameters.length; i += 2) {
            described.set(parameters[i], parameters[i + 1]);
        }
        // Released at once; the tests then rely on the app seeing these values when it opens the
        // same id.
        camera.release();
        DeviceCamera.opened = null;
    }

    // Polls every 5 ms for up to 5 seconds of real time. Unlike Host.until, it never runs the main
    // looper, so work a frame posts there stays queued, which the first test relies on.
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            // Fails as an assertion once the 5 seconds have passed and the condition is still
            // false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The camera delivers a preview frame in which the recogniser reads the given blocks. */
    private static void frame(String... blocks) {
        // Counted before queueing, so the wait ends on this frame's detect and not on an earlier
        // one.
        int before = Recogniser.frames.size();
        Recogniser.texts.add(blocks);
        // Needs DeviceCamera.opened to be set already; createSurface sees to that by letting the
        // app start the camera.
        shadowOf(DeviceCamera.opened).invokePreviewCallback(FRAME);
        waitFor(() -> Recogniser.frames.size() > before);
    }

    /** The window system creates the preview's surface, which fills the preview. */
    private static void createSurface(Activity ocr) {
        ViewGroup preview = ocr.findViewById(R.id.preview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // Compared as "WxH" strings so a failure shows both sizes.
        assertEquals(preview.getWidth() + "x" + preview.getHeight(), surface.getWidth() + "x" + surface.getHeight());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that changes the holder's callback list while it
        // runs does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Opens the OCR screen from the home screen's round button once the home screen has the OCR lessons. */
    private static Activity openFromHome() {
        StubServer.start();
        // The permission is granted up front so the screen goes straight to the camera without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Waits for the home screen's static lesson list to hold 16 entries before tapping, so the
        // OCR screen has lessons to match against.
        Host.until(() -> MainActivity.ocrLessons != null && MainActivity.ocrLessons.size() == 16);
        main.findViewById(R.id.fab).performClick();
        Activity ocr = Host.follow(main);
        assertTrue(ocr instanceof OcrCaptureActivity);
        return ocr;
    }

    /** Runs the screen until the list shows the given number of rows. */
    private static void shows(RecyclerView list, int rows) {
        // Moves the clock 20 ms per round, so that delayed posts and frames run, until the child
        // count equals rows; it fails after 30 seconds of real time.
        Host.until(Duration.ofMillis(20), () -> list.getChildCount() == rows);
    }

    private static int colour(View row) {
        // A row whose title background is not a ColorDrawable would throw ClassCastException here.
        return ((ColorDrawable) row.findViewById(R.id.ocr_lesson_title).getBackground()).getColor();
    }

    // Builds one pointer per x value, with ids 0, 1 and so on and every y at 300, so the distance
    // between two fingers is just the difference of their x values.
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        // The pointer count is xs.length, and for the pointer up and down actions the caller puts
        // the pointer index into the action's upper bits.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void roundButtonListsTheLessonsTheCameraSeesAndOpensThem() {
        Context app = RuntimeEnvironment.getApplication();
        // Camera id 0 faces front, so the back camera the screen uses is id 1, which lists its
        // supported values.
        deviceCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        deviceCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "focus-mode", "auto", "flash-mode", "off", "focus-mode-values", "auto,continuous-video",
                "flash-mode-values", "off,torch", "zoom-supported", "true", "max-zoom", "3", "zoom-ratios", "100,150,200,300", "zoom", "0");
        Activity ocr = openFromHome();
        // Opening the screen alone opens no camera; that happens only once the surface exists.
        assertNull(DeviceCamera.opened);

        createSurface(ocr);
        // The back camera runs its preview, with the builder's settings as far as it has them.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
        Camera.Parameters parameters = DeviceCamera.opened.getParameters();
        // The preview-fps-range values are in thousandths of a frame per second, so 15000,15000 is
        // a fixed 15 fps. Focus moves from "auto" to continuous-video, which the camera lists, and
        // flash stays off.
        assertEquals("640x480 continuous-video off 15000,15000", parameters.getPreviewSize().width + "x"
                + parameters.getPreviewSize().height + " " + parameters.getFocusMode() + " " + parameters.getFlashMode()
                + " " + parameters.get("preview-fps-range"));
        // The back camera is mounted at 90 and the display is not turned, so the display
        // orientation is 90.
        assertEquals(90, shadowOf(DeviceCamera.opened).getDisplayOrientation());

        RecyclerView list = ocr.findViewById(R.id.recyclerView);
        TextView empty = ocr.findViewById(R.id.empty_view);
        // Nothing the app knows in the picture: after a moment the empty view says so.
        frame("Chapter 2", "nothing to find here");
        // Lets 2 seconds of clock pass so that the delayed empty-state update runs.
        Host.pass(Duration.ofSeconds(2));
        // Host.texts skips views that are not visible, so only the empty view's text is read and
        // no rows are.
        assertEquals(List.of(ocr.getString(R.string.ocr_empty_text)), Host.texts((View) list.getParent()));

        // Turkish titles, one in capitals; an Arabic title and a third hint are not matched.
        frame("UNIT 5: ÜÇGENLER", "Sayılar ve üslü", "الكسور");
        // By the next frame the one before has been matched, on the camera's worker thread; the
        // list changes only once the main thread runs.
        frame();
        // The recogniser ran on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), Recogniser.thread);
        // No rows yet: the main looper has not run since the frame, because waitFor never idles
        // it.
        assertEquals(0, list.getChildCount());
        // shows runs the looper; the two rows come from the first two texts, matched on their
        // Turkish words.
        shows(list, 2);
        assertEquals(List.of("Triangles", "Numbers"), Host.texts((View) list.getParent()));
        // The empty view is hidden once there are rows.
        assertEquals(View.GONE, empty.getVisibility());

        // An English title, whose hint every recap lesson shares; Triangles' hint again is not listed twice.
        frame("üçgen", "Problems REVIEW");
        // The two existing rows plus the four recap lessons make 6. The repeated Triangles hint
        // adds nothing, and the earlier rows keep their places at the top.
        shows(list, 6);
        assertEquals(List.of("Triangles", "Numbers", "Mathematics review", "Geometry review", "IQ review", "Problems review"),
                Host.texts(list));
        // Each row's colour follows the subject of its lesson, with geometry for Triangles and
        // mathematics for Numbers.
        assertEquals(app.getColor(R.color.geometry_color), colour(list.getChildAt(0)));
        assertEquals(app.getColor(R.color.Mathematics_color), colour(list.getChildAt(1)));
        assertEquals(app.getColor(R.color.iq_color), colour(list.getChildAt(4)));
        assertEquals(app.getColor(R.color.problems_color), colour(list.getChildAt(5)));

        // getNextStartedActivity consumes the intent, so each check reads only the start caused by
        // the tap just before it.
        list.getChildAt(0).performClick();
        Intent lesson = shadowOf(ocr).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), lesson.getComponent().getClassName());
        // Joined into one string so a failure shows all three extras; 0 is what appears if an
        // extra is missing.
        assertEquals("Triangles 202 2", lesson.getStringExtra("title") + " " + lesson.getIntExtra("lessonId", 0) + " " + lesson.getIntExtra("bookID", 0));
        list.getChildAt(3).performClick();
        Intent recap = shadowOf(ocr).getNextStartedActivity();
        assertEquals(RecapLessonActivity.class.getName(), recap.getComponent().getClassName());
        assertEquals("Geometry review 204 2", recap.getStringExtra("title") + " " + recap.getIntExtra("lessonId", 0) + " " + recap.getIntExtra("bookID", 0));

        // Pinch from 500 px to 1000 px apart: the zoom step nearest twice the current one (ratio 200).
        ocr.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200));
        // The second finger goes down at x 600 with pointer index 1 in the action bits.
        ocr.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 600));
        ocr.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 650));
        // The first move puts the fingers 500 px apart (150 to 650) and this one 1000 px (50 to
        // 1050), a scale of 2.
        ocr.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 1050));
        ocr.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 1050));
        ocr.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50));
        // Zoom 0 is ratio 100, and 100 × 2 = 200 sits at index 2 of 100,150,200,300.
        assertEquals(2, DeviceCamera.opened.getParameters().getZoom());

        ocr.findViewById(R.id.close_icon).performClick();
        // The close icon finishes the screen.
        assertTrue(ocr.isFinishing());
    }

    @Test
    @Config(qualifiers = "tr-w411dp-h1000dp-xhdpi")
    public void inTurkishTheListAndTheTappedLessonUseTurkishTitles() {
        // Describes a single back camera with no extra parameters.
        deviceCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Activity ocr = openFromHome();
        createSurface(ocr);
        // All capitals with Turkish letters, which must still match a lesson.
        frame("YAŞ PROBLEMLERİ");
        RecyclerView list = ocr.findViewById(R.id.recyclerView);
        Host.pass(Duration.ofMillis(100));
        shows(list, 1);
        // The row shows the lesson's Turkish title, not the text that was read.
        assertEquals(List.of("Yaş Problemleri"), Host.texts(list));
        list.getChildAt(0).performClick();
        // The started lesson gets the same Turkish title as its title extra.
        assertEquals("Yaş Problemleri", shadowOf(ocr).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void deniedCameraPermissionExplainsAndClosesTheScreen() {
        // Launched without granting CAMERA, so the screen asks for it as it starts.
        Activity ocr = Host.launch(new Intent(RuntimeEnvironment.getApplication(), OcrCaptureActivity.class));
        assertEquals(List.of(Manifest.permission.CAMERA), Arrays.asList(shadowOf(ocr).getLastRequestedPermission().requestedPermissions));

        // The host's permission dialog answers: denied.
        ((OcrCaptureActivity) ocr).onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Denial shows an alert, and the screen stays open until its positive button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera Permission is needed", shadowOf(dialog).getTitle().toString());
        assertFalse(ocr.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper; finishing happens there.
        Host.pass(Duration.ZERO);
        assertTrue(ocr.isFinishing());
        // No camera was opened at any point.
        assertNull(DeviceCamera.opened);
    }

    /** A detector standing in for the recogniser: counts frames and remembers the last one. */
    private static class Frames extends Detector<String> {
        /**
         * Shared with the camera's worker thread, hence the thread-safe list and the volatile
         * fields.
         */
        final List<Frame> frames = new CopyOnWriteArrayList<>();
        volatile Thread thread;
        volatile boolean released;

        @Override
        public SparseArray<String> detect(Frame frame) {
            thread = Thread.currentThread();
            frames.add(frame);
            // An empty answer, so the processor never gets any detections.
            return new SparseArray<>();
        }

        @Override
        public void release() {
            // Lets the test see that releasing the source also releases its detector.
            released = true;
        }
    }

    @Test
    public void cameraSourceAppliesWhatTheCameraSupportsAndFeedsTheDetector() throws IOException {
        // The only camera faces front. It lists flash off and torch but no focus modes, so a
        // requested focus mode cannot be applied.
        deviceCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "focus-mode", "auto", "flash-mode", "off",
                "flash-mode-values", "off,torch");
        Context app = RuntimeEnvironment.getApplication();
        Frames detector = new Frames();
        // The processor ignores whatever it is given; the test only counts frames.
        detector.setProcessor(new Detector.Processor<String>() {
            public void receiveDetections(Detector.Detections<String> detections) {
            }

            public void release() {
            }
        });
        // The holder of a view that is not attached to a window; start uses it only as the preview
        // display.
        SurfaceHolder holder = new SurfaceView(app).getHolder();

        // No back camera on this device.
        CameraSource back = new CameraSource.CameraSourceBuilder(app, detector).build();
        // With no back camera to open, start throws IOException and no camera is opened.
        assertThrows(IOException.class, () -> back.start(holder));
        assertNull(DeviceCamera.opened);

        CameraSource.CameraSourceBuilder builder = new CameraSource.CameraSourceBuilder(app, detector);
        // 1 is the value of CameraInfo.CAMERA_FACING_FRONT, so this selects the front camera.
        builder.setFacing(1);
        // 300x200 is requested; the asserted 320x240 is the size chosen from the camera's offers.
        builder.setRequestedPreviewSize(300, 200);
        // A request for 30 fps gives the range 10000,30000, that is 10 to 30 fps.
        builder.setRequestedFps(30.0f);
        builder.setFlashMode("torch");
        // The camera does not list continuous-video, so focus stays on auto; it does list torch,
        // so the flash becomes torch.
        builder.setFocusMode("continuous-video");
        CameraSource front = builder.build();
        front.start(holder);
        Camera camera = DeviceCamera.opened;
        Camera.Parameters parameters = camera.getParameters();
        assertEquals("320x240 auto torch 10000,30000", parameters.getPreviewSize().width + "x"
                + parameters.getPreviewSize().height + " " + parameters.getFocusMode() + " " + parameters.getFlashMode()
                + " " + parameters.get("preview-fps-range"));
        // The front camera's image is mirrored: shown turned by 90, read as turned by 270.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // The holder passed to start is the camera's preview display.
        assertSame(holder, shadowOf(camera).getPreviewDisplay());

        // 320*240*3/2 = 115200 bytes, one frame at the chosen size.
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        waitFor(() -> detector.frames.size() == 1);
        Frame.Metadata frame = detector.frames.get(0).getMetadata();
        // The frame's metadata carries the chosen size and ROTATION_270, the front camera's
        // mounting angle.
        assertEquals("320x240 " + Frame.ROTATION_270, frame.getWidth() + "x" + frame.getHeight() + " " + frame.getRotation());
        assertNotSame(Looper.getMainLooper().getThread(), detector.thread);

        front.zoom(2f);
        // This camera lists no zoom support, so zoom(2f) leaves the zoom at 0.
        assertEquals(0, camera.getParameters().getZoom());

        front.stop();
        assertTrue(shadowOf(camera).isReleased());
        // By the time stop returns, the worker thread that ran detect has ended.
        assertFalse(detector.thread.isAlive());
        front.start(holder);
        // After stop, the same source can start again, with a new camera instance.
        assertNotSame(camera, DeviceCamera.opened);
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
        // release releases the camera and passes release on to the detector.
        front.release();
        assertTrue(shadowOf(DeviceCamera.opened).isReleased());
        assertTrue(detector.released);
    }
}

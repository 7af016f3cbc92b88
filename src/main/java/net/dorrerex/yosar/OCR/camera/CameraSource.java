package net.dorrerex.yosar.OCR.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the device camera (android.hardware.Camera) with the settings from its builder and hands
 * each preview frame to the detector on a worker thread. A frame that arrives while the detector
 * is still busy replaces the waiting one, so the detector always gets the newest frame.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final Context context;
    private final Detector<?> detector;

    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String flashMode;
    private String focusMode;

    private final Object cameraLock = new Object();
    private Camera camera;
    private Size previewSize;
    // Frame.ROTATION_0 to ROTATION_270 (0 to 3): how far the camera image is turned from upright.
    private int rotation;

    private final Object frameLock = new Object();
    private Thread processingThread;
    private boolean active;
    private byte[] pendingData;
    private int frameId;

    public static class CameraSourceBuilder {

        private final CameraSource cameraSource;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        /**
         * @param facing Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1)
         */
        public CameraSourceBuilder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * @param flashMode a Camera.Parameters flash mode such as "torch", or null to leave it
         */
        public CameraSourceBuilder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        /**
         * @param focusMode a Camera.Parameters focus mode such as "continuous-video", or null to
         *                  leave it
         */
        public CameraSourceBuilder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Opens the camera, shows its preview on the holder's surface and starts feeding the detector.
     * Does nothing if the camera already runs.
     */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return;
            }
            camera = createCamera();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    synchronized (frameLock) {
                        pendingData = data;
                        frameLock.notifyAll();
                    }
                }
            });
            camera.startPreview();

            synchronized (frameLock) {
                active = true;
            }
            processingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    processFrames();
                }
            });
            processingThread.start();
        }
    }

    /**
     * Stops the preview and the worker thread and frees the camera. start may be called again.
     */
    public void stop() {
        synchronized (cameraLock) {
            synchronized (frameLock) {
                active = false;
                pendingData = null;
                frameLock.notifyAll();
            }
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector. The source cannot be started again.
     */
    public void release() {
        stop();
        detector.release();
    }

    /**
     * Multiplies the current zoom by scale (a pinch factor), as far as the camera allows.
     */
    public void zoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            // getZoomRatios() gives each zoom step's ratio times 100; pick the step nearest the
            // wanted ratio.
            List<Integer> ratios = parameters.getZoomRatios();
            float target = ratios.get(parameters.getZoom()) * scale;
            int best = 0;
            for (int i = 1; i < ratios.size(); i++) {
                if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(best) - target)) {
                    best = i;
                }
            }
            parameters.setZoom(best);
            camera.setParameters(parameters);
        }
    }

    /**
     * @return the preview size the camera runs at, or null before start
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size size = nearestPreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        int[] fpsRange = nearestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        Camera.Size actual = camera.getParameters().getPreviewSize();
        previewSize = new Size(actual.width, actual.height);

        // Turn the shown preview upright for the screen, and tell the detector how the frames lie.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        return camera;
    }

    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] nearestFpsRange(List<int[]> ranges) {
        // Ranges are in frames per second times 1000.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges == null) {
            return null;
        }
        for (int[] range : ranges) {
            int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Worker loop: waits for a frame, hands it to the detector, until stop.
     */
    private void processFrames() {
        while (true) {
            byte[] data;
            synchronized (frameLock) {
                while (active && pendingData == null) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!active) {
                    return;
                }
                data = pendingData;
                pendingData = null;
            }
            Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                    .setId(frameId++)
                    .setTimestampMillis(System.currentTimeMillis())
                    .setRotation(rotation)
                    .build();
            detector.receiveFrame(frame);
        }
    }
}

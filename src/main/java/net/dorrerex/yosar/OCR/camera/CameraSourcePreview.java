/*
 * Lays out a single SurfaceView child to fill this view, and starts the CameraSource only once
 * both a start request and a live surface exist. start records the source and overlay and sets
 * startRequested, surfaceCreated sets surfaceAvailable, and whichever comes second makes
 * startIfReady open the camera. The overlay then receives the preview size, matched to the
 * screen's orientation, together with the camera facing.
 */
package net.dorrerex.yosar.OCR.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a SurfaceView that fills this view. The camera starts once
 * start has been called and the surface exists, in whichever order they come.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    /**
     * Cleared after a successful start, so a later surfaceCreated (after the surface is recreated)
     * does not restart the camera without a new start call.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // Read after start returns, once createCamera has set it; if start throws, the overlay
            // is left unchanged and startRequested stays true.
            Size size = cameraSource.getPreviewSize();
            // The camera's size is landscape; in portrait the shown image is turned, so swap it.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // For example, a 1024x768 preview is passed to the overlay as 768 wide and 1024
                // high in portrait.
                overlay.setPreviewSize(size.getHeight(), size.getWidth(), cameraSource.getCameraFacing());
            } else {
                overlay.setPreviewSize(size.getWidth(), size.getHeight(), cameraSource.getCameraFacing());
            }
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child, here only the SurfaceView, gets this view's full width and height in its
            // own coordinates.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera keeps running here; only stop or release stop it.
            surfaceAvailable = false;
        }
    }
}

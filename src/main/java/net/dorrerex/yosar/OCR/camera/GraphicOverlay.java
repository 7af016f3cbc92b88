/*
 * A view drawn over the camera preview that holds a set of Graphic objects and paints each of them
 * in onDraw. Updates can come from non-UI threads, so the set and the preview size are guarded by
 * one lock, and postInvalidate asks for a redraw from any thread.
 */
package net.dorrerex.yosar.OCR.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    private final Object lock = new Object();
    /**
     * A HashSet gives no drawing order and ignores duplicate graphics.
     */
    private Set<T> graphics = new HashSet<>();

    private int previewWidth;
    private int previewHeight;

    public static abstract class Graphic {
        public abstract void draw(Canvas canvas);
    }


    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void clearGraphics() {
        synchronized (this.lock) {
            this.graphics.clear();
        }
        postInvalidate();
    }


    /**
     * Stores the size under the lock and asks for a redraw.
     */
    public void setPreviewSize(int width, int height, int facing) {
        synchronized (this.lock) {
            this.previewWidth = width;
            this.previewHeight = height;
        }
        postInvalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this.lock) {
            if (this.previewHeight != 0 && this.previewWidth != 0) {
                float widthRatio = canvas.getWidth() / this.previewWidth;
                float heightRatio = canvas.getHeight() / this.previewHeight;
            }
            // Drawing happens under the lock, so clearGraphics cannot change the set during
            // iteration.
            Iterator<T> iterator = graphics.iterator();
            while (iterator.hasNext())
                iterator.next().draw(canvas);
        }
    }

}

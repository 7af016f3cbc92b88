/*
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView), which no registry reachable here
 * serves. The app only inflates it from layouts and uses it as an ImageView, so this is a plain
 * ImageView with the constructors inflation needs; it does not zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

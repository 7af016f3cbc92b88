/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry reachable
 * here serves. Written from the calls of QuizResultsActivity, PaymentHistoryActivity and
 * MyMarkerView, with only the members they call plus what the plain drawing needs.
 */
package com.github.mikephil.charting.animation;

/** The app names an easing; the stand-in charts draw at once, so it changes nothing. */
public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}

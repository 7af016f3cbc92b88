/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry reachable
 * here serves. Written from the calls of QuizResultsActivity, PaymentHistoryActivity and
 * MyMarkerView, with only the members they call plus what the plain drawing needs.
 */
package com.github.mikephil.charting.data;

/** The app only tests for this type; its value is the high. */
public class CandleEntry extends Entry {

    public CandleEntry(float x, float high, Object data) {
        super(x, high, data);
    }

    public float getHigh() {
        return getY();
    }
}

/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry reachable
 * here serves. Written from the calls of QuizResultsActivity, PaymentHistoryActivity and
 * MyMarkerView, with only the members they call plus what the plain drawing needs.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Draws one slice per entry, sized by its value, in the data set colours, starting at the
 * rotation angle; then the hole, each slice value (through the data formatter) over its label,
 * and the centre text line by line. Sizes are in dp, radii in percent of the pie radius. Values
 * are written as given, and the pie does not turn or raise slices on touch.
 */
public class PieChart extends Chart<PieData> {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private boolean drawHole = true;
    private CharSequence centerText;
    private Typeface centerTextTypeface;
    private float centerTextSize = 12f;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    private Typeface entryLabelTypeface;
    private float entryLabelTextSize = 13f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The argument is ignored. In MPAndroidChart it turns each value into its percentage of the
     * total, but here the value formatter always gets the raw value.
     */
    public void setUsePercentValues(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
    }

    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    /** No slice is ever raised here, so there is no highlight to set or clear. */
    public void highlightValues(Highlight[] highs) {
        invalidate();
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelTypeface = typeface;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    private void drawCircle(Canvas canvas, float cx, float cy, float radius, int color, int alpha) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No legend is drawn for the pie, although MPAndroidChart draws one by default.
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - dp(8);
        if (radius <= 0)
            return;
        PieData data = getData();
        if (data != null) {
            PieDataSet set = data.getDataSet();
            List<PieEntry> values = set.getValues();
            float total = 0f;
            for (PieEntry e : values)
                total += e.getValue();
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            float angle = rotationAngle;
            for (int i = 0; i < values.size(); i++) {
                float sweep = total > 0 ? values.get(i).getValue() / total * 360f : 0f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle, sweep, true, paint);
                // Slice space is imitated by stroking each slice outline in the hole colour.
                // MPAndroidChart instead cuts real gaps between the slices.
                if (set.getSliceSpace() > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(set.getSliceSpace()));
                    paint.setColor(holeColor);
                    canvas.drawArc(oval, angle, sweep, true, paint);
                }
                angle += sweep;
            }
            if (drawHole) {
                drawCircle(canvas, cx, cy, radius * transparentCircleRadius / 100f, holeColor, 100);
                drawCircle(canvas, cx, cy, radius * holeRadius / 100f, holeColor, Color.alpha(holeColor));
            }
            // Values and labels sit halfway between the hole and the rim of their slice.
            float textRadius = (radius + (drawHole ? radius * holeRadius / 100f : 0f)) / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            angle = rotationAngle;
            for (int i = 0; i < values.size(); i++) {
                PieEntry e = values.get(i);
                float sweep = total > 0 ? e.getValue() / total * 360f : 0f;
                if (sweep > 0) {
                    double middle = Math.toRadians(angle + sweep / 2f);
                    float x = cx + (float) (textRadius * Math.cos(middle));
                    float y = cy + (float) (textRadius * Math.sin(middle));
                    String value = data.getValueFormatter() != null
                            ? data.getValueFormatter().getFormattedValue(e.getValue(), e, 0, viewPortHandler)
                            : Utils.formatNumber(e.getValue(), 1, false);
                    paint.setColor(data.getValueTextColor());
                    paint.setTextSize(dp(data.getValueTextSize()));
                    paint.setTypeface(data.getValueTypeface());
                    canvas.drawText(value, x, y, paint);
                    if (e.getLabel() != null) {
                        paint.setColor(Color.WHITE);
                        paint.setTextSize(dp(entryLabelTextSize));
                        paint.setTypeface(entryLabelTypeface);
                        canvas.drawText(e.getLabel(), x, y + paint.getTextSize(), paint);
                    }
                }
                angle += sweep;
            }
        }
        if (centerText != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(centerTextSize));
            paint.setTypeface(centerTextTypeface);
            paint.setTextAlign(Paint.Align.CENTER);
            String[] lines = centerText.toString().split("\n");
            float lineHeight = paint.getTextSize() * 1.2f;
            float y = cy - lineHeight * (lines.length - 1) / 2f + paint.getTextSize() / 3f;
            for (String line : lines) {
                canvas.drawText(line, cx, y, paint);
                y += lineHeight;
            }
        }
    }
}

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
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Draws the entries of each data set scaled to the view and joined, with the left axis values,
 * the x values, the limit lines and the legend. A tap selects the entry nearest in x: the marker
 * is refreshed and drawn at it, and the listener gets onValueSelected. Only the left axis is
 * drawn; the chart does not scroll or zoom.
 */
public class LineChart extends Chart<LineData> implements LineDataProvider {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();
    private float minX, maxX, minY, maxY;
    private Entry selected;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * The right axis is kept only so its settings can be made. MPAndroidChart draws a right axis
     * by default, but this stub never draws one.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * The argument is ignored. In MPAndroidChart a true value paints a background colour behind
     * the grid, which this stub never paints.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * This setter and the two below ignore their argument. In MPAndroidChart they switch dragging,
     * scaling and pinch zoom on or off.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /** The whole chart is always in view, so there is nothing to centre. */
    public void centerViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
    }

    /** The entries changed: the selection is dropped and the chart drawn again. */
    public void notifyDataSetChanged() {
        selected = null;
        invalidate();
    }

    private List<Entry> entries(int dataSetIndex) {
        return ((LineDataSet) getData().getDataSetByIndex(dataSetIndex)).getValues();
    }

    /** Fits the drawing area to the view, and the ranges to the entries and the set axis limits. */
    private void computeBounds() {
        float text = dp(10);
        area.set(text * 3, dp(16), getWidth() - dp(16), getHeight() - text * 4);
        // The y range here fits the data exactly. MPAndroidChart by default adds spare space above
        // and below the data on the y axis.
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        for (int i = 0; i < getData().getDataSetCount(); i++) {
            for (Entry e : entries(i)) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (axisLeft.getCustomAxisMinimum() != null)
            minY = axisLeft.getCustomAxisMinimum();
        if (axisLeft.getCustomAxisMaximum() != null)
            maxY = axisLeft.getCustomAxisMaximum();
        if (minX >= maxX) {
            minX = minX > maxX ? 0 : minX - 1;
            maxX = minX + 2;
        }
        if (minY >= maxY) {
            minY = minY > maxY ? 0 : minY - 1;
            maxY = minY + 2;
        }
    }

    private float px(float x) {
        return area.left + (x - minX) / (maxX - minX) * area.width();
    }

    private float py(float y) {
        return area.bottom - (y - minY) / (maxY - minY) * area.height();
    }

    private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2, int color,
                          float widthDp, PathEffect effect) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(dp(widthDp));
        paint.setPathEffect(effect);
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
    }

    private void drawText(Canvas canvas, String text, float x, float y, int color, float sizeDp,
                          Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(dp(sizeDp));
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
    }

    private void drawLimitLines(Canvas canvas) {
        for (LimitLine limit : axisLeft.getLimitLines()) {
            float y = py(limit.getLimit());
            drawLine(canvas, area.left, y, area.right, y, Color.RED, limit.getLineWidth(), limit.getDashPathEffect());
            float labelY = limit.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                    ? y - dp(4) : y + dp(4 + limit.getTextSize());
            drawText(canvas, limit.getLabel(), area.left + dp(4), labelY, Color.RED, limit.getTextSize(), Paint.Align.LEFT);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> values = set.getValues();
        if (values.isEmpty())
            return;
        Path line = new Path();
        for (int i = 0; i < values.size(); i++) {
            if (i == 0)
                line.moveTo(px(values.get(i).getX()), py(values.get(i).getY()));
            else
                line.lineTo(px(values.get(i).getX()), py(values.get(i).getY()));
        }
        if (set.isDrawFilledEnabled()) {
            float fillY = py(set.getFillFormatter() != null
                    ? set.getFillFormatter().getFillLinePosition(set, this) : minY);
            Path fill = new Path(line);
            fill.lineTo(px(values.get(values.size() - 1).getX()), fillY);
            fill.lineTo(px(values.get(0).getX()), fillY);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setPathEffect(set.getDashPathEffect());
        canvas.drawPath(line, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        for (Entry e : values) {
            float x = px(e.getX());
            float y = py(e.getY());
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
            if (set.isDrawCircleHoleEnabled()) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, dp(set.getCircleRadius()) / 2f, paint);
            }
            drawText(canvas, Utils.formatNumber(e.getY(), 0, false), x,
                    y - dp(set.getCircleRadius() + 3), set.getColor(), set.getValueTextSize(), Paint.Align.CENTER);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getData() == null)
            return;
        computeBounds();
        if (axisLeft.isEnabled()) {
            for (int i = 0; i <= 4; i++) {
                float value = minY + (maxY - minY) * i / 4f;
                float y = py(value);
                drawLine(canvas, area.left, y, area.right, y, Color.LTGRAY, 1f, axisLeft.getGridDashPathEffect());
                drawText(canvas, Utils.formatNumber(value, 0, false), area.left - dp(4), y + dp(3),
                        Color.DKGRAY, 10f, Paint.Align.RIGHT);
            }
        }
        if (xAxis.isEnabled() && getData().getDataSetCount() > 0) {
            // At most about ten x values are written, so many entries do not overlap.
            List<Entry> values = entries(0);
            int step = Math.max(1, (values.size() + 9) / 10);
            for (int i = 0; i < values.size(); i += step) {
                float x = px(values.get(i).getX());
                drawLine(canvas, x, area.top, x, area.bottom, Color.LTGRAY, 1f, xAxis.getGridDashPathEffect());
                drawText(canvas, Utils.formatNumber(values.get(i).getX(), 0, false), x, area.bottom + dp(14),
                        Color.DKGRAY, 10f, Paint.Align.CENTER);
            }
        }
        if (axisLeft.isDrawLimitLinesBehindDataEnabled())
            drawLimitLines(canvas);
        for (int i = 0; i < getData().getDataSetCount(); i++)
            drawDataSet(canvas, (LineDataSet) getData().getDataSetByIndex(i));
        if (!axisLeft.isDrawLimitLinesBehindDataEnabled())
            drawLimitLines(canvas);
        if (getLegend().isEnabled()) {
            float x = area.left;
            float y = getHeight() - dp(8);
            for (int i = 0; i < getData().getDataSetCount(); i++) {
                LineDataSet set = (LineDataSet) getData().getDataSetByIndex(i);
                drawLine(canvas, x, y - dp(4), x + dp(16), y - dp(4), set.getColor(), 1.5f, null);
                drawText(canvas, set.getLabel(), x + dp(20), y, Color.BLACK, 11f, Paint.Align.LEFT);
                x += dp(28) + paint.measureText(set.getLabel());
            }
        }
        if (selected != null && getMarker() != null)
            getMarker().draw(canvas, px(selected.getX()), py(selected.getY()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled() || getData() == null)
            return false;
        // Unlike MPAndroidChart, a tap here never clears the selection or calls onNothingSelected.
        // A second tap on the same entry selects it again rather than deselecting it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            computeBounds();
            Entry nearest = null;
            int nearestSet = 0;
            float nearestDistance = Float.MAX_VALUE;
            for (int i = 0; i < getData().getDataSetCount(); i++) {
                for (Entry e : entries(i)) {
                    float distance = Math.abs(px(e.getX()) - event.getX());
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = e;
                        nearestSet = i;
                    }
                }
            }
            if (nearest != null) {
                Highlight highlight = new Highlight(nearestSet);
                selected = nearest;
                if (getMarker() != null)
                    getMarker().refreshContent(nearest, highlight);
                if (selectionListener != null)
                    selectionListener.onValueSelected(nearest, highlight);
                invalidate();
            }
        }
        return true;
    }
}

/*
 * Chart marker that shows the highlighted entry's value and its attached data object's text in two
 * TextViews from the given layout, placed by getOffset relative to the touched point.
 */
package net.dorrerex.yosar.Modules;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import net.dorrerex.yosar.R;

public class MyMarkerView extends MarkerView {

    private final TextView tvContent;
    private final TextView tvDate;

    public MyMarkerView (Context context, int layoutResource) {
        super(context, layoutResource);
        // find your layout components
        tvContent = findViewById(R.id.tvContent);
        tvDate = findViewById(R.id.tvDate);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts left by half the width and up by the full height, so a 100 by 40 marker gets
        // offset (-50, -40) and sits centered above the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Candle entries show their high, other entries their y, with zero decimals and digit
        // separators; getData must be non-null or toString throws.
        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            tvContent.setText(Utils.formatNumber(ce.getHigh(), 0, true));
            tvDate.setText(ce.getData().toString());
        } else {
            tvContent.setText(Utils.formatNumber(e.getY(), 0, true));
            tvDate.setText(e.getData().toString());
        }

        super.refreshContent(e, highlight);
    }

}

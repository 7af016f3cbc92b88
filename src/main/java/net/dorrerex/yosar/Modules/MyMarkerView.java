package net.dorrerex.yosar.Modules;

import android.content.Context;
import android.widget.TextView;

import c.c.a.a.c.h_2;
import c.c.a.a.d.g_2;
import c.c.a.a.d.j;
import c.c.a.a.f.c_2;
import c.c.a.a.l.e_2;
import c.c.a.a.l.i;

import net.dorrerex.yosar.R;

public class MyMarkerView extends h_2 {

    private final TextView tvContent;
    private final TextView tvDate;

    public MyMarkerView (Context context, int layoutResource) {
        // layoutResource must contain tvContent and tvDate. Otherwise findViewById returns null
        // and the first setText in refreshContent throws.
        super(context, layoutResource);
        // find your layout components
        tvContent = (TextView) findViewById(R.id.tvContent);
        tvDate = (TextView) findViewById(R.id.tvDate);
    }

    @Override
    public e_2 getOffset() {
        // Negative half the width and negative full height. For example, a 100 by 40 view gives
        // (-50, -40).
        return new e_2(-(getWidth() / 2), -getHeight());
    }

    @Override
    public void refreshContent(j e, c_2 highlight) {
        // Both branches format with 0 and true. Only the source of the value differs.
        if (e instanceof g_2) {
            g_2 ce = (g_2) e;
            tvContent.setText(i.h(ce.i(), 0, true));
            tvDate.setText(ce.a().toString());
        } else {
            tvContent.setText(i.h(e.c(), 0, true));
            tvDate.setText(e.a().toString());
        }

        // Runs after both texts are set.
        super.refreshContent(e, highlight);
    }

}

/*
 * Draws a single horizontal line, 3dp thick and blue, across the full width at the view's vertical
 * middle; it takes no data, so it changes only with the view's size.
 */
package com.brivanix.shadowsocks.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain wind line beside the wind speed.
 */
public class WindPath extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WindPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(60, 140, 200));
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
    }
}

/*
 * Plots temperatures as points joined by lines, with each value written above its point. Setting
 * either list redraws the view. onDraw plots hourly data as one orange line and daily data as a
 * red high line and a blue low line, drawing both when both are set. drawLine scales each line
 * into the view height, and each daily line is given the other line's values so that both share
 * one scale.
 */
package com.brivanix.shadowsocks.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivanix.shadowsocks.entity.WeatherDataBean;

import java.util.List;

/**
 * Draws the hourly temperatures, or the daily highs and lows, as lines with each point's value.
 */
public class TempGraphView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<WeatherDataBean.HourlyBean.DataBean> hourData;
    private List<WeatherDataBean.DailyBean.DataBean> dayData;

    public TempGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke 3dp and text 12sp, turned into pixels by density and scaledDensity.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setWeatherHourData(List<WeatherDataBean.HourlyBean.DataBean> data) {
        hourData = data;
        invalidate();
    }

    public void setWeatherDayData(List<WeatherDataBean.DailyBean.DataBean> data) {
        dayData = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hourData != null && !hourData.isEmpty()) {
            double[] temperatures = new double[hourData.size()];
            for (int i = 0; i < temperatures.length; i++) {
                temperatures[i] = hourData.get(i).getTemperature();
            }
            // Passing the same array twice scales the line to its own range.
            drawLine(canvas, temperatures, temperatures, Color.rgb(230, 120, 20));
        }
        if (dayData != null && !dayData.isEmpty()) {
            double[] highs = new double[dayData.size()];
            double[] lows = new double[dayData.size()];
            for (int i = 0; i < highs.length; i++) {
                highs[i] = dayData.get(i).getTemperatureMax();
                lows[i] = dayData.get(i).getTemperatureMin();
            }
            // Each daily line gets the other as its second array, so both use the range over all
            // highs and lows and stay comparable: a high of 20 sits above a low of 10.
            drawLine(canvas, highs, lows, Color.rgb(220, 50, 40));
            drawLine(canvas, lows, highs, Color.rgb(30, 100, 220));
        }
    }

    /**
     * Draws values on a scale that also fits the other line's values.
     */
    private void drawLine(Canvas canvas, double[] values, double[] other, int color) {
        // other must be at least as long as values; min and max cover both arrays.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            min = Math.min(min, Math.min(values[i], other[i]));
            max = Math.max(max, Math.max(values[i], other[i]));
        }
        float margin = paint.getTextSize() * 2;
        // Points sit in the middle of equal slots: a width of 700 with 7 points gives a step of
        // 100 and x at 50, 150, and so on.
        float step = (float) getWidth() / values.length;
        float prevX = 0, prevY = 0;
        paint.setColor(color);
        for (int i = 0; i < values.length; i++) {
            float x = step * (i + 0.5f);
            // The max maps to the top margin and the min to the bottom margin. The range is at
            // least 1, so a flat line does not divide by zero and sits at the top. Example: range
            // 10 to 20, height 300, margin 24: the value 15 lands at 24 + 5 / 10 * 252 = 150.
            float y = margin + (float) ((max - values[i]) / Math.max(max - min, 1) * (getHeight() - 2 * margin));
            if (i > 0) {
                canvas.drawLine(prevX, prevY, x, y, paint);
            }
            canvas.drawCircle(x, y, paint.getStrokeWidth() * 1.5f, paint);
            // The label is cut to an int and drawn half a text height above the point.
            canvas.drawText((int) values[i] + "°", x, y - paint.getTextSize() / 2, paint);
            prevX = x;
            prevY = y;
        }
    }
}

/*
 * Draws a battery icon scaled to the view. It has a body with rounded corners, a narrower terminal
 * on the right, a white fill with a black stroke, and a charge bar inside whose length follows
 * level as a percentage. setValue stores the level and requests a redraw. onDraw recomputes all
 * geometry from the current size, so the icon follows any resize. The bar is drawn only above zero
 * and uses the high colour only above 50.
 */
package com.solvodor.zrt.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PowerIconView extends View {

    private int outlineColor = Color.BLACK;
    private int fillColor = Color.WHITE;
    private int highColor = Color.GREEN;
    private int lowColor = 0xFFE04D4D;

    private float strokeWidth = 2;
    private float width;
    private float height;
    private float terminalWidth;
    private float cornerRadius;
    /**
     * Read as a percentage; 100 or more draws a full bar, and zero or below draws none.
     */
    private float level = 0;

    public PowerIconView(Context context) {
        super(context);
    }

    public PowerIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(float level) {
        this.level = level;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        width = getWidth();
        height = getHeight();
        // The terminal takes a seventh of the width and spans the middle half of the height, and
        // corners use a fifth of the height, so a 70x40 view gives a terminal of 10 and a radius
        // of 8.
        terminalWidth = width / 7;
        cornerRadius = height / 5;
        drawOutline(canvas);
        if (level > 0) {
            drawLevel(canvas);
        }
    }

    private void drawOutline(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        // The path runs clockwise from the top-left corner, around the terminal's rounded tips,
        // and back to the start; it is filled first so the black stroke lands on top.
        path.moveTo(0, cornerRadius);
        path.quadTo(0, 0, cornerRadius, 0);
        path.lineTo(width - terminalWidth - cornerRadius, 0);
        path.quadTo(width - terminalWidth, 0, width - terminalWidth, cornerRadius);
        path.lineTo(width - terminalWidth, height / 4);
        path.lineTo(width - cornerRadius / 2, height / 4);
        path.quadTo(width, height / 4, width, height / 4 + cornerRadius / 2);
        path.lineTo(width, height / 4 * 3 - cornerRadius / 2);
        path.quadTo(width, height / 4 * 3, width - cornerRadius / 2, height / 4 * 3);
        path.lineTo(width - terminalWidth, height / 4 * 3);
        path.lineTo(width - terminalWidth, height - cornerRadius);
        path.quadTo(width - terminalWidth, height, width - terminalWidth - cornerRadius, height);
        path.lineTo(cornerRadius, height);
        path.quadTo(0, height, 0, height - cornerRadius);
        path.lineTo(0, cornerRadius);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(outlineColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }


    private void drawLevel(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setColor(level <= 50 ? lowColor : highColor);
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        // The bar is inset by strokeWidth on every side so it stays inside the stroke, and its
        // corners use half the outline's radius.
        path.moveTo(strokeWidth, strokeWidth + cornerRadius / 2);
        path.quadTo(strokeWidth, strokeWidth, strokeWidth + cornerRadius / 2, strokeWidth);
        // Bar length as a share of the inner width, terminal included; in a 70-wide view at level
        // 50, w = 0.5 * 66 = 33.
        float w = level / 100 * (width - strokeWidth * 2);
        if (level >= 100) {
            path.lineTo(width - terminalWidth - strokeWidth - cornerRadius / 2, strokeWidth);
            path.quadTo(width - terminalWidth - strokeWidth, strokeWidth, width - terminalWidth - strokeWidth, strokeWidth + cornerRadius / 2);
            path.lineTo(width - terminalWidth - strokeWidth, height / 4 + strokeWidth);
            path.lineTo(width - strokeWidth, height / 4 + strokeWidth);
            path.lineTo(width - strokeWidth, height / 4 * 3 - strokeWidth);
            path.lineTo(width - terminalWidth - strokeWidth, height / 4 * 3 - strokeWidth);
            path.lineTo(width - terminalWidth - strokeWidth, height - strokeWidth - cornerRadius / 2);
            path.quadTo(width - terminalWidth - strokeWidth, height - strokeWidth, width - terminalWidth - strokeWidth - cornerRadius / 2, height - strokeWidth);
            path.lineTo(strokeWidth + cornerRadius / 2, height - strokeWidth);
            path.quadTo(strokeWidth, height - strokeWidth, strokeWidth, height - strokeWidth - cornerRadius / 2);
            path.lineTo(strokeWidth, strokeWidth + cornerRadius / 2);
            path.close();
        } else if (w < cornerRadius / 2) {
            path.lineTo(strokeWidth + cornerRadius / 2, height - strokeWidth);
            path.quadTo(strokeWidth, height - strokeWidth, strokeWidth, height - strokeWidth - cornerRadius / 2);
            path.lineTo(strokeWidth, strokeWidth + cornerRadius / 2);
        } else if (strokeWidth + cornerRadius / 2 + w > width - terminalWidth) {
            path.lineTo(width - terminalWidth - strokeWidth - cornerRadius / 2, strokeWidth);
            path.quadTo(width - terminalWidth - strokeWidth, strokeWidth, width - terminalWidth - strokeWidth, strokeWidth + cornerRadius / 2);

            path.lineTo(width - terminalWidth - strokeWidth, height / 4 + strokeWidth);
            path.lineTo(strokeWidth + w, height / 4 + strokeWidth);
            path.lineTo(w + strokeWidth, height / 4 * 3 - strokeWidth);
            path.lineTo(width - terminalWidth - strokeWidth, height / 4 * 3 - strokeWidth);

            path.lineTo(width - terminalWidth - strokeWidth, height - strokeWidth - cornerRadius / 2);
            path.quadTo(width - terminalWidth - strokeWidth, height - strokeWidth, width - terminalWidth - strokeWidth - cornerRadius / 2, height - strokeWidth);
            path.lineTo(strokeWidth + cornerRadius / 2, height - strokeWidth);
            path.quadTo(strokeWidth, height - strokeWidth, strokeWidth, height - strokeWidth - cornerRadius / 2);
            path.lineTo(strokeWidth, strokeWidth + cornerRadius / 2);
        } else {
            // Otherwise the bar is a rectangle up to x = strokeWidth + w with only its left
            // corners rounded; in a 70-wide view, level 50 ends it at 35.
            path.lineTo(strokeWidth + w, strokeWidth);
            path.lineTo(w + strokeWidth, height - strokeWidth);
            path.lineTo(strokeWidth + cornerRadius / 2, height - strokeWidth);
            path.quadTo(strokeWidth, height - strokeWidth, strokeWidth, height - strokeWidth - cornerRadius / 2);
            path.lineTo(strokeWidth, strokeWidth + cornerRadius / 2);
        }
        canvas.drawPath(path, paint);
    }
}

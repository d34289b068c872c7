/*
 * Draws a filled oval with a 1dp outline across the whole canvas. Both colours come from resource
 * ids and are resolved once in the constructor through the application's resources.
 */
package com.garmerel.boutir.widget.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.garmerel.boutir.app.App;
import com.garmerel.boutir.utils.ScreenSizeUtil;

public class CircleDrawable extends Drawable {

    Paint strokePaint = new Paint();
    Paint mainPaint = new Paint();

    public CircleDrawable(int strokeColorResource, int mainColorResource) {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(ScreenSizeUtil.Companion.getShared().dpToPx(1));
        strokePaint.setColor(App.me.getResources().getColor(strokeColorResource));
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);

        mainPaint.setColor(App.me.getResources().getColor(mainColorResource));
        mainPaint.setAntiAlias(true);
        mainPaint.setDither(true);
    }

    @Override
    public void draw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        canvas.drawARGB(0, 0, 0, 0);
        // The oval is inset from the canvas edges, so on a 100×100 canvas it spans (1,1) to
        // (98,98). The fill is drawn first so that the stroke lands on top of it.
        RectF rectF = new RectF(1, 1, w - 2, h - 2);
        canvas.drawOval(rectF, mainPaint);
        rectF = new RectF(1, 1, w - 2, h - 2);
        canvas.drawOval(rectF, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}

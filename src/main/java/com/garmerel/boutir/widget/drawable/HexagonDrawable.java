/*
 * Draws a pointed-top hexagon centred in the largest square that fits the canvas. It is filled
 * with one colour and outlined 1dp wide in another, and both colours are resolved once in the
 * constructor.
 */
package com.garmerel.boutir.widget.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.garmerel.boutir.app.App;
import com.garmerel.boutir.utils.ScreenSizeUtil;

public class HexagonDrawable extends Drawable {

    Paint strokePaint = new Paint();
    Paint mainPaint = new Paint();

    public HexagonDrawable(int strokeColorResource, int mainColorResource) {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(ScreenSizeUtil
            .Companion.getShared().dpToPx(1));
        strokePaint.setColor(App.me.getResources()
            .getColor(strokeColorResource));
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);

        mainPaint.setColor(App.me.getResources().getColor
                (mainColorResource));
        mainPaint.setAntiAlias(true);
        mainPaint.setDither(true);
    }

    @Override
    public void draw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int x = 0;
        int y = 0;
        int radius;
        // These offsets centre the square. A taller canvas shifts it down by half the extra
        // height. A wider canvas shifts it right and moves w to the square's right edge, so in
        // every case w - x equals the square's side.
        if (h > w) {
            x = 0;
            y = (h - w) / 2;
        } else if (w > h){
            x = (w - h) / 2;
            y = 0;
            w = h + x;
        }
        canvas.drawARGB(0, 0, 0, 0);
        Path path = new Path();
        // On a 200×100 canvas: x=50, w=150, radius=50, dx=25, dy=43 and centre x=100. That gives
        // vertices (100,0), (143,25), (143,75), (100,100), (57,75) and (57,25), so the height
        // dx+radius+dx fills the whole square.
        radius = (int)(0.5 * (w - x));
        int dx = (int)(Math.sin(DegreesToRadians(30)) * radius);
        int dy = (int)(Math.cos(DegreesToRadians(30)) * radius);
        int originWidth = (w+x)/2;
        path.moveTo(originWidth, y);
        path.lineTo(originWidth + dy, y + dx);
        path.lineTo(originWidth + dy, y + dx + radius);
        path.lineTo(originWidth, y + dx + radius + dx);
        path.lineTo(originWidth - dy, y + dx + radius);
        path.lineTo(originWidth - dy, y + dx);
        path.close();
        canvas.drawPath(path, mainPaint);
        canvas.drawPath(path, strokePaint);
    }

    private static double DegreesToRadians(double degrees) {
        return degrees * Math.PI / 180;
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

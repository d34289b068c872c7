/*
 * Crops a bitmap to a circle or a pointy-top hexagon placed in the largest centered square of the
 * image. Each method makes a new ARGB_8888 canvas the size of the input and draws a red mask shape
 * on it. It then draws the source with SRC_IN, so the source survives only where the mask set
 * alpha.
 */
package com.garmerel.boutir.widget;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class GraphicsUtil {

	public Bitmap getCircleBitmap(Bitmap bitmap, int pixels) {

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		
		int x = bitmap.getWidth();
		int y = bitmap.getHeight();
		final Rect rect;
		int border = 0;
		final RectF rectF;
		
		// Picks the centered square along the longer side. For example, 200x300 gives border 50
		// and rect (0,50,200,250).
		if(y > x){
			border = (y - x) / 2;
			rect = new Rect(0, border, x, border + x);
		}else if(x > y){
			border = (x - y) / 2;
			rect = new Rect(border, 0, border + y, y);
		}else{
			rect = new Rect(0, 0, x, y);
		}
		
		rectF = new RectF(rect);
		
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		// Starts fully transparent so that SRC_IN leaves everything outside the oval transparent.
		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(Color.RED);

		canvas.drawOval(rectF, paint);

		//此处属于添加border切割
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);

		// SRC_IN keeps the source only where the red oval already set alpha. Source and
		// destination rects match, so the image is neither scaled nor moved.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	public Bitmap getHexagonBitmapWithBorder(Bitmap bitmap, int pixels) {

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		
		int x = bitmap.getWidth();
		int y = bitmap.getHeight();
		final Rect rect;
		int border = 0;
		int border1 = 0;
		int border2 = 0;
		
		if(y > x){
			border = (y - x) / 2;
			border1 = 0;
			border2 = x;
			rect = new Rect(0, border, x, border + x);
		}else if(x > y){
			border1 = (x - y) / 2;
			border2 = border1 + y;
			rect = new Rect(border1, 0, border2, y);
		}else{
			border1 = 0;
			border2 = x;
			rect = new Rect(0, 0, x, y);
		}
		
		Path path = new Path();
		
		// dx is half the square side. distx = dx·sin30 ≈ dx/2 and disty = dx·cos30 ≈ 0.87·dx, so
		// the hexagon is about 2·dx tall and 1.73·dx wide. For a 200px square, dx is 100, distx
		// about 50 and disty about 86.
		int dx = (int)((border2 - border1 )*0.5);
		int distx = (int)(dx * Math.sin(DegreesToRadians(30)));
		int disty = (int)(dx * Math.cos(DegreesToRadians(30)));
		
		int offset = 10;
		// A band from 10px above to 12px below the hexagon's height, used as both source and
		// destination, so no scaling happens.
		final Rect drect = new Rect(border1, border - offset, border2, border + distx + dx + distx + 12);
		
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		// The opaque black fill gives SRC_IN full destination alpha everywhere, so the bitmap draw
		// is not confined to the hexagon. Pixels outside drect stay black.
		canvas.drawARGB(255, 0, 0, 0);
		
		paint.setColor(Color.RED);
		
		// Vertices go clockwise from the top point on the square's horizontal center: top, upper
		// right, lower right, bottom, lower left, upper left.
		path.moveTo((border2+border1)/2, border);
		path.lineTo((border2+border1)/2+disty, border+distx);
		path.lineTo((border2+border1)/2+disty, border+distx+dx);
		path.lineTo((border2+border1)/2, border+distx+dx+distx);
		path.lineTo((border2+border1)/2-disty, border+distx+dx);
		path.lineTo((border2+border1)/2-disty,border+distx);
		path.close();
		canvas.drawPath(path, paint);
		
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		
		canvas.drawBitmap(bitmap, drect, new Rect(border1, border - offset, border2, border + distx + dx + distx + 12), paint);
		
		return output;
	}
	
	public Bitmap getHexagonBitmap(Bitmap bitmap, int pixels) {

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		
		int x = bitmap.getWidth();
		int y = bitmap.getHeight();
		final Rect rect;
		int border = 0;
		int border1 = 0;
		int border2 = 0;
		
		if(y > x){
			border = (y - x) / 2;
			border1 = 0;
			border2 = x;
			rect = new Rect(0, border, x, border + x);
		}else if(x > y){
			border1 = (x - y) / 2;
			border2 = border1 + y;
			rect = new Rect(border1, 0, border2, y);
		}else{
			border1 = 0;
			border2 = x;
			rect = new Rect(0, 0, x, y);
		}
		
		final RectF rectF;
		
		rectF = new RectF(rect);
		
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		// A transparent start means only the hexagon drawn below gives SRC_IN any alpha.
		canvas.drawARGB(0, 0, 0, 0);
		
		paint.setColor(Color.RED);
		
		Path path = new Path();
		
		int dx = (int)((border2 - border1 )*0.5);
		int distx = (int)(dx * Math.sin(DegreesToRadians(30)));
		int disty = (int)(dx * Math.cos(DegreesToRadians(30)));

		// The same hexagon as in getHexagonBitmapWithBorder, but here it is the only opaque area
		// on the canvas.
		path.moveTo((border2+border1)/2, border);
		path.lineTo((border2+border1)/2+disty, border+distx);
		path.lineTo((border2+border1)/2+disty, border+distx+dx);
		path.lineTo((border2+border1)/2, border+distx+dx+distx);
		path.lineTo((border2+border1)/2-disty, border+distx+dx);
		path.lineTo((border2+border1)/2-disty,border+distx);
		path.close();
		canvas.drawPath(path, paint);
		
		//此处属于添加border切割
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		
		// Draws the square crop in place. Pixels outside the hexagon stay transparent.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		return output;
	}
	
	/**
	 * For example, 30 degrees becomes π/6, about 0.5236.
	 */
	public static double DegreesToRadians(double degrees) {  
        return degrees * Math.PI / 180;  
    }  

}

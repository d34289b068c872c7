/*
 * Starts an image load for an ImageView and shows the result on the main thread, either unchanged,
 * cut to a hexagon, or cut to a circle. Each public method wraps the view and id in a new Handler
 * bound to the main looper and passes both to ImageLoader.loadImgOtherThread at ORG size. When a
 * message arrives, the handler checks that the view's tag still matches the id, takes the
 * BitmapDrawable from msg.obj, sets it on the view, and fades the view to full alpha over 100 ms.
 */
package com.garmerel.boutir.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.garmerel.boutir.widget.GraphicsUtil;

public class ProjectImageLoader {
    /**
     * id is both the image to load and the value compared against the view's tag, so callers that
     * tag views must tag them with this same string.
     */
    public static void loadImg(final String id, final ImageView view) {
        NormalViewHandler handler = new NormalViewHandler(view, id);
        ImageLoader loader = ImageLoader.getLoader();
        loader.loadImgOtherThread(id, view,
                ImageLoader.ImgSizeType.ORG, handler);
    }

    private static class NormalViewHandler extends Handler {
        private ImageView view;
        private String url;

        public NormalViewHandler(ImageView view, String url) {
            // Binding to the main looper lets handleMessage touch the view no matter which thread
            // ImageLoader posts from.
            super(Looper.getMainLooper());
            this.view = view;
            this.url = url;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // A tag that is not a String throws ClassCastException here, which the catch
                // swallows, leaving the image unset.
                if (view.getTag() != null // 有指定才設條件認，無指定則不設定
                        && !((String) view.getTag()).equals(url))
                    return;

                // msg.obj must be a BitmapDrawable; any other type also ends in the silent catch.
                BitmapDrawable drawable = (BitmapDrawable) msg.obj;

                view.setImageBitmap(drawable.getBitmap());
                view.animate().alpha(1).setDuration(100).start();

                // Fires the view's long-click listeners once the bitmap is in place; only this
                // plain variant does so.
                view.performLongClick();
                // Because view is cleared, a second message to this handler fails on getTag and is
                // ignored, so each handler applies at most one image.
                view = null;
                msg.obj = null;
            } catch (Exception ex) {
            }
        }
    }

    public static void loadImgHexagon(final String id, final ImageView view) {
        HexagonViewHandler handler = new HexagonViewHandler(view, id);
        ImageLoader loader = ImageLoader.getLoader();
        loader.loadImgOtherThread(id, view,
                ImageLoader.ImgSizeType.ORG, handler);
    }

    private static class HexagonViewHandler extends Handler {
        private ImageView view;
        private String url;

        public HexagonViewHandler(ImageView view, String url) {
            super(Looper.getMainLooper());
            this.view = view;
            this.url = url;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (view.getTag() != null // 有指定才設條件認，無指定則不設定
                        && !((String) view.getTag()).equals(url))
                    return;

                BitmapDrawable drawable = (BitmapDrawable) msg.obj;

                // The bitmap goes through GraphicsUtil.getHexagonBitmap with 16 before display;
                // the circle variant below differs only in calling getCircleBitmap.
                Bitmap bitmap = new GraphicsUtil().getHexagonBitmap(drawable.getBitmap(), 16);
                view.setImageBitmap(bitmap);
                view.animate().alpha(1).setDuration(100).start();

                view = null;
                msg.obj = null;
            } catch (Exception ex) {
            }
        }
    }

    public static void loadImgCircle(final String id, final ImageView view) {
        CircleViewHandler handler = new CircleViewHandler(view, id);
        ImageLoader loader = ImageLoader.getLoader();
        loader.loadImgOtherThread(id, view,
                ImageLoader.ImgSizeType.ORG, handler);
    }

    private static class CircleViewHandler extends Handler {
        private ImageView view;
        private String url;

        public CircleViewHandler(ImageView view, String url) {
            super(Looper.getMainLooper());
            this.view = view;
            this.url = url;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (view.getTag() != null // 有指定才設條件認，無指定則不設定
                        && !((String) view.getTag()).equals(url))
                    return;

                BitmapDrawable drawable = (BitmapDrawable) msg.obj;

                Bitmap bitmap = new GraphicsUtil().getCircleBitmap(drawable.getBitmap(), 16);
                view.setImageBitmap(bitmap);
                view.animate().alpha(1).setDuration(100).start();

                view = null;
                msg.obj = null;
            } catch (Exception ex) {
            }
        }
    }
}

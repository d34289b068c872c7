package com.garmerel.boutir.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread and hands each result to the caller's Handler as a Message
 * whose obj is a BitmapDrawable, or null when the image could not be loaded. Decoded bitmaps are
 * kept in a memory cache keyed by id and size, so a repeated id is answered without a download.
 * <p>
 * An id is an http(s) URL, a file:// or content:// Uri, or a plain file path.
 */
public final class ImageLoader {

    /**
     * Size of the decoded bitmap. ORG keeps the image's own size.
     */
    public enum ImgSizeType {
        ORG
    }

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final int THREAD_COUNT = 3;

    private static ImageLoader loader;

    private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT);

    /**
     * Up to an eighth of the heap, counted in bytes.
     */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private ImageLoader() {
    }

    public static synchronized ImageLoader getLoader() {
        if (loader == null) {
            loader = new ImageLoader();
        }
        return loader;
    }

    /**
     * Loads id on a worker thread and sends exactly one message to handler. view only supplies
     * the Context used to read content Uris and the Resources of the drawable; it is not changed
     * here.
     */
    public void loadImgOtherThread(final String id, ImageView view, final ImgSizeType sizeType, final Handler handler) {
        final Context context = view.getContext().getApplicationContext();
        final Resources resources = view.getResources();
        final String key = sizeType.name() + "|" + id;

        Bitmap cached = TextUtils.isEmpty(id) ? null : cache.get(key);
        if (cached != null) {
            sendResult(handler, new BitmapDrawable(resources, cached));
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(id)) {
                    try {
                        bitmap = decode(context, id);
                    } catch (IOException | RuntimeException | OutOfMemoryError e) {
                        Common.e("ImageLoader: cannot load " + id + ": " + e);
                    }
                }
                if (bitmap != null) {
                    cache.put(key, bitmap);
                }
                sendResult(handler, bitmap == null ? null : new BitmapDrawable(resources, bitmap));
            }
        });
    }

    private static void sendResult(Handler handler, BitmapDrawable drawable) {
        Message message = handler.obtainMessage();
        message.obj = drawable;
        handler.sendMessage(message);
    }

    private static Bitmap decode(Context context, String id) throws IOException {
        InputStream input = null;
        HttpURLConnection connection = null;
        try {
            if (id.startsWith("http://") || id.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(id).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setInstanceFollowRedirects(true);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
                input = connection.getInputStream();
            } else if (id.startsWith("content://") || id.startsWith("file://")) {
                input = context.getContentResolver().openInputStream(Uri.parse(id));
            } else {
                input = new FileInputStream(new File(id));
            }
            if (input == null) {
                return null;
            }
            return BitmapFactory.decodeStream(input);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

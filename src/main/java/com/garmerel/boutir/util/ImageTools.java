package com.garmerel.boutir.util;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ImageTools {

    private ImageTools() {
    }

    /**
     * Writes bitmap as a JPEG named filename + ".jpg" inside folderFile, creating the folder
     * when it is missing, and returns a file:// Uri of the result. compression is the JPEG quality,
     * from 0 to 100. Returns null when the bitmap is null or the file cannot be written.
     */
    public static Uri saveToFile(Bitmap bitmap, File folderFile, String filename, int compression) {
        if (bitmap == null) {
            return null;
        }
        if (!folderFile.exists() && !folderFile.mkdirs()) {
            Common.e("ImageTools: cannot create folder " + folderFile.getAbsolutePath());
            return null;
        }
        int quality = Math.max(0, Math.min(100, compression));
        File file = new File(folderFile, filename + ".jpg");
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                Common.e("ImageTools: cannot encode " + file.getAbsolutePath());
                return null;
            }
            output.flush();
        } catch (IOException e) {
            Common.e(e);
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
        return Uri.fromFile(file);
    }
}

/*
 * Builds separator and spacer rows inside a LinearLayout, and reads a file into a Base64 string.
 * Each divider and pad helper creates one child view, sizes it through the shared ScreenSizeUtil
 * dp conversion, and appends it to the end of the given layout, so the order of calls sets the
 * order in which the rows appear.
 */
package com.garmerel.boutir.util;

import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;

import com.garmerel.boutir.R;
import com.garmerel.boutir.utils.ScreenSizeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProjectCommon extends Common {
    /**
     * Appends a 1 dp full-width line in the divider colour; each call adds a new view, so calling
     * it twice adds two lines.
     */
    public static void addDivider(LinearLayout layout) {
        View v = new View(layout.getContext());
        v.setBackgroundColor(layout.getContext().getResources().getColor(R.color.color_divider));
        layout.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, ScreenSizeUtil.Companion.getShared().dpToPx(1));
    }

    /**
     * Wraps a 1 dp grey line in a white 1 dp row; the 16 dp left margin leaves the white parent
     * showing, so the line starts inset from the left edge.
     */
    public static void addInnerDivider(LinearLayout layout) {
        LinearLayout parent = new LinearLayout(layout.getContext());
        parent.setBackgroundColor(layout.getContext().getResources().getColor(R.color.white));
        View v = new View(layout.getContext());
        v.setBackgroundColor(layout.getContext().getResources().getColor(R.color.COLOR_Line_Grey));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenSizeUtil.Companion.getShared().dpToPx(1));
        p.leftMargin = ScreenSizeUtil.Companion.getShared().dpToPx(16);
        parent.addView(v, p);
        layout.addView(parent, LinearLayout.LayoutParams.MATCH_PARENT, ScreenSizeUtil.Companion.getShared().dpToPx(1));
    }

    /**
     * Builds the same white-backed 1 dp row as addInnerDivider but with no margin, so the grey
     * line spans the whole width.
     */
    public static void addFullInnerDivider(LinearLayout layout) {
        LinearLayout parent = new LinearLayout(layout.getContext());
        parent.setBackgroundColor(layout.getContext().getResources().getColor(R.color.white));
        View v = new View(layout.getContext());
        v.setBackgroundColor(layout.getContext().getResources().getColor(R.color.COLOR_Line_Grey));
        parent.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenSizeUtil.Companion.getShared().dpToPx(1)));
        layout.addView(parent, LinearLayout.LayoutParams.MATCH_PARENT, ScreenSizeUtil.Companion.getShared().dpToPx(1));
    }

    /**
     * Adds a transparent full-width spacer; for example, dpInHeight 8 yields a view dpToPx(8)
     * pixels tall.
     */
    public static void addPad(LinearLayout layout, int dpInHeight) {
        View v = new View(layout.getContext());
        v.setBackgroundColor(0x00000000);
        layout.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, ScreenSizeUtil.Companion.getShared().dpToPx(dpInHeight));
    }

    /**
     * 把圖片的uri轉為base64
     */
    public static String fileToBase64(Uri uri) {
        String binscii = "";
        try {
            // Only uri.getPath() is read, so the uri must name a local file path; a missing file
            // throws here, and the outer catch then returns binscii at its initial value.
            InputStream is = new FileInputStream(new File(uri.getPath()));
            byte[] buffer = new byte[8192];
            int nBytesRead = 0;
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();

            try {
                // Copies in 8192-byte chunks until read returns -1; a read error stops the loop,
                // and the bytes gathered so far are still encoded.
                while ((nBytesRead = is.read(buffer)) != -1) {
                    bufOutputStream.write(buffer, 0, nBytesRead);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            byte[] byteBuffer = bufOutputStream.toByteArray();
            bufOutputStream.close();
            is.close();

            // Base64.DEFAULT inserts line breaks into the output, and callers receive them as part
            // of the string.
            binscii = Base64.encodeToString(byteBuffer, Base64.DEFAULT);
        } catch (Exception ex) {
        }

        return binscii;
    }
}

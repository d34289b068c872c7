package com.garmerel.boutir.util;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * App-wide logging and input checks. Static only; ProjectCommon extends it to add view helpers.
 */
public class Common {

    /**
     * Tag of every log line written through this class, so the app's own logs can be filtered.
     */
    public static final String TAG = "Boutir";

    /**
     * A non-negative decimal: "12", "12.5", "12." and ".5" pass; "", "-1", "1e3" and "1,000" do
     * not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^(\\d+\\.?\\d*|\\.\\d+)$");

    protected Common() {
    }

    /**
     * Debug log. A null message is logged as "null" rather than throwing.
     */
    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Info log. A null message is logged as "null" rather than throwing.
     */
    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Error log. A null message is logged as "null" rather than throwing.
     */
    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Error log of a throwable with its stack trace, under its message.
     */
    public static void e(Throwable throwable) {
        if (throwable == null) {
            Log.e(TAG, "null");
            return;
        }
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * Null, blank or malformed addresses are invalid; surrounding spaces are not trimmed.
     */
    public static boolean isValidEmail(CharSequence email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True for a plain non-negative decimal that Double.parseDouble accepts, e.g. a price or a
     * weight. Null and empty are invalid.
     */
    public static boolean isValidNumber(CharSequence number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        return NUMBER_PATTERN.matcher(number).matches();
    }
}

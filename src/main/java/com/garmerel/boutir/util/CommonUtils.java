/*
 * Static string helpers that shorten social profile links and fill brace placeholders.
 */
package com.garmerel.boutir.util;

import android.text.TextUtils;

public final class CommonUtils {

    private CommonUtils() {

    }

    public static String extractSocialId(String socialUrl) {
        if (TextUtils.isEmpty(socialUrl)) {
            return "";
        }
        if (socialUrl.startsWith("https://www.instagram.com/")) {
            return socialUrl.replace("https://www.instagram.com/", "");
        } else if (socialUrl.startsWith("https://www.facebook.com/")) {
            return socialUrl.replace("https://www.facebook.com/", "");
        } else if (socialUrl.startsWith("https://twitter.com/")) {
            return socialUrl.replace("https://twitter.com/", "");
        }
        return socialUrl;
    }

    /**
     * Replaces each brace-wrapped word token, including {}, e.g. Hi {name} {id} with X gives Hi X
     * X; replaceAll treats $ and backslash in substitute as special.
     */
    public static String replaceStringWithCurlBracket(String original, String substitute){
        return original.replaceAll("\\{\\w*\\}", substitute);
    }
}

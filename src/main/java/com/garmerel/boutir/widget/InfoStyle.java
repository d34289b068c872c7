/*
 * Static helpers that restrict what an input accepts: a character filter for link-style text, and
 * key listener and input type setups for number, price and multi-line rows.
 */
package com.garmerel.boutir.widget;

import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import com.garmerel.boutir.app.App;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoStyle {

    /**
     * Matches exactly one lowercase ASCII letter or digit. Each typed character is tested on its
     * own.
     */
    public static final Pattern LINK_PATTERN = Pattern.compile("[a-z0-9]");

    public static void inputAsStoreLink(EditText info) {
        // setFilters replaces any filters already on the field, such as a length limit.
        info.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Collects the accepted characters of the inserted range. For example,
                        // inserting "Ab-9" keeps "b9".
                        StringBuilder filtered = new StringBuilder(end - start);
                        boolean keepOriginal = true;
                        for (int i = start; i < end; i++) {
                            char c = source.charAt(i);
                            if (isCharAllowed(c)) {
                                filtered.append(c);
                            } else {
                                keepOriginal = false;
                            }
                        }

                        if (keepOriginal) {
                            // Returning null tells the framework to accept the inserted text as it
                            // is.
                            return null;
                        } else {
                            // Spans are copied so that styled pasted text keeps its styling on the
                            // kept characters.
                            if (source instanceof Spanned) {
                                SpannableString sp = new SpannableString(filtered);
                                TextUtils.copySpansFrom((Spanned) source, start, filtered.length(), null, sp, 0);
                                return sp;
                            } else {
                                return filtered;
                            }
                        }
                    }

                    private boolean isCharAllowed(char c) {
                        Matcher acceptedMatcher = LINK_PATTERN.matcher("" + c);
                        return acceptedMatcher.matches();
                    }

                }
        });
    }

    public static void inputAsNumber(InfoInputH info) {
        info.setAsNumber();
        // No sign and no decimal point are allowed, so only digits 0-9 can be typed.
        info.setKeyListener(DigitsKeyListener.getInstance(false, false));
    }

    public static void inputAsPrice(InfoInputH info) {
        inputAsNumber(info);
        // Replaces the listener set by inputAsNumber. The account's isDecimalAvailable setting
        // decides whether a decimal point is allowed.
        info.setKeyListener(DigitsKeyListener.getInstance(false, App.me.getAccount().isDecimalAvailable()));
    }

    public static void inputAsLongText(InfoInputH info) {
        // Multi-line text input type. setSingleLine(false) follows so the field wraps onto more
        // lines instead of staying on one.
        info.getInputView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        info.getInputView().setSingleLine(false);
    }

}

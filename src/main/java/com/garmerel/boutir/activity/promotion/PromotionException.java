/*
 * Carries a promotion validation failure as a checked exception: an ErrorType selects the string
 * resource for the message, and an optional View marks the field the failure belongs to. Callers
 * read getErrorMessage to get the resource id and getView to reach the field, which is null when
 * the one-argument constructor was used.
 */
package com.garmerel.boutir.activity.promotion;

import android.view.View;

import com.garmerel.boutir.R;

public class PromotionException extends Exception {
    private ErrorType errorType;
    private View view;

    public PromotionException(ErrorType errorType, View view) {
        this.errorType = errorType;
        this.view = view;
    }

    /**
     * Use when the failure is not tied to one input view; getView then returns null, so callers
     * must check before focusing or highlighting.
     */
    public PromotionException(ErrorType errorType) {
        this(errorType, null);
    }

    /**
     * Returns a string resource id, not text, so the caller resolves it with a Context, as in
     * getString(e.getErrorMessage()); the inherited getMessage is never set by either constructor
     * and stays null.
     */
    public int getErrorMessage() {
        return errorType.getMessage();
    }

    public View getView() { return view; }

    /**
     * Each constant binds exactly one string resource id; getMessage is package-private, so
     * outside code reads it only through the exception's getErrorMessage.
     */
    public enum ErrorType {
        REQUIRE_DISCOUNT_TYPE(R.string.TXT_PROMOTION_Error_Require_Discount_Type),
        REQUIRE_COUPON_CODE(R.string.TXT_PROMOTION_Error_invalid_coupon_code),
        REQUIRE_COUPON_CODE_DIGITS(R.string.TXT_APP_Promocode_Input_Code_Error),
        REQUIRE_DISCOUNT_PERCENT(R.string.TXT_PROMOTION_Error_Require_Discount_Percent),
        REQUIRE_COUPON_AMOUNT(R.string.TXT_PROMOTION_Error_Require_Coupon_Amount),
        REQUIRE_DISCOUNT_VALID_FROM(R.string.TXT_PROMOTION_Error_Require_Discount_Valid_From),
        REQUIRE_DISCOUNT_VALID_TO(R.string.TXT_PROMOTION_Error_Require_Discount_Valid_To),
        REQUIRE_MINIMAL_ORDER(R.string.TXT_PROMOTION_Error_Require_Minimal_Order),

        INVALID_DISCOUNT_DATE_RANGE(R.string.TXT_PROMOTION_Error_Invalid_Discount_Date_Range),
        INVALID_DISCOUNT_PERCENT(R.string.TXT_PROMOTION_Error_Invalid_Discount_Percent),
        INVALID_COUPON_AMOUNT(R.string.TXT_PROMOTION_Error_Invalid_Coupon_Amount),
        INVALID_MINIMAL_ORDER(R.string.TXT_PROMOTION_Error_Invalid_Minimal_Order),;

        private int message;
        ErrorType(int message) {
            this.message = message;
        }

        int getMessage() {
            return this.message;
        }
    }
}

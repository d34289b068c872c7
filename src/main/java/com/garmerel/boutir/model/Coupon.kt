/*
 * Holds a serializable discount coupon and turns its fields into localized text for display.
 * Validity times are strings of epoch milliseconds. The end time is stored shifted back by 86399
 * seconds and shifted forward on every read. Whether the coupon covers all products is a private
 * flag, set from itemIds at construction and later replaced together with itemIds through
 * setApplicableProducts. previewData gathers the description methods into labelled rows.
 */
package com.garmerel.boutir.model

import android.content.Context
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.promotion.Models.CouponPaymentOptionCellModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.toFormatString
import com.garmerel.boutir.utils.injects
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class Coupon(
        var validTimeFrom: String? = null,
        validTimeTo: String? = null,
        var isOneOff: Boolean = false,
        var isAbsolute: Boolean = false,
        var isActive: Boolean = false,
        var minAmount: Double? = null,
        var paymentOption: Int = 0,
        var code: String  = "",
        var discountAmount: String? = null,
        var userids: List<String>? = null,
        var txIds: List<String> = emptyList(),
        var itemIds: List<String> = emptyList(),

        var paymentOptionDict: CouponPaymentOptionCellModel? = null)
    : Serializable {
    //Coupon extra attributes
    var isInvalidation: Boolean = false
    /**
     * Set in init rather than here, so it reflects the itemIds passed to the constructor; it is
     * true when that list is empty.
     */
    private var isApplyToAll: Boolean

    init {
        isApplyToAll = itemIds.isEmpty()
    }

    /**
     * Cuts everything from the last dot onward, which truncates rather than rounds: "15.75" gives
     * "15", "20" stays "20", and null gives "0".
     */
    fun getDiscountAmountForNonAbsolute(): String? {
        return if (discountAmount != null) {
            if (discountAmount!!.contains(".")) {
                val index = discountAmount!!.lastIndexOf(".")
                discountAmount!!.substring(0, index)
            } else {
                discountAmount
            }
        } else {
            "0"
        }

    }

    // Stored value is shifted back by 86399 seconds; the getter exposes the end of that day
    var validTimeTo: String? = validTimeTo
        get() = addSecond(field, 86399)
        set(value) {
            // Values set through the setter round-trip unchanged on read. The constructor argument
            // initialises the field directly without this shift, so reading it back yields the
            // passed value plus 86399 seconds.
            field = addSecond(value, -86399)
        }

    /**
     * Parses time as epoch milliseconds, adds the given seconds via Calendar and returns
     * milliseconds as a string, so "0" with 86399 gives "86399000". Empty stays empty and null
     * stays null. Text that is not a whole number makes toLong throw.
     */
    private fun addSecond(time: String?, second: Int): String? {
        if (time != null && time.isEmpty()) {
            return ""
        }
        return time?.toLong()
                ?.let {
                    val calendar = Calendar.getInstance()

                    calendar.time = Date(it)
                    calendar.add(Calendar.SECOND, second)

                    calendar.timeInMillis.toString()
                }
    }

    /**
     * Absolute coupons read as currency name, a space, then the amount; others put the amount
     * before the localized percentage-off text. The currency falls back to CurrencyType.HKD's name
     * when no account currency is present.
     */
    fun discountDesc(context: Context): String {
        val currency = App.me.account?.currency
                ?: CurrencyType.HKD.currencyName

        return if (isAbsolute == true) {
            currency + " " + discountAmount
        } else {
            discountAmount.toString() + " " + context.getString(R.string.TXT_PROMOTION_Percentage_Off)
        }
    }

    fun discountDetailDesc(context: Context): String {
        val currency = App.me.account?.currency
                ?: CurrencyType.HKD.currencyName
        // isAbsolute picks the template, which injects fills under the "currency" and "value"
        // keys, with the same currency fallback.
        val resourceId = if(isAbsolute)
            R.string.TXT_Promotion_Campaign_Bundle_Cash_Coupon_Desc
        else
            R.string.TXT_Promotion_Campaign_Bundle_Order_Discount_Desc
        return injects(
                context.getString(resourceId),
                hashMapOf ("currency" to currency, "value" to discountAmount.toString())
        )
    }

    fun requirementDesc(context: Context): String {
        // A null minAmount, or one that truncates to 0 such as 0.5, gives the nil-requirement
        // text. Otherwise, with 100.0 for example, "100.0" fills the template, and that return
        // exits the whole function from inside let.
        return minAmount?.let {
            if (it.toInt() != 0) {
                val currency = App.me.account?.currency
                        ?: CurrencyType.HKD.currencyName

                return injects(
                        context.getString(R.string.TXT_Promotion_Campaign_Bundle_Cash_Coupon_Desc),
                        hashMapOf ("currency" to currency, "value" to it.toString())
                )
            }else{
                context.getString(R.string.TXT_Promotion_Campagin_Requirement_Nil)
                }
        }?: context.getString(R.string.TXT_Promotion_Campagin_Requirement_Nil)
    }

    fun productsDesc(context: Context): String {
            // Checked first, so an apply-to-all coupon never shows a count; empty ids without the
            // flag give an empty string.
            if (isApplyToAll) {
                return context.getString(R.string.TXT_ORDER_filter_all_product)
            }
            if (itemIds.isEmpty()) {
                return ""
            }
        return injects(
                context.getString(R.string.TXT_Promotion_Code_Selected_Product_Count),
                hashMapOf("count" to itemIds.size.toString())
        )
    }

    /**
     * Both times must be non-null numeric strings, or the !! and toLong calls throw. validTimeTo
     * is read through its getter, so it already includes the 86399-second shift.
     */
    fun dateDesc(context: Context): String {
        val timeFrom = validTimeFrom?.toLong()?.toFormatString
        val timeTo = validTimeTo?.toLong()?.toFormatString

        // Formats with the device's default time zone and locale.
        val simpleDateFormat = SimpleDateFormat("HH:mm")
        val startTime = simpleDateFormat.format(Date(validTimeFrom!!.toLong()))
        val endTime = simpleDateFormat.format(Date(validTimeTo!!.toLong()))

        return context.getString(R.string.TXT_Promotion_Campaign_Edit_StartFrom) + ": $timeFrom ${context.getString(R.string.TXT_Promotion_Campaign_Edit_EndOn)}: $timeTo \n${context.getString(R.string.TXT_Promotion_Code_Start_Time)}: $startTime ${context.getString(R.string.TXT_Promotion_Code_End_Time)}: $endTime"

    }

    fun getApplicableProducts(): Pair<Boolean,List<ProductModel>> {
        // Reports apply-to-all only when the flag is set and no ids exist; each id becomes a
        // ProductModel carrying just itemId.
        val applyToAll = isApplyToAll && itemIds.isEmpty()
        val products = itemIds.map { product ->
            ProductModel(
                    itemId = product
            )
        }
        return Pair(applyToAll, products)
    }

    /**
     * Replaces the flag and the ids together, so the pair from getApplicableProducts can be edited
     * and stored back.
     */
    fun setApplicableProducts(data: Pair<Boolean,List<ProductModel>>){
        isApplyToAll = data.first
        itemIds = data.second.map { it.itemId }
    }

    /**
     * Rows are label, value and a flag, in fixed display order; the code is upper-cased using the
     * default locale.
     */
    fun previewData(context: Context): List<Triple<String, String, Boolean>>{
        return listOf(
                Triple(
                        context.getString(R.string.TXT_Promotion_Campaign_Type),
                        context.getString(R.string.TXT_Promotion_Promo_Code_Title),
                        false
                ),
                Triple(
                        context.getString(R.string.TXT_Promotion_Code_Custom_Name),
                        code.toUpperCase(),
                        true
                ),
                Triple(
                        context.getString(R.string.TXT_Promotion_Code_Discount_Type),
                        discountDetailDesc(context),
                        true
                ),
                Triple(
                        context.getString(R.string.TXT_Promotion_Code_Discount_Type),
                        requirementDesc(context),
                        false
                ),
                Triple(
                        context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Product_Apply_To_Title),
                        productsDesc(context),
                        false
                ),
                Triple(
                        context.getString(R.string.TXT_Promotion_Campaign_Edit_EffectDate),
                        dateDesc(context),
                        false
                ),
                Triple(
                        context.getString(R.string.TXT_Promotion_Code_Usage_Limit_Title),
                        if (isOneOff) context.getString(R.string.TXT_Facebook_Setting_Ad_Once) else context.getString(R.string.TXT_SUBSCRIPTION_Unlimited),
                        false
                ),
                Triple(
                        context.getString(R.string.TXT_Promotion_Code_Payment_Option_Preview_Title),
                        "${paymentOptionDict?.name}",
                        false
                ))
    }
}

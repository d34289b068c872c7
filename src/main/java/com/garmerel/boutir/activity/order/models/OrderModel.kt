/*
 * Holds one order as read from JSON, where SerializedName gives the key for each field whose JSON
 * name differs, and turns its raw string fields into flags, enum values and display text. Status
 * and shipping option strings are mapped to OrderStateType and ShippingType by comparing them
 * against each enum value's state or shippingName. Timestamps arrive as numeric strings and are
 * parsed and formatted on demand. onConversionData derives the buyer and receiver view models from
 * the order's own fields.
 */
package com.garmerel.boutir.activity.order.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.activity.store.models.ShippingType
import com.garmerel.boutir.activity.store.models.StoreShippingOption
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.formattedDate24String
import com.garmerel.boutir.utils.toDate
import java.io.Serializable

/**
 * receipient, receiver, paymentType and storeUsername have no defaults, so every constructor call
 * must pass them; all other fields may be omitted.
 */
data class OrderModel(
    var status: String = "",
    var currency: String = "",
    var time: String = "",
    var total: String = "",
    var id: String = "",
    var items: MutableList<ProductModel>? = null,
    var receipient: ReceipientModel,
    var receiver: ReceiverModel,
    @SerializedName("item_shipping_option")
    var itemShippingOption: StoreShippingOption? = null,
    var servingUrl: String? = null,
    @SerializedName("payment_type")
    var paymentType: String,
    @SerializedName("store_username")
    var storeUsername: String,
    @SerializedName("promocode")
    var promoCode: String? = null,
    var customerId: String? = null,
    @SerializedName("easyParcel_buyer_preferred_service_id")
    var easyParcelServiceId: String? = null,
    var customer: SSMCustomer? = null,
    var remark: String? = null,
    var sellerremark: String? = null,
    @SerializedName("easyParcel_order_no")
    var easyParcelOrderNo: String? = null,
    @SerializedName("campaignKinds")
    var campaignKinds: List<CreateCampaignFormType>? = null,
    @SerializedName("campaignDiscounts")
    var campaignDiscounts: List<Double>? = null,
    var confirmTime: String? = null,
    @SerializedName("discount")
    var offerTotalDiscount: String = "0.0",
    @SerializedName("promocodeDiscount")
    var promoCodeDiscount: String = "0.0",
    @SerializedName("has_separate_receiver")
    var hasSeparateReceiver: String = "0",
    var sellernote: String = "",
    @SerializedName("alfred_delivery_tracking_number")
    var alfredDeliveryShipmentId: String? = null,
    @SerializedName("card_type")
    var cardType: String = "",
    @SerializedName("number_of_installments")
    var installmentPeriod: Int = 0,
    @SerializedName("district")
    var district: String? = null,
    @SerializedName("sub_district")
    var subDistrict: String? = null
) : Serializable {

    // Both properties stay unset until onConversionData runs, and reading either before that
    // throws UninitializedPropertyAccessException.
    lateinit var buyInfo: BuyerInfoModel
    lateinit var receiverInfo: ReceiverInfoModel

    // True when customerId is neither null nor empty; the next two flags apply the same test to
    // their own fields.
    val isMember: Boolean
        get() = customerId.isNullOrEmpty().not()

    val isDeliveryWithEasyParcel: Boolean
        get() = easyParcelServiceId.isNullOrEmpty().not()

    val isCreatedEasyParcelOrder: Boolean
        get() = easyParcelOrderNo.isNullOrEmpty().not()

    // An empty time is treated as 0 and gives an empty string. A non-empty value must be numeric,
    // since toLong throws NumberFormatException otherwise.
    fun getDisPayTime(): String {
        // A value of "0" also gives an empty string, through the check below.
        val time2 = if (time.isEmpty()) 0L else time.toLong()
        if (time2 == 0L) {
            return ""
        }

        val date = time2.toDate
        return date.formattedDate24String
    }

    fun getConfirmDisplayTime(): String {
        // A null or empty confirmTime becomes 0 and so yields an empty string; any other value
        // must parse as a Long.
        val time2 = if (confirmTime.isNullOrEmpty()) 0L else confirmTime?.toLong() ?: 0L
        if (time2 == 0L) {
            return ""
        }

        val date = time2.toDate
        return date.formattedDate24String
    }

    fun getHasRemark(): Boolean {
        return remark.isNullOrEmpty().not()
    }

    // Branches are tried top to bottom and the first status match wins. Any status that matches
    // none of the five, including an empty string, falls through to PAID.
    fun getOrderStates() : OrderStateType {
        return when {
            status == OrderStateType.Done.state -> {
                OrderStateType.Done
            }
            status == OrderStateType.Failed.state -> {
                OrderStateType.Failed
            }
            status == OrderStateType.ToBeVerified.state -> {
                OrderStateType.ToBeVerified
            }
            status == OrderStateType.WaitingPickup.state -> {
                OrderStateType.WaitingPickup
            }
            status == OrderStateType.WaitingReceipt.state -> {
                OrderStateType.WaitingReceipt
            }
            else ->  {
                OrderStateType.PAID
            }
        }
    }

    // Returns Default when itemShippingOption is null, when its option is null, or when no name
    // matches. Matching uses contains, so the branch order decides the result when option holds
    // several names. For example, EFLockerFC is tested before EFLocker, so an option containing
    // both maps to EFLockerFC.
    fun getOrderDeliveryType() : ShippingType {
        return itemShippingOption?.run {
            option?.run {
                when {
                    option!!.contains(ShippingType.AirMail.shippingName) -> {
                        ShippingType.AirMail
                    }
                    option!!.contains(ShippingType.LocalMail.shippingName) -> {
                        ShippingType.LocalMail
                    }
                    option!!.contains(ShippingType.LocalPickup.shippingName) -> {
                        ShippingType.LocalPickup
                    }
                    option!!.contains(ShippingType.Cash.shippingName) -> {
                        ShippingType.Cash
                    }

                    // EF
                    option!!.contains(ShippingType.AlfredLocker.shippingName) -> {
                        ShippingType.AlfredLocker
                    }
                    option!!.contains(ShippingType.EFLockerFC.shippingName) -> {
                        ShippingType.EFLockerFC
                    }
                    option!!.contains(ShippingType.EFLocker.shippingName) -> {
                        ShippingType.EFLocker
                    }
                    option!!.contains(ShippingType.LockerLife.shippingName) -> {
                        ShippingType.LockerLife
                    }

                    // SFExpress
                    option!!.contains(ShippingType.SFPickup.shippingName) -> {
                        ShippingType.SFPickup
                    }
                    option!!.contains(ShippingType.SFDelivery.shippingName) -> {
                        ShippingType.SFDelivery
                    }

                    // ZTOExpress
                    option!!.contains(ShippingType.ZTOPickup.shippingName) -> {
                        ShippingType.ZTOPickup
                    }
                    option!!.contains(ShippingType.ZTODelivery.shippingName) -> {
                        ShippingType.ZTODelivery
                    }

                    // HK GOV
                    option!!.contains(ShippingType.HKPostPickup.shippingName) -> {
                        ShippingType.HKPostPickup
                    }
                    option!!.contains(ShippingType.HKPostDelivery.shippingName) -> {
                        ShippingType.HKPostDelivery
                    }

                    else -> ShippingType.Default
                }
            }
        } ?: ShippingType.Default
    }

    // True only for the SF Express, ZTO Express and HK Post pickup and delivery types. It uses
    // startsWith rather than contains, so a name found mid-string counts in getOrderDeliveryType
    // but not here.
    val isShipAnyType : Boolean
        get() {
            // A null itemShippingOption or a null option becomes an empty string, which returns
            // false below.
            val option = itemShippingOption?.option ?: ""
            if (option.isEmpty()) {
                return false
            }
            return (// SFExpress
                option.startsWith(ShippingType.SFPickup.shippingName) ||
                option.startsWith(ShippingType.SFDelivery.shippingName) ||

                // ZTOExpress
                option.startsWith(ShippingType.ZTOPickup.shippingName) ||
                option.startsWith(ShippingType.ZTODelivery.shippingName) ||

                // HKGOV
                option.startsWith(ShippingType.HKPostDelivery.shippingName) ||
                option.startsWith(ShippingType.HKPostPickup.shippingName))
        }

    val isSeparateReceiver : Boolean
        get() {
            // Only the exact string "1" counts; values such as "true" or "2" give false.
            return hasSeparateReceiver == "1"
        }

    // Follows isCreatedEasyParcelOrder, so it is true exactly when easyParcelOrderNo is non-empty.
    val showReceiverCountry: Boolean
        get() {
            return isCreatedEasyParcelOrder
        }

    val isAnteraja: Boolean
        get() {
            // Constant: no field of the order affects this value.
            return false
        }

    // Assigns both lateinit properties from this order's current field values, buyer first, then
    // receiver.
    fun onConversionData() {
        buyInfo = BuyerInfoModel.onConversionData(this)
        receiverInfo = ReceiverInfoModel.onConversionData(this)
    }
}

/*
 * Builds the ordered list of rows for an order-detail screen from one OrderModel, using the
 * Activity only to resolve string resources. createLayoutModel appends rows top to bottom: an
 * optional state banner, order number and date, an amount breakdown, payment rows, the store,
 * customer and receiver sections, remarks, purchased items and an optional member section. Each
 * row is an OrderCellLayoutModel whose cellType tells the renderer how to read the untyped
 * subContent, and whose actionType says what the row offers (copy, open, call/chat, edit). Some
 * rows depend on global state in App.me: the account, whether it is master or enterprise, and the
 * current subscription.
 */
package com.garmerel.boutir.activity.order.models

import android.app.Activity

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.formattedDate24String
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.getToDouble
import com.garmerel.boutir.utils.inject

import java.io.Serializable

/**
 * One row of the order-detail list. title is a string resource ID, or -1 when the row has no title
 * (state banner, sub-info, items, paid time). subContent's real type depends on the row:
 * OrderStateModel for State, String for most detail rows, OrderDetailDiscountDetailModel for
 * AmountDetail, an Int resource ID for Sources payment rows, a Pair for SubInfo and
 * PurchasedItems, order.customer for Member, and null for headers and edit rows. Java
 * serialization of an instance succeeds only if whatever is stored in subContent is serializable
 * too.
 */
data class OrderCellLayoutModel(
    var title: Int,
    var subContent: Any? = null,
    var actionType: OrderCellActionType = OrderCellActionType.Normal,
    var cellType: OrderCellType = OrderCellType.Normal,
    var hasBottomLine: Boolean = true
) : Serializable {

    /**
     * The factory lives in the companion, so callers get the whole list without creating a model
     * first.
     */
    companion object {
        /**
         * Returns a fresh list on each call; the order of add calls is the on-screen order. The
         * caller must index rows by cellType or content, not by fixed position, because many rows
         * are conditional.
         */
        fun createLayoutModel(
            order: OrderModel,
            activity: Activity
        ): List<OrderCellLayoutModel> {
            // Every add below is positional, so moving a block moves the section on screen.
            val data = arrayListOf<OrderCellLayoutModel>()
            // title and actionBtnTitle are var but each branch below sets them once; -1 is the
            // value used throughout this method when no resource applies.
            var title: Int
            var actionBtnTitle: Int
            // actionBtnColor, icon and easyParcelModel are val, so Kotlin requires exactly one
            // assignment on every path through the when; adding a branch that skips one of them
            // will not compile.
            val actionBtnColor: Int
            // The state is read once here for the when and the WaitingReceipt/WaitingPickup
            // checks, while the ToBeVerified and PAID checks below call getOrderStates again.
            val state = order.getOrderStates()
            val icon: Int
            val easyParcelModel: EasyParcelOrderModel?

            // 添加orderState Cell
            when (state) {
                // Empty branch, so no State row is added and the vals above stay unassigned, which
                // is allowed because they are not read on this path.
                OrderStateType.Done,
                OrderStateType.Failed -> {
                    // orderState 为 Done / Failed 时不顯示
                }
                else -> {
                    // A ToBeVerified order gets no banner text, but it does get a button label,
                    // colour and icon for viewing the bank statement.
                    if (order.getOrderStates() == OrderStateType.ToBeVerified) {
                        // -1 leaves the banner without a title string.
                        title = -1
                        actionBtnTitle = R.string.TXT_Order_Detail_View_Bank_Statement
                        actionBtnColor = R.color.order_view_statement
                        icon = R.drawable.view
                        easyParcelModel = null
                    } else if (order.getOrderStates() == OrderStateType.PAID) {
                        // The EasyParcel branches both build an EasyParcelOrderModel; only the
                        // created case passes true as the first argument.
                        if (order.isDeliveryWithEasyParcel) {
                            // When isCreatedEasyParcelOrder is true the banner asks the seller to
                            // complete the EasyParcel order; when false it reports that creation
                            // failed and offers to create it now.
                            if (order.isCreatedEasyParcelOrder) {
                                title = R.string.TXT_Order_Detail_Complete_EasyParcel_Hint
                                actionBtnTitle = R.string.TXT_Order_Detail_Complete_EasyParcel_Now
                                actionBtnColor = R.color.order_pink
                                // Both text colours are white here, against the pink button colour
                                // chosen above.
                                easyParcelModel =
                                    EasyParcelOrderModel(
                                        true,
                                        R.color.white,
                                        R.color.white
                                    )
                            } else {
                                // The failure case uses a red and a green colour, and
                                // order_state_bg for the button.
                                title = R.string.TXT_Order_Detail_EasyParcel_Created_Failed
                                actionBtnTitle = R.string.TXT_Order_Detail_EasyParcel_Create_Order_Now
                                actionBtnColor = R.color.order_state_bg
                                easyParcelModel =
                                    EasyParcelOrderModel(
                                        false,
                                        R.color.order_state_red,
                                        R.color.COLOR_Theme_Green
                                    )
                            }
                        } else {
                            // PAID without EasyParcel shows a waiting-to-ship title and no button
                            // label.
                            title = R.string.TXT_ORDER_filter_wait_to_ship
                            actionBtnTitle = -1
                            actionBtnColor = R.color.order_pink
                            easyParcelModel = null
                        }
                        // Set once after the inner if/else, so both PAID sub-branches share icon =
                        // -1 and the val is still assigned exactly once.
                        icon = -1
                    } else {
                        // Each remaining non-final state gets its own title and colour; any other
                        // state falls to the last branch.
                        if (state == OrderStateType.WaitingReceipt) {
                            title = R.string.TXT_ORDER_Order_status_waiting_receipt
                            actionBtnTitle = -1
                            actionBtnColor = R.color.order_purple
                            icon = -1
                            easyParcelModel = null
                        } else if (state == OrderStateType.WaitingPickup) {
                            // WaitingPickup uses the same pink colour as PAID.
                            title =
                                R.string.TXT_ORDER_Order_status_wait
                            actionBtnTitle = -1
                            actionBtnColor = R.color.order_pink
                            icon = -1
                            easyParcelModel = null
                        } else {
                            // Catch-all state: no title, no button, no icon; only a colour is set.
                            // A banner row is still added for it.
                            title = -1
                            actionBtnTitle = -1
                            actionBtnColor = R.color.order_view_statement
                            icon = -1
                            easyParcelModel = null
                        }
                    }
                    // The banner row has no title of its own (-1), carries the state details in
                    // OrderStateModel, uses the Open action and never draws a bottom line.
                    data.add(
                        OrderCellLayoutModel(
                            -1,
                            OrderStateModel(
                                state,
                                title,
                                actionBtnTitle,
                                actionBtnColor,
                                icon,
                                easyParcelModel
                            ),
                            OrderCellActionType.Open,
                            OrderCellType.State,
                            false
                        )
                    )
                }
            }

            // 訂單信息部分 Header
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_ORDER_Order_detail,
                    null,
                    OrderCellActionType.Normal,
                    OrderCellType.Header,
                    false
                )
            )

            // 訂單編號及購買日期
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_ORDER_Order_num,
                    "# " + order.id,
                    OrderCellActionType.Copy,
                    OrderCellType.OrderDetail,
                    true
                )
            )

            // order.time is converted to Long, then to a Date, then to a 24-hour formatted string;
            // the row is copyable like the order number above it.
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_ORDER_Purchase_date,
                    order.time.toLong().toDate.formattedDate24String,
                    OrderCellActionType.Copy,
                    OrderCellType.OrderDetail,
                    true
                )
            )


            //Amount detail
            val orderAmountDetail = OrderDetailDiscountDetailModel()
            // The amount card's header line is the localised "total amount" label; its value is
            // set next.
            orderAmountDetail.sectionTitle =
                activity.getString(R.string.TXT_ORDER_Total_amount)
            // Header value is the currency, one space, then the formatted order total.
            orderAmountDetail.sectionMsg =
                order.currency +
                        " " +
                        getFormattedPrice(order.total)

            // 小計 + 運費
            val productPrice = DiscoutDetailModel()
            // The subtotal row is created here, but it is added to the card only inside the
            // shipping branch.
            productPrice.title =
                activity.getString(R.string.TXT_Order_Detail_SubTotal_Title)
            // The subtotal is recovered from the charged total: add back the offer discount, then
            // subtract shipping if any. Example: total 100, offerTotalDiscount 20, shipping 15
            // gives 100 + 20 − 15 = 105.
            var totalProductPrice = order.total.getToDouble() + order.offerTotalDiscount.getToDouble()
            // With no shipping option, neither the subtotal row nor the delivery-fee row is added
            // to the card.
            val shippingMethod = order.itemShippingOption
            if (shippingMethod != null) {
                // Runs before productPrice.message is set, so the message shows the subtotal after
                // shipping has been removed.
                totalProductPrice -= shippingMethod.price.getToDouble()
                val shippingPrice = DiscoutDetailModel()
                shippingPrice.title = activity.getString(R.string.TXT_ORDER_Delivery_fee)
                shippingPrice.message =
                    order.currency + " " + getFormattedPrice(shippingMethod.price)
                // Subtotal comes before delivery fee in the card. productPrice is added by
                // reference, so its message can still be set after this point.
                orderAmountDetail.offerEnjoyedArray.add(productPrice)
                orderAmountDetail.offerEnjoyedArray.add(shippingPrice)
            }
            // Set after the shipping branch so that totalProductPrice is final by then.
            productPrice.message =
                order.currency + " " + getFormattedPrice(totalProductPrice)

            // The promotions block runs if there is a positive offer discount or a non-null promo
            // code, even an empty one; each kind of discount row is then checked separately below.
            if (order.offerTotalDiscount.getToDouble() > 0
                || order.promoCode != null
            ) {
                // 使用过优惠
                if (order.campaignDiscounts?.isNotEmpty() == true
                    && order.campaignKinds?.isNotEmpty() == true
                    && order.campaignDiscounts?.size == order.campaignKinds?.size
                ) {
                    // Campaign kinds and discounts are paired by index, which is why the condition
                    // above requires both lists to be non-empty and the same size. The !! cannot
                    // fail after that check.
                    for (i in order.campaignKinds!!.indices) {
                        val campaignKind = order.campaignKinds!![i]
                        val promotion = DiscoutDetailModel()
                        // Generic title by default; it is replaced only for the four campaign
                        // kinds listed below.
                        promotion.title =
                            activity.getString(R.string.TXT_Promotion_Discount_Title)
                        if (campaignKind == CreateCampaignFormType.seasonal) {
                            promotion.title =
                                activity.getString(R.string.TXT_Promotion_Campaign_Seasonal_Off)
                        } else if (campaignKind == CreateCampaignFormType.firstTimePurchase) {
                            promotion.title =
                                activity.getString(R.string.TXT_Promotion_Campaign_FirstTime_Off)
                        } else if (campaignKind == CreateCampaignFormType.feeShipping) {
                            promotion.title =
                                activity.getString(R.string.TXT_Promotion_Campaign_FeeShipping_Name)
                        } else if (campaignKind == CreateCampaignFormType.productDiscount) {
                            promotion.title =
                                activity.getString(R.string.TXT_Promotion_Campaign_Product_Discount_Name)
                        }
                        // Message is "- " plus the currency and the amount; a null entry in
                        // campaignDiscounts is shown as 0.0.
                        promotion.message = "- ${order.currency} " + getFormattedPrice(order.campaignDiscounts?.get(i) ?: 0.0)
                        orderAmountDetail.offerEnjoyedArray.add(promotion)
                    }
                }
                // Unlike the outer check, this skips an empty promo code, so an empty code adds no
                // row.
                if (!order.promoCode.isNullOrEmpty()) {
                    // 使用过promotion code
                    val promotionCode = DiscoutDetailModel()
                    // Title is the localised promo-code label with the code appended in
                    // parentheses, with no space before them.
                    promotionCode.title = activity.getString(R.string.TXT_PROMOTION_Promo_Code) + "(" + order.promoCode + ")"
                    // Shown as a negative amount, in the same format as the campaign rows.
                    promotionCode.message = "- ${order.currency} " + getFormattedPrice(order.promoCodeDiscount)
                    orderAmountDetail.offerEnjoyedArray.add(promotionCode)
                }
            }
            // The amount card is always added, even when it holds no breakdown rows.
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_ORDER_Total_amount,
                    orderAmountDetail,
                    OrderCellActionType.Normal,
                    OrderCellType.AmountDetail,
                    true
                )
            )

            // Payment method
            var paymentType =
                OrderCellActionType.Copy
            var paymentIcon = -1
            // Maps the payment code to a row style and a resource. Sources codes store a drawable
            // ID in paymentIcon; codes that keep Copy store a string ID or stay at -1. Codes not
            // listed leave Copy and -1.
            when (order.paymentType) {
                "1" -> {
                    // Sources means the payment row shows paymentIcon as an image rather than
                    // resolving it as text.
                    paymentType =
                        OrderCellActionType.Sources
                    paymentIcon = R.drawable.ic_paypal
                }
                "2" -> {
                    // Code "2" stores a string ID, but it is handled by the first branch below,
                    // which passes the ID through as subContent without resolving it.
                    paymentIcon = R.string.TXT_ORDER_filter_bank_transfer
                }
                "3" -> {
                    // String resource: this ID is resolved with getString in the legacy payment
                    // card.
                    paymentIcon =
                        R.string.TXT_ORDER_filter_cash_on_pickup
                }
                "4", "5", "6" -> {
                    // Several codes share one logo here, and later for "9"/"10", "11"/"21" and
                    // "12"/"22".
                    paymentType =
                        OrderCellActionType.Sources
                    paymentIcon = R.drawable.ic_stripe
                }
                "7" -> {
                    // String resource, not a drawable, because this code keeps the Copy style.
                    paymentIcon = R.string.TXT_ORDER_filter_ec_pay
                }
                "8" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // A drawable ID, which is only read as an image because paymentType is set to
                    // Sources just above.
                    paymentIcon = R.drawable.ic_google_pay
                }
                "9", "10" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Code "9" also takes the first branch below, so it gets the paid-time and
                    // image rows instead of the Sources path.
                    paymentIcon = R.drawable.ic_payme
                }
                "11" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // The same drawable as code "21" further down.
                    paymentIcon = R.drawable.ic_order_list_alipay_cn
                }
                "12" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // The same drawable as code "22" below.
                    paymentIcon = R.drawable.ic_order_list_alipayhk
                }
                "22" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Shares its drawable with code "12".
                    paymentIcon = R.drawable.ic_order_list_alipayhk
                }
                "13" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.icon_fps_logo
                }
                "15", "16", "17" -> {
                    // Three codes share one text label and stay Copy, so they take the legacy card
                    // path.
                    paymentIcon =
                        R.string.TXT_Order_Payment_GlobalPayment
                }
                "18" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // The only Sources code that also gets the extra hint row further down.
                    paymentIcon = R.drawable.octopus
                }
                "19" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.icon_atome
                }
                "20" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_ipay_88
                }
                "21" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Shares its drawable with code "11".
                    paymentIcon = R.drawable.ic_order_list_alipay_cn
                }
                "23" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.icon_yedpay_wechatpay
                }
                "24" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.icon_yedpay_unionpay
                }
                "25" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Codes "25" to "36" each map to their own drawable, all with the Sources
                    // style.
                    paymentIcon = R.drawable.ic_xendit_bca
                }
                "26" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_xendit_bri
                }
                "27" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_xendit_bni
                }
                "28" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_xendit_mandiri
                }
                "29" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_xendit_permata
                }
                "30" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_xendit_ovo
                }
                "31" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_xendit_dana
                }
                "32" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_xendit_linkaja
                }
                "33" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_xendit_shopee
                }
                "34" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_icon_xendit_alfamart
                }
                "35" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_icon_xendit_indomaret
                }
                "36" -> {
                    paymentType =
                        OrderCellActionType.Sources
                    // Drawable read as an image.
                    paymentIcon = R.drawable.ic_tapngologo
                }
                else -> {
                }
            }

            // A missing account counts as not master. The flag controls the payment row's bottom
            // line and the store row further down.
            val isMasterAccount = App.me.account?.isMaster == true
            // These two codes bypass the Sources/legacy split: a raw payment row, then optional
            // paid-time and image rows.
            if (order.paymentType == "2" || order.paymentType == "9") {
                // Bank transfer / PayMe
                data.add(
                    OrderCellLayoutModel(
                        R.string.TXT_ORDER_Payment_method,
                        paymentIcon,
                        paymentType,
                        OrderCellType.OrderDetail,
                        false
                    )
                )

                // The paid-time row is added only when a confirm time exists; an empty string
                // skips it.
                if (order.getConfirmDisplayTime().isNotEmpty()) {
                    // The template string is passed through inject with the confirm time under the
                    // key "time".
                    val paidTime =
                        activity.getString(R.string.TXT_Order_Detail_Paid_Time_Title).inject(
                            hashMapOf(
                                "time" to order.getConfirmDisplayTime()
                            )
                        )
                    // An untitled, copyable line placed under the payment method.
                    data.add(
                        OrderCellLayoutModel(
                            -1,
                            paidTime,
                            OrderCellActionType.Copy,
                            OrderCellType.OrderDetail,
                            false
                        )
                    )
                }

                // The image row needs both a servingUrl and a status equal to the Done or PAID
                // state value; this compares raw status rather than getOrderStates.
                if (order.servingUrl != null && (order.status == OrderStateType.Done.state || order.status == OrderStateType.PAID.state)) {
                    // The URL is the content, and OpenAndImage lets the row show and open it. It
                    // is the only row in this branch with a bottom line.
                    data.add(
                        OrderCellLayoutModel(
                            -1,
                            order.servingUrl,
                            OrderCellActionType.OpenAndImage,
                            OrderCellType.OrderDetail,
                            true
                        )
                    )
                }

            } else {
                // Sources codes get a compact single row with an icon. Its bottom line is drawn
                // only for master accounts, the same condition that adds the store row after it.
                if (paymentType == OrderCellActionType.Sources) {
                    // 使用新的支付信息部分
                    data.add(
                        OrderCellLayoutModel(
                            R.string.TXT_ORDER_Payment_method,
                            paymentIcon,
                            paymentType,
                            OrderCellType.OrderDetail,
                            isMasterAccount
                        )
                    )
                } else {
                    // 旧的显示方式
                    val paymentDetail = OrderDetailDiscountDetailModel()
                    // The legacy path builds a card like the amount card, with the payment name as
                    // header and optional card-type and installment rows.
                    paymentDetail.sectionTitle =
                        activity.getString(R.string.TXT_ORDER_Payment_method)
                    // paymentIcon is a string ID or -1 on this path, so -1 gives an empty header
                    // value instead of a failed resource lookup.
                    if (paymentIcon > -1) {
                        paymentDetail.sectionMsg =
                            activity.getString(paymentIcon)
                    } else {
                        paymentDetail.sectionMsg = ""
                    }

                    // The card-type row is added only when cardType is non-empty.
                    if (order.cardType.isNotEmpty()) {
                        val cardType = DiscoutDetailModel()
                        cardType.title =
                            activity.getString(R.string.TXT_Order_Payment_Card_Type_Title)
                        cardType.message = order.cardType
                        paymentDetail.offerEnjoyedArray.add(cardType)
                    }
                    // A period of zero or less adds no installment row.
                    if (order.installmentPeriod > 0) {
                        val installmentPeriod = DiscoutDetailModel()
                        installmentPeriod.title =
                            activity.getString(R.string.TXT_Order_Payment_Installment_Period_Title)
                        installmentPeriod.message = order.installmentPeriod.toString()
                        paymentDetail.offerEnjoyedArray.add(installmentPeriod)
                    }

                    // Reuses the AmountDetail cell type so the card renders like the amount
                    // breakdown.
                    data.add(
                        OrderCellLayoutModel(
                            R.string.TXT_ORDER_Payment_method,
                            paymentDetail,
                            OrderCellActionType.Normal,
                            OrderCellType.AmountDetail,
                            true
                        )
                    )
                }
                // Runs after either payment row, so for code "18" the hint sits directly under the
                // Sources row.
                if (order.paymentType == "18") {
                    // A fixed localised hint; it does not include the order amount itself.
                    val hintText =
                        activity.getString(R.string.TXT_Store_Payment_Octopus_Order_Amount_Hint)
                    data.add(
                        OrderCellLayoutModel(
                            -1,
                            hintText,
                            OrderCellActionType.Normal,
                            OrderCellType.OrderDetail,
                            false
                        )
                    )
                }
            }

            // 門店信息部分
            if (isMasterAccount) {
                // Only master accounts see which store handled the order, and this row has no
                // bottom line.
                data.add(
                    OrderCellLayoutModel(
                        R.string.TXT_Order_Detail_Section_Store_Child_Name,
                        order.storeUsername,
                        OrderCellActionType.Copy,
                        OrderCellType.OrderDetail,
                        false
                    )
                )
            }

            // 顧客信息部分
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_Order_Detail_Customer_Header_Title,
                    null,
                    OrderCellActionType.Normal,
                    OrderCellType.Header,
                    false
                )
            )
            // Buyer name is firstName and lastName joined with no separator; a null lastName adds
            // nothing.
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_STORE_Delivery_Name,
                    order.buyInfo.firstName + (order.buyInfo.lastName ?: ""),
                    OrderCellActionType.Copy,
                    OrderCellType.ReceiverDetails,
                    true
                )
            )
            // The phone row's action lets the UI offer call or chat rather than copy.
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_STORE_Delivery_Phone,
                    order.buyInfo.phone,
                    OrderCellActionType.ChangeCallAndChat,
                    OrderCellType.ReceiverDetails,
                    true
                )
            )
            // No bottom line, since the edit row or the next header follows.
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_ORDER_Email,
                    order.buyInfo.email,
                    OrderCellActionType.Copy,
                    OrderCellType.ReceiverDetails,
                    false
                )
            )

            // Editing customer details needs all of these: a non-enterprise user, a non-final
            // state and a non-member order.
            if (!App.me.isEnterpriseUser()) {
                // not enterprise user, can edit customer detail
                if (order.getOrderStates() != OrderStateType.Done && order.getOrderStates() != OrderStateType.Failed && !order.isMember) {
                    data.add(
                        OrderCellLayoutModel(
                            R.string.TXT_Order_Detail_Edit_Customer_Info_Title,
                            null,
                            OrderCellActionType.EditCustomerDetail,
                            OrderCellType.EditReceiverDetail,
                            false
                        )
                    )
                }
            }

            // 收件信息部分
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_Order_Detail_Receiver_Details,
                    null,
                    OrderCellActionType.Normal,
                    OrderCellType.Header,
                    false
                )
            )

            // 收件人姓名
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_Order_Detail_Receiver_Name,
                    order.receiverInfo.firstName + " " + (order.receiverInfo.lastName ?: ""),
                    OrderCellActionType.Copy,
                    OrderCellType.ReceiverDetails,
                    true
                )
            )
            // 收件人手机号
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_Order_Detail_Receiver_Phone_Title,
                    order.receiverInfo.phone,
                    OrderCellActionType.ChangeCallAndChat,
                    OrderCellType.ReceiverDetails,
                    true
                )
            )
            // 送货方式
            if (order.itemShippingOption?.option != null) {
                // Added only when the shipping option has a non-null option value; the delivery
                // fee itself is shown in the amount card.
                data.add(
                    OrderCellLayoutModel(
                        R.string.TXT_ORDER_Delivery_method,
                        order.itemShippingOption?.option,
                        OrderCellActionType.Copy,
                        OrderCellType.ShippingMethod,
                        true
                    )
                )
            }

            // 送货方式是 EF Locker
            if (order.receiverInfo.hasSpareAddress) {
                // With a spare address the address is split into three rows: a titled label with
                // empty content, then two SubInfo rows. Only the last of these draws a bottom
                // line.
                data.add(
                    OrderCellLayoutModel(
                        R.string.TXT_ORDER_Address,
                        "",
                        OrderCellActionType.Normal,
                        OrderCellType.ReceiverDetails,
                        hasBottomLine = false
                    )
                )
                // Each SubInfo row carries a Pair of localised label and address text.
                val hotTitle =
                    activity.getString(R.string.TXT_Order_Detail_EFLocker_Hot_Title)
                data.add(
                    OrderCellLayoutModel(
                        -1,
                        Pair(hotTitle, order.receiverInfo.address),
                        OrderCellActionType.Copy,
                        OrderCellType.SubInfo,
                        hasBottomLine = false
                    )
                )
                // The backup label is paired with the spare address; null becomes an empty string.
                val backupTitle =
                    activity.getString(R.string.TXT_Order_Detail_EFLocker_Backup_Title)
                // Closes the address group with the bottom line that the rows above leave out.
                data.add(
                    OrderCellLayoutModel(
                        -1,
                        Pair(backupTitle, order.receiverInfo.spareAddress ?: ""),
                        OrderCellActionType.Copy,
                        OrderCellType.SubInfo,
                        hasBottomLine = true
                    )
                )
            } else {
                // Without a spare address, one copyable address row is used.
                data.add(
                    OrderCellLayoutModel(
                        R.string.TXT_ORDER_Address,
                        order.receiverInfo.address,
                        OrderCellActionType.Copy,
                        OrderCellType.ReceiverDetails,
                        true
                    )
                )
            }

            // 买家留言
            if (order.getHasRemark()) {
                // Shown only when getHasRemark is true; a null remark still renders as an empty
                // string.
                data.add(
                    OrderCellLayoutModel(
                        R.string.TXT_Order_Detail_Buyer_Remark,
                        order.remark ?: "",
                        OrderCellActionType.Copy,
                        OrderCellType.OrderDetail,
                        hasBottomLine = true
                    )
                )
            }

            // 卖家留言
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_Order_Detail_Merchant_Remark,
                    order.sellernote,
                    OrderCellActionType.Copy,
                    OrderCellType.OrderDetail,
                    hasBottomLine = false
                )
            )

            // Receiver details can be edited on any non-final order, with no enterprise or member
            // check, unlike the customer edit row.
            if (order.getOrderStates() != OrderStateType.Done && order.getOrderStates() != OrderStateType.Failed) {
                data.add(
                    OrderCellLayoutModel(
                        R.string.TXT_Order_Detail_Edit_Receiver_Title,
                        null,
                        OrderCellActionType.EditReceiverDetail,
                        OrderCellType.EditReceiverDetail,
                        hasBottomLine = false
                    )
                )
            }

            // 已购物品信息部分
            data.add(
                OrderCellLayoutModel(
                    R.string.TXT_Order_Purchased_Items_Title,
                    null,
                    OrderCellActionType.Normal,
                    OrderCellType.Header,
                    false
                )
            )

            // A null item list adds no item rows, but the purchased-items header above is still
            // added.
            order.items?.let { items ->
                for (i in items.indices) {
                    // Each row gets the order currency with the item, so the renderer can price
                    // it.
                    val item = items[i]
                    // Every item except the last draws a bottom line. With 3 items, indices 0 and
                    // 1 get true and index 2 gets false.
                    data.add(
                        OrderCellLayoutModel(
                            -1,
                            Pair(order.currency, item),
                            OrderCellActionType.Normal,
                            OrderCellType.PurchasedItems,
                            hasBottomLine = i != (order.items?.size ?: 0) - 1
                        )
                    )
                }
            }

            // The member section needs a subscription whose isShopPlanUp is true, a non-null
            // non-enterprise account, and a member order.
            if (App.me.currentSubscription != null && App.me.currentSubscription!!.isShopPlanUp()) {
                // This reads isEnterpriseUser on the account, while the customer edit check above
                // calls App.me.isEnterpriseUser().
                if (App.me.account != null && !App.me.account!!.isEnterpriseUser) {
                    if (order.isMember) {
                        // A header with no bottom line, followed directly by the member row.
                        data.add(
                            OrderCellLayoutModel(
                                R.string.TXT_Order_Detail_Member_Info,
                                null,
                                OrderCellActionType.Normal,
                                OrderCellType.Header,
                                hasBottomLine = false
                            )
                        )
                        // order.customer is the content, opened via the Open action.
                        data.add(
                            OrderCellLayoutModel(
                                -1,
                                order.customer,
                                OrderCellActionType.Open,
                                OrderCellType.Member,
                                hasBottomLine = false
                            )
                        )
                    }
                }
            }
            // The list returned is the same instance that was built above; the caller owns it from
            // here on.
            return data
        }
    }
}

/*
 * Binds one product row in an ad product picker, showing its first photo, title, price, sales,
 * stock and a selection mark, and reports taps on the row through didSelectedCallback. Each bind
 * first resets the background, colours and visibilities, because the holder's views can still hold
 * state from an earlier bind. The price and stock block runs only when itemOptions is non-empty.
 * The selection mark is drawn only when the row is published, which is decided earlier in the same
 * bind. The callback is read at click time, so it may be set before or after binding.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View

import androidx.core.content.ContextCompat

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.inject

import kotlinx.android.synthetic.main.cell_create_ad_product.*

class CreateAdProductItemCell: SimpleCell<CreateAdProductModel>{

    // Called on a tap anywhere on the row with the bound position and this cell's model; while
    // null, taps do nothing.
    var didSelectedCallback: ((Int, CreateAdProductModel) -> Unit)? = null

    constructor(data: CreateAdProductModel): super(data)

    override fun getLayoutRes(): Int {
        return R.layout.cell_create_ad_product
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.run {
            // Resets to white so a row bound earlier as selected does not keep the theme tint that
            // the selected branch below applies.
            rootView.setBackgroundResource(R.color.COLOR_White)
            // The image is loaded only when at least one photo exists; with no photos, no load
            // call is made.
            if (!item.adProductModel.itemPhotos.isNullOrEmpty()) {
                val item = item.adProductModel.itemPhotos[0]
                ImageUtils.load(
                    item,
                    imageView,
                    ImageUtils.ImageType.raw
                )
            }
            stockTextView.setTextColor(ColorUtils.shared.getColor(context,R.color.grey6c))
            if (App.me.account?.isMadiaConfig == true) {
                stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
            }else if (App.me.account?.isMaBelleConfig == true) {
                stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
            }

            nameView.text = item.adProductModel.itemTitle
            // This visibility also gates the selection block further down, so unpublished rows
            // never get a selection mark.
            if (item.adProductModel.isPublished) {
                selectView.visibility = View.VISIBLE
                draftView.visibility = View.GONE
            } else {
                selectView.visibility = View.GONE
                draftView.visibility = View.VISIBLE
            }
            // Hides every price, sold and stock view; only the itemOptions branch below turns them
            // on again.
            discountPriceView.visibility = View.GONE
            originPriceView.visibility = View.GONE
            soldLineView.visibility = View.GONE
            stockTextView.visibility = View.GONE
            stockAlertImageView.visibility = View.GONE

            // Price
            val option = item.adProductModel.itemOptions
            if (option.isNotEmpty()) {
                val firstOption = option.first()
                // The first option alone decides the discount layout. For example, an original
                // price of 120 against an option price of 99 makes the current price red and also
                // shows the original price.
                if (firstOption.has_member_price || (firstOption.option_original_price != firstOption.option_price) || firstOption.hasTierPrice) {
                    discountPriceView.visibility = View.VISIBLE
                    discountPriceView.setTextColor(ColorUtils.shared.getColor(context,R.color.COLOR_Action_Red))
                    // With several options the price goes through the "up" template, whose "price"
                    // placeholder is filled by inject.
                    if (option.size > 1) {
                        discountPriceView.text = "${item.adProductModel.itemCurrency} ${context.getString(R.string.TXT_Product_Price_Up_Title).inject(hashMapOf("price" to item.adProductModel.getDisplayItemPrice()))}"
                    } else {
                        discountPriceView.text = "${item.adProductModel.itemCurrency} ${item.adProductModel.getDisplayItemPrice()}"
                    }
                    // An original price of exactly -1.0 shows the
                    // TXT_Product_Price_On_Result_Title text instead of a number.
                    if (item.adProductModel.getItemOriginalPrice() == -1.0) {
                        originPriceView.text = context.getString(R.string.TXT_Product_Price_On_Result_Title)
                    } else {
                        val price = item.adProductModel.getItemOriginalPrice().getFormattedPrice()
                        originPriceView.text = "${item.adProductModel.itemCurrency} $price"
                    }
                    originPriceView.visibility = View.VISIBLE
                } else {
                    // The no-discount case shows a single price in the main blue colour, taken
                    // from the original price.
                    discountPriceView.visibility = View.VISIBLE
                    discountPriceView.setTextColor(ColorUtils.shared.getColor(context,R.color.COLOR_Main_Blue_Text))
                    if (item.adProductModel.getItemOriginalPrice() == -1.0) {
                        discountPriceView.text = context.getString(R.string.TXT_Product_Price_On_Result_Title)
                    } else {
                        val price = item.adProductModel.getItemOriginalPrice().getFormattedPrice()
                        discountPriceView.text = "${item.adProductModel.itemCurrency} $price"
                    }
                    originPriceView.visibility = View.GONE
                }

                // A quantity of -1 means unlimited supply
                var soldCount = 0
                // Sums stock across all options, and any -1 stops the loop and marks the supply
                // unlimited. For example, quantities 3, 0 and 5 give 8, while 3, -1 and 5 give -1.
                for (it in item.adProductModel.itemOptions) {
                    if (it.option_quantity == -1) {
                        soldCount = -1
                        break
                    } else {
                        soldCount += it.option_quantity
                    }
                }

                // The sales text comes from numSold and does not depend on the summed stock.
                soldTextView.text = "${item.adProductModel.numSold} ${context.getString(R.string.TXT_ITEM_Item_Sales)}"
                if (soldCount != -1){
                    // A total of zero shows the out-of-stock wording, which differs for child
                    // stores, in red with the alert icon.
                    if (soldCount == 0) {
                        if (App.me.account?.isChildStore == true) {
                            stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
                        } else {
                            stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock)
                        }
                        stockTextView.setTextColor(ColorUtils.shared.getColor(context,R.color.COLOR_Action_Red))
                        stockAlertImageView.visibility = View.VISIBLE
                    } else {
                        stockTextView.text = "$soldCount ${context.getString(R.string.TXT_ITEM_Item_stock)}"
                    }
                } else {
                    stockTextView.text = context.getString(R.string.TXT_ITEM_Item_unlimited_supply)
                }
                // The sold and stock lines become visible only when options exist.
                soldLineView.visibility = View.VISIBLE
                stockTextView.visibility = View.VISIBLE
            }
            // Relies on the publish check above having already set this visibility in this bind.
            if (selectView.visibility == View.VISIBLE) {
                if (item.isSelected) {
                    selectView.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.as_ic_select
                        )
                    )
                    // Only enterprise users get the theme primary tint on the selected icon; for
                    // others the drawable is left untinted.
                    if (App.me.isEnterpriseUser()) {
                        selectView.setColorFilter(
                            PorterDuffColorFilter(
                                ColorUtils.shared.queryThemePrimaryColor(
                                    context
                                ), PorterDuff.Mode.SRC_IN
                            )
                        )
                    }
                    rootView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
                } else {
                    selectView.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.bc_btn_choice_blank
                        )
                    )
                }
            }
            // The listener captures the position of this bind, so the callback receives the row
            // index as it was at that time.
            rootView.setOnClickListener {
                didSelectedCallback?.invoke(
                    position, item
                )
            }
        }
    }

}

/*
 * Binds one product row in a category product list: it shows the first photo, the title, the
 * price, the sold count and stock, and a draft badge, and in selection mode a checkbox, an "added"
 * badge and a background colour. The price and stock come from the item's options. The views are
 * hidden first and then shown again only where they apply. Tapping the row sends the position and
 * model to the callback. isShowActionView must be set before binding, because it decides whether
 * the selection part runs.
 */
package com.garmerel.boutir.activity.product.category.cell

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject

import kotlinx.android.synthetic.main.cell_category_add_product.*

class CategoryProductNewCell(data: SubCateProductModel, val callback: SimpleCellInterface?) :
    SimpleCell<SubCateProductModel>(data) {
   // When true, binding returns right after the click listener is set, with the checkbox and added
   // badge hidden and the background left as it is.
   var isShowActionView: Boolean = false

    override fun getLayoutRes(): Int {
        return R.layout.cell_category_add_product
    }

    override fun onBindViewHolder(viewHolder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val holder = viewHolder
        val item = item.productItem
        var imgUrl: String? = null
        if(!item.itemPhotos.isNullOrEmpty()){
            imgUrl = item.itemPhotos!![0]
            ImageUtils.load(imgUrl, holder.imageView, ImageUtils.ImageType.raw)
        }
        holder.stockTextView.setTextColor(ColorUtils.shared.getColor(context, R.color.grey6c))
        if (App.me.account?.isMadiaConfig == true || App.me.account?.isMaBelleConfig == true) {
            holder.stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
        }
        holder.nameView.text = item.itemTitle

        // Every price and stock view starts hidden, so a reused holder keeps none of the previous
        // row's values; only the options branch below shows them again.
        holder.discountPriceView.visibility = View.GONE
        holder.originPriceView.visibility = View.GONE
        holder.soldLineView.visibility = View.GONE
        holder.stockTextView.visibility = View.GONE
        holder.stockAlertImageView.visibility = View.GONE

        if (item.itemOptions.isNotEmpty()) {

            // Only the first option decides whether a discount is shown: a member price, a tier
            // price, or a selling price that differs from the original price. For example,
            // original 100 and price 80 shows 80 in red with 100 beside it.
            val option = item.itemOptions.first()
            if (option.has_member_price
                || (option.option_original_price != option.option_price || option.hasTierPrice)
            ) {
                holder.discountPriceView.visibility = View.VISIBLE
                holder.discountPriceView.setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Action_Red))
                // With more than one option, the display price is put into the "up" template under
                // the key "price".
                if (item.itemOptions.size > 1) {
                    holder.discountPriceView.text = "${item.itemCurrency} ${context.getString(R.string.TXT_Product_Price_Up_Title).inject(hashMapOf("price" to item.getDisplayItemPrice()))}"
                } else {
                    holder.discountPriceView.text = "${item.itemCurrency} ${item.getDisplayItemPrice()}"
                }
                // An original price of -1.0 shows the price-on-result text instead of a number.
                if(item.getItemOriginalPrice() == -1.0){
                    holder.originPriceView.setText( context.getString(R.string.TXT_Product_Price_On_Result_Title))
                }else{
                    val originalPrice = item.getItemOriginalPrice().getFormattedPrice()
                    holder.originPriceView.text = "${item.itemCurrency} $originalPrice"
                }
                holder.originPriceView.visibility = View.VISIBLE

            } else {
                // 不定價
                if(item.getItemOriginalPrice() == -1.0){
                    holder.discountPriceView.text = context.getString(R.string.TXT_Product_Price_On_Result_Title)
                }
                else{
                    val originalPrice = item.getItemOriginalPrice().getFormattedPrice()
                    holder.discountPriceView.text = "${item.itemCurrency} $originalPrice"
                }
                holder.discountPriceView.setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Main_Blue_Text))
                holder.discountPriceView.visibility = View.VISIBLE
                holder.originPriceView.visibility = View.GONE
            }

            // Adds up option_quantity over all options. Any -1 means unlimited supply and ends the
            // loop. For example, quantities 3, 0, 5 give 8, and 3, -1 gives unlimited.
            var numSold = 0
            for (option in item.itemOptions) {
                if(option.option_quantity == -1 ){
                    numSold = -1
                    break
                }
                numSold += option.option_quantity
            }
            // The sold label uses item.numSold, not the local stock total numSold.
            holder.soldTextView.setText("${item.numSold} ${context.getString(R.string.TXT_ITEM_Item_Sales)}")
            if (numSold != -1){
                // A total of 0 shows the out-of-stock text in red with the alert icon; child-store
                // accounts get the alternate wording.
                if (numSold == 0) {
                    if(App.me.account?.isChildStore == true){
                        holder.stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
                    }
                    else{
                        holder.stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock)
                    }

                    holder.stockTextView.setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Action_Red))
                    holder.stockAlertImageView.visibility = View.VISIBLE
                } else {
                    holder.stockTextView.text = "${numSold} ${context.getString(R.string.TXT_ITEM_Item_stock)}"

                }
            }else {
                holder.stockTextView.text = context.getString(R.string.TXT_ITEM_Item_unlimited_supply)
            }
            holder.soldLineView.visibility = View.VISIBLE
            holder.stockTextView.visibility = View.VISIBLE

        }
        // Unpublished items show the draft badge.
        holder.draftView.visibility = if (!item.isPublished) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (callback != null) {
            // The position captured at bind time is sent along with the cell's model.
            holder.rootView.setOnClickListener {
                callback?.callback(Pair(position, this.item))
            }
        }

        if(isShowActionView){
            holder.selectView.visibility = View.GONE
            holder.addedView.visibility = View.GONE
            return
        }
        holder.addedView.visibility = if (this.item.isAdded) View.VISIBLE else View.GONE
        if (this.item.isSelected) {
            holder.selectView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.as_ic_select))
        }
        else {
            holder.selectView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bc_btn_choice_blank))
        }
        // Enterprise users get the checkbox tinted with the theme's primary colour.
        if(App.me.isEnterpriseUser()){
            holder.selectView.colorFilter = PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(context), PorterDuff.Mode.SRC_IN)
        }


        // Background order: added items are grey, otherwise selected items get the theme's light
        // colour, otherwise white.
        if(this.item.isAdded){
            holder.rootView.setBackgroundColor(ColorUtils.shared.getColor(context, R.color.COLOR_Main_Grey_F8))
        }
        else{
            if(this.item.isSelected){
                holder.rootView.setBackgroundColor(
                    ColorUtils.shared.queryThemeLightColor(context)
                )
            }
            else{
                holder.rootView.setBackgroundColor(
                    ColorUtils.shared.getColor(
                        context,
                        R.color.COLOR_White
                    )
                )
            }
            
        }

        // Added items cannot be picked again, so their checkbox is hidden.
        holder.selectView.isVisible = !this.item.isAdded
    }
}

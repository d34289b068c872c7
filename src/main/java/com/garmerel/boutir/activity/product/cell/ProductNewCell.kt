/*
 * Binds one product into a list row, filling in the photo, pin badge, title, price pair, sales and
 * stock line, and the share, full-screen, select and reorder controls. onBindViewHolder runs top
 * to bottom, and later steps override earlier ones. The price and stock views are hidden first and
 * shown again only when the product has options. The reorder block hides controls that were set
 * visible above it. The caller sets the public flags and callbacks before binding. isSelected
 * lives in the cell, is flipped by row taps and is read by updateSelectViewVisibility at the end
 * of every bind.
 */
package com.garmerel.boutir.activity.product.cell

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.theme.ThemeTextView

/**
 * Wraps one ProductModel, which the bind code reads as item.
 */
class ProductNewCell (data: ProductModel): SimpleCell<ProductModel>(data) {

    /**
     * The layout must contain every view id looked up in onBindViewHolder, because each
     * findViewById result is used without a null check.
     */
    override fun getLayoutRes(): Int {
        return R.layout.cell_product_new
    }

    /**
     * When true, the full-screen button is shown with a click listener, unless reorder mode hides
     * it again.
     */
    var showFullScreenButton = false
    var showShareButton = true
    /**
     * Selection is kept on the cell, not on the model; a row tap inverts it when only
     * onCellSelected is set.
     */
    var isSelected = false
    /**
     * In reorder mode, the share, select, added and full-screen views are hidden and the reorder
     * button is shown. isDisableReOrder hides the reorder button as well.
     */
    var isReOrder = false
    var isDisableReOrder = false

    /**
     * When onCellClicked is set, it takes precedence over onCellSelected in the row click handler.
     */
    var onCellClicked: ((model: ProductModel) -> Unit)? = null
    var onFullScreenBtnClicked: ((model: ProductModel) -> Unit)? = null
    var onClickedShare: ((model: ProductModel) -> Unit)? = null
    var onCellSelected: ((model: ProductModel, selected: Boolean) -> Unit)? = null

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {

        // Only the first photo is loaded; with a null or empty list, no load is made and the image
        // view is left as it is.
        if (!item.itemPhotos.isNullOrEmpty()) {
            ImageUtils.load(
                item.itemPhotos[0],
                holder.containerView.findViewById(R.id.imageView),
                ImageUtils.ImageType.raw
            )
        }

        holder.containerView.findViewById<ImageView>(R.id.pinView).visibility =
            if (item.isPin) View.VISIBLE else View.GONE

        // SRC_IN keeps the icon's shape (alpha) but paints it entirely in the theme's primary
        // color.
        holder.containerView.findViewById<ImageView>(R.id.fullScreenBtnView).colorFilter =
            PorterDuffColorFilter(
                ColorUtils.shared.queryThemePrimaryColor(context),
                PorterDuff.Mode.SRC_IN
            )

        holder.containerView.findViewById<ImageView>(R.id.shareBtnView).colorFilter =
            PorterDuffColorFilter(
                ColorUtils.shared.queryThemePrimaryColor(context),
                PorterDuff.Mode.SRC_IN
            )

        // Resets the grey color because the out-of-stock path below paints this view red, and a
        // reused row would otherwise keep that color.
        holder.containerView.findViewById<ThemeTextView>(R.id.stockTextView)
            .setTextColor(ColorUtils.shared.getColor(context, R.color.grey6c))

        // Both account configurations get the same string; when the product has options, the stock
        // text is set again below.
        if (App.me.account?.isMadiaConfig == true) {
            holder.containerView.findViewById<ThemeTextView>(R.id.stockTextView)
                .text = context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
        } else if (App.me.account?.isMaBelleConfig == true) {
            holder.containerView.findViewById<ThemeTextView>(R.id.stockTextView)
                .text = context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
        }

        holder.containerView.findViewById<ThemeTextView>(R.id.nameView).text = item.itemTitle

        // Read once here and used later to decide whether the share button is shown.
        val published = item.isPublished
        if (showFullScreenButton) {
            holder.containerView.findViewById<ImageView>(R.id.fullScreenBtnView).visibility =
                View.VISIBLE
            holder.containerView.findViewById<ImageView>(R.id.fullScreenBtnView)
                .setOnClickListener {
                    onFullScreenBtnClicked?.invoke(item)
                }

            holder.containerView.findViewById<ImageView>(R.id.shareBtnView).visibility = View.GONE
        } else {
            holder.containerView.findViewById<ImageView>(R.id.fullScreenBtnView).visibility =
                View.GONE
        }

        // product price
        holder.containerView.findViewById<ThemeTextView>(R.id.discountPriceView).visibility =
            View.GONE
        // Price and stock views start hidden so a reused row shows nothing from its previous item;
        // the options block below turns them back on.
        holder.containerView.findViewById<ThemeTextView>(R.id.originPriceView).visibility =
            View.GONE
        holder.containerView.findViewById<ThemeTextView>(R.id.soldLineView).visibility = View.GONE
        holder.containerView.findViewById<ThemeTextView>(R.id.stockTextView).visibility = View.GONE
        holder.containerView.findViewById<AppCompatImageView>(R.id.stockAlertImageView).visibility =
            View.GONE

        // Only the first option decides whether the row is shown as discounted. For example,
        // option_price 80 with option_original_price 100 gives hasSales, so a red current price
        // and a struck-through original price are shown.
        if (item.itemOptions.isNotEmpty()) {
            var hasPromotionPrice = item.itemOptions[0].has_member_price
            var hasSales =
                item.itemOptions[0].option_original_price != item.itemOptions[0].option_price
            val hasTierPrice = item.itemOptions[0].hasTierPrice
            if (hasPromotionPrice || hasSales || hasTierPrice) {
                holder.containerView.findViewById<ThemeTextView>(R.id.discountPriceView).visibility =
                    View.VISIBLE
                holder.containerView.findViewById<ThemeTextView>(R.id.discountPriceView)
                    .setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Action_Red))
                // With more than one option, the display price is passed under the key "price"
                // into the up-to template, instead of being shown bare.
                if (item.itemOptions.size > 1) {
                    holder.containerView.findViewById<ThemeTextView>(R.id.discountPriceView)
                        .text = "${item.itemCurrency} ${context.getString(R.string.TXT_Product_Price_Up_Title).inject(hashMapOf("price" to item.getDisplayItemPrice()))}"
                } else {
                    holder.containerView.findViewById<ThemeTextView>(R.id.discountPriceView)
                        .text = "${item.itemCurrency} ${item.getDisplayItemPrice()}"
                }

                // A return value of -1.0 from getItemOriginalPrice makes the row show a text
                // resource in place of a number.
                if (item.getItemOriginalPrice() == -1.0) {
                    holder.containerView.findViewById<ThemeTextView>(R.id.originPriceView).text =
                        context.getString(R.string.TXT_Product_Price_On_Result_Title)
                } else {
                    val originPrice = getFormattedPrice(item.getItemOriginalPrice())
                    holder.containerView.findViewById<ThemeTextView>(R.id.originPriceView).text =
                        "${item.itemCurrency} $originPrice"
                }

                holder.containerView.findViewById<ThemeTextView>(R.id.originPriceView).visibility =
                    View.VISIBLE
            } else {
                // Not discounted: a single blue price built from the original price is shown, and
                // the second price view stays hidden.
                holder.containerView.findViewById<ThemeTextView>(R.id.discountPriceView).visibility =
                    View.VISIBLE
                holder.containerView.findViewById<ThemeTextView>(R.id.discountPriceView)
                    .setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Main_Blue_Text))
                if (item.getItemOriginalPrice() == -1.0) {
                    holder.containerView.findViewById<ThemeTextView>(R.id.discountPriceView).text =
                        context.getString(R.string.TXT_Product_Price_On_Result_Title)
                } else {
                    val originalPrice = getFormattedPrice(item.getItemOriginalPrice())
                    holder.containerView.findViewById<ThemeTextView>(R.id.discountPriceView).text =
                        "${item.itemCurrency} $originalPrice"
                }

                holder.containerView.findViewById<ThemeTextView>(R.id.originPriceView).visibility =
                    View.GONE

            }

            // Adds up the quantities of all options. Any option with quantity -1 makes the total
            // -1, which is shown as unlimited, and stops the loop. For example, 3, 0 and 5 give 8,
            // while 3 and -1 give -1.
            var count = 0
            for (optionModel in item.itemOptions) {
                if (optionModel.option_quantity == -1) {
                    count = -1
                    break
                }
                count += optionModel.option_quantity
            }

            holder.containerView.findViewById<ThemeTextView>(R.id.soldTextView).text =
                "${item.numSold} ${context.getString(R.string.TXT_ITEM_Item_Sales)}"

            // A total of 0 shows the out-of-stock text in red with the alert icon; child stores
            // get the alternate string.
            if (count != -1) {
                if (count == 0) {
                    if (App.me.account?.isChildStore == true) {
                        holder.containerView.findViewById<ThemeTextView>(R.id.stockTextView).text =
                            context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
                    } else {
                        holder.containerView.findViewById<ThemeTextView>(R.id.stockTextView).text =
                            context.getString(R.string.TXT_ITEM_Out_stock)
                    }
                    holder.containerView.findViewById<ThemeTextView>(R.id.stockTextView)
                        .setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Action_Red))
                    holder.containerView.findViewById<AppCompatImageView>(R.id.stockAlertImageView).visibility =
                        View.VISIBLE
                } else {
                    holder.containerView.findViewById<ThemeTextView>(R.id.stockTextView).text =
                        "$count ${context.getString(R.string.TXT_ITEM_Item_stock)}"
                }
            } else {
                holder.containerView.findViewById<ThemeTextView>(R.id.stockTextView).text =
                    context.getString(R.string.TXT_ITEM_Item_unlimited_supply)
            }

            holder.containerView.findViewById<ThemeTextView>(R.id.soldLineView).visibility =
                View.VISIBLE
            holder.containerView.findViewById<ThemeTextView>(R.id.stockTextView).visibility =
                View.VISIBLE

        }

        // This runs after the full-screen block, so it alone sets the share button here, and only
        // the reorder block can hide it afterwards.
        if (showShareButton && published) {
            holder.containerView.findViewById<ImageView>(R.id.shareBtnView).visibility = View.VISIBLE
            // This empty listener is replaced at the end of the bind whenever the button is still
            // visible.
            holder.containerView.findViewById<ImageView>(R.id.shareBtnView)
                .setOnClickListener {
                }
        } else {
            holder.containerView.findViewById<ImageView>(R.id.shareBtnView).visibility = View.GONE
        }

        // Added and draft badges follow the model's flags on every bind, so a reused row never
        // keeps an old badge; reorder mode hides the added badge again below.
        holder.containerView.findViewById<RelativeLayout>(R.id.addedView).visibility =
            if (item.isAdded) View.VISIBLE else View.GONE

        holder.containerView.findViewById<TextView>(R.id.draftView).visibility =
            if (!item.isPublished) View.VISIBLE else View.GONE

        // Enterprise users get the select icon replaced and tinted with the theme color. A failure
        // here is only logged, and the bind goes on. Whether the icon is visible is decided later.
        if (App.me.isEnterpriseUser()) {
            try {
                    holder.containerView.findViewById<ImageView>(R.id.selectView).setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.as_ic_select
                        )
                    )
                    holder.containerView.findViewById<ImageView>(R.id.selectView).colorFilter =
                        PorterDuffColorFilter(
                            ColorUtils.shared.queryThemePrimaryColor(context),
                            PorterDuff.Mode.SRC_IN
                        )
            } catch (e: java.lang.Exception) {
                Log.e(context.javaClass.simpleName, "cannot filter enterprise color")
            }
        }

        // The callbacks are read when the tap happens, not at bind time. Toggling isSelected does
        // not redraw the row; the icon and background change only when the cell is bound again.
        holder.containerView.findViewById<ConstraintLayout>(R.id.rootView).setOnClickListener {
            if (onCellClicked != null) {
                onCellClicked?.invoke(item)
            } else {
                if (onCellSelected != null) {
                    isSelected = !isSelected
                    onCellSelected?.invoke(item, isSelected)
                }
            }
        }

        // Placed after the share, added and full-screen steps so its hiding overrides whatever
        // they set.
        if (isReOrder) {
            holder.containerView.findViewById<ImageView>(R.id.shareBtnView).visibility = View.GONE
            holder.containerView.findViewById<ImageView>(R.id.selectView).visibility = View.GONE
            holder.containerView.findViewById<RelativeLayout>(R.id.addedView).visibility = View.GONE
            holder.containerView.findViewById<ImageView>(R.id.fullScreenBtnView).visibility =
                View.GONE

            holder.containerView.findViewById<AppCompatImageView>(R.id.reOrderButton).visibility =
                if (isDisableReOrder) View.GONE else View.VISIBLE

        } else {
            holder.containerView.findViewById<AppCompatImageView>(R.id.reOrderButton).visibility =
                View.GONE
        }

        // Runs after the reorder block, so isSelected alone decides the select icon's final
        // visibility, even in reorder mode.
        updateSelectViewVisibility(holder, context)

        // Checks the final visibility after all overrides, so the share callback is attached only
        // when the button is actually shown.
        if (holder.containerView.findViewById<ImageView>(R.id.shareBtnView).visibility == View.VISIBLE) {
            holder.containerView.findViewById<ImageView>(R.id.shareBtnView).setOnClickListener {
                onClickedShare?.invoke(item)
            }
        }
    }

    /**
     * When selected, the select icon is shown on the theme's light background; otherwise it is
     * hidden and the row gets the white color resource.
     */
    private fun updateSelectViewVisibility(holder: SimpleViewHolder, context: Context) {
        if (isSelected) {
            holder.containerView.findViewById<ImageView>(R.id.selectView).visibility = View.VISIBLE
            holder.containerView.findViewById<ConstraintLayout>(R.id.rootView)
                .setBackgroundColor(ColorUtils.shared.queryThemeLightColor(context))
        } else {
            holder.containerView.findViewById<ImageView>(R.id.selectView).visibility = View.GONE
            holder.containerView.findViewById<ConstraintLayout>(R.id.rootView)
                .setBackgroundResource(R.color.COLOR_White)
        }
    }
}

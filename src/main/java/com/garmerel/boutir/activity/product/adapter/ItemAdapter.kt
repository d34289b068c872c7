/*
 * Binds a list of products to rows of a drag-and-drop list, filling each row with photo, title,
 * price, stock and sales text, and draft and pin markers. Because it extends the drag list
 * library's adapter, the list given at construction becomes the library's mItemList, which binding
 * and id lookup both read by position. A long press on a row opens a balloon popup whose buttons
 * send Move, Pin or Unpin with that row's position to the listener. The adapter changes no items
 * itself, and disableDrag is rewritten on every bind from the bound item's pin flag.
 */
package com.garmerel.boutir.activity.product.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.Environment
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.woxthebox.draglistview.DragItemAdapter

class ItemAdapter(
    list: MutableList<ProductModel>,
    private val listener: ((ItemAction) -> Unit),
    private val layoutId: Int,
    private val grabHandleId: Int
) : DragItemAdapter<ProductModel, ItemAdapter.ViewHolder>() {
    /**
     * Holds the pin flag of the most recently bound item, not a setting for the whole list,
     * because onBindViewHolder overwrites it each time.
     */
    var disableDrag = false

    init {
        // Assigning itemList fills the library's mItemList, which onBindViewHolder and
        // getUniqueItemId index by position.
        itemList = list
    }

    /**
     * Passing grabHandleId with false makes dragging start from the handle view rather than on
     * long press, which leaves long press free for the balloon menu.
     */
    inner class ViewHolder(itemView: View) : DragItemAdapter.ViewHolder(itemView, grabHandleId, false) {

        var rootView: View = itemView.findViewById(R.id.rootView)
        var reOrderButton: AppCompatImageView = itemView.findViewById(R.id.reOrderButton)
        var draftView: TextView = itemView.findViewById(R.id.draftView)
        var soldLineView: ThemeTextView = itemView.findViewById(R.id.soldLineView)
        var stockTextView: ThemeTextView = itemView.findViewById(R.id.stockTextView)
        var soldTextView: ThemeTextView = itemView.findViewById(R.id.soldTextView)
        var stockAlertImageView: AppCompatImageView = itemView.findViewById(R.id.stockAlertImageView)
        var discountPriceView: ThemeTextView = itemView.findViewById(R.id.discountPriceView)
        var originPriceView: ThemeTextView = itemView.findViewById(R.id.originPriceView)
        var nameView: ThemeTextView = itemView.findViewById(R.id.nameView)
        var imageView: ImageView = itemView.findViewById(R.id.imageView)
        var pinView: ImageView = itemView.findViewById(R.id.pinView)
        var popMenuLocationView: View = itemView.findViewById(R.id.popMenuLocationView)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Lets the library set up the holder for this position first; the product views are filled
        // in afterwards.
        super.onBindViewHolder(holder, position)
        val context = holder.itemView.context

        val item = mItemList[position]
        // Resets the background because holders are recycled between rows.
        holder.rootView.setBackgroundResource(R.color.COLOR_White)

        if (!item.itemPhotos.isNullOrEmpty()) {
            // Only the first photo is loaded.
            ImageUtils.load(item.itemPhotos?.get(0), holder.imageView, ImageUtils.ImageType.raw)
        }
        holder.stockTextView.setTextColor(ColorUtils.shared.getColor(context, R.color.grey6c))
        if (App.me.account?.isMadiaConfig == true) {
            holder.stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
        } else if (App.me.account?.isMaBelleConfig == true) {
            holder.stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
        }

        // On the stage environment the rank is put before the title, so rank 3 with title "Hat"
        // shows "3 - Hat".
        if(ConfigManager.shared.environment == Environment.stage)
            holder.nameView.text = "${item.rank} - ${item.itemTitle}"
        else
            holder.nameView.text = item.itemTitle

        // Everything optional is hidden first so a recycled holder keeps no visibility from its
        // previous item; an item without options shows none of these views.
        holder.discountPriceView.visibility = View.GONE
        holder.originPriceView.visibility = View.GONE
        holder.soldLineView.visibility = View.GONE
        holder.stockTextView.visibility = View.GONE
        holder.stockAlertImageView.visibility = View.GONE
        holder.pinView.visibility = View.GONE

        if (!item.itemOptions.isNullOrEmpty()) {
            val firstProductGroup = item.itemOptions[0]

            // The first option decides the layout: with no member price, no tier price and
            // original price equal to price, a single blue price is shown; otherwise a red display
            // price is shown next to the original price.
            if (
                (firstProductGroup.has_member_price == true).not() &&
                firstProductGroup.option_original_price == firstProductGroup.option_price &&
                firstProductGroup.hasTierPrice.not()
            ) {
                // An original price of -1.0 shows a text resource instead of a formatted amount.
                if (item.getItemOriginalPrice() == -1.0) {
                    holder.discountPriceView.text = context.getString(R.string.TXT_Product_Price_On_Result_Title)
                } else {
                    holder.discountPriceView.text = "${item.itemCurrency} ${getFormattedPrice(item.getItemOriginalPrice())}"
                }
                holder.discountPriceView.setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Main_Blue_Text))
                holder.discountPriceView.visibility = View.VISIBLE
                holder.originPriceView.visibility = View.GONE
            } else {
                holder.discountPriceView.visibility = View.VISIBLE
                holder.discountPriceView.setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Action_Red))
                if (item.itemOptions.size > 1) {
                    // With more than one option, the display price is injected into the string
                    // under the key "price".
                    holder.discountPriceView.text = "${item.itemCurrency} ${context.getString(R.string.TXT_Product_Price_Up_Title).inject(hashMapOf(Pair("price", item.getDisplayItemPrice())))}"
                } else {
                    holder.discountPriceView.text = "${item.itemCurrency} ${item.getDisplayItemPrice()}"
                }
                if (item.getItemOriginalPrice() == -1.0) {
                    holder.originPriceView.text = context.getString(R.string.TXT_Product_Price_On_Result_Title)
                } else {
                    holder.originPriceView.text = "${item.itemCurrency} ${getFormattedPrice(item.getItemOriginalPrice())}"
                }

                holder.originPriceView.visibility = View.VISIBLE
            }

            // -1 means unlimited supply
            var stockAmount = 0

            // Quantities are summed across options, but a single -1 makes the total -1 at once,
            // even after other options were added. For quantities 3, 0 and 5 the total is 8; for
            // 3, -1 and 5 it is -1.
            for (itemOption in item.itemOptions) {
                if (itemOption.option_quantity == -1) {
                    stockAmount = -1
                    break
                } else {
                    stockAmount += itemOption.option_quantity
                }
            }
            holder.soldTextView.text = "${item.numSold} ${context.getString(R.string.TXT_ITEM_Item_Sales)}"
            if (stockAmount != -1) {
                // A total of 0 shows the out-of-stock text in red and shows the alert icon.
                if (stockAmount != 0) {
                    holder.stockTextView.text = "$stockAmount ${context.getString(R.string.TXT_ITEM_Item_stock)}"
                } else {
                    // Child stores get a different out-of-stock string.
                    if(App.me.account?.isChildStore == true) {
                        holder.stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock_mabelle)
                    } else
                    {
                        holder.stockTextView.text = context.getString(R.string.TXT_ITEM_Out_stock)
                    }
                    holder.stockTextView.setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Action_Red))
                    holder.stockAlertImageView.visibility = View.VISIBLE
                }
            } else {
                holder.stockTextView.text = context.getString(R.string.TXT_ITEM_Item_unlimited_supply)
            }
            holder.soldLineView.visibility = View.VISIBLE
            holder.stockTextView.visibility = View.VISIBLE
        }

        holder.draftView.visibility = if (item.isPublished) View.GONE else View.VISIBLE
        // Pinned items hide the reorder button and show the pin marker instead.
        disableDrag = item.isPin
        holder.reOrderButton.visibility = if (disableDrag) View.GONE else View.VISIBLE
        holder.pinView.visibility = if (disableDrag) View.VISIBLE else View.GONE

        // Stores the product on the row view so code holding only the view can reach it.
        holder.itemView.tag = item

        // One builder is made per bind and shared by both branches of the long-click handler
        // below, which sets the arrow orientation just before each build.
        val balloonBuilder = Balloon.Builder(holder.itemView.context)
            .setLayout(R.layout.pin_and_move_ballon)
            .setArrowColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.greyF3
                )
            )
            .setArrowSize(10)
            .setArrowPosition(0.5f)
            .setWidthRatio(0.5f)
            .setCornerRadius(4f)
            .setBackgroundColorResource(R.color.greyF3)

        // Show the menu below the item in the upper half of the screen, above it otherwise
        holder.itemView.setOnLongClickListener {
            // Compares the row's top edge on screen with half the screen height. With a screen
            // height of 2000, a row at y 900 (at most 1000) gets a top arrow and opens below
            // popMenuLocationView; a row at y 1200 gets a bottom arrow and opens above it.
            if (getItemYPosition(it) <= ScreenSizeUtil.shared.screenHeight() / 2) {
                balloonBuilder.setArrowOrientation(ArrowOrientation.TOP).build()
                    .also { currBalloon ->
                        handlePinAndMoveAction(currBalloon, position, item.isPin)
                        currBalloon.showAlignBottom(holder.popMenuLocationView)
                    }
            } else {
                balloonBuilder.setArrowOrientation(ArrowOrientation.BOTTOM).build()
                    .also { currBalloon ->
                        handlePinAndMoveAction(currBalloon, position, item.isPin)
                        currBalloon.showAlignTop(holder.popMenuLocationView)
                    }
            }

            // Returning true consumes the long press.
            true
        }
    }

    /**
     * Fills the balloon's buttons for one row. A pinned row shows only the unpin button; an
     * unpinned row shows the move and pin buttons with the divider between them. Each button
     * reports its action for the given position to the listener and then dismisses the balloon.
     */
    private fun handlePinAndMoveAction(balloon: Balloon, position: Int, isPin: Boolean) {
        val moveBtn = balloon.getContentView().findViewById<TextView>(R.id.moveBtn)
        val pinBtn = balloon.getContentView().findViewById<RelativeLayout>(R.id.pinBtn)
        val dividerView = balloon.getContentView().findViewById<View>(R.id.dividerView)
        val unpinBtn = balloon.getContentView().findViewById<TextView>(R.id.unpinBtn)

        moveBtn.visibility = if (isPin) View.GONE else View.VISIBLE
        pinBtn.visibility = if (isPin) View.GONE else View.VISIBLE
        dividerView.visibility = if (isPin) View.GONE else View.VISIBLE
        unpinBtn.visibility = if (isPin) View.VISIBLE else View.GONE

        moveBtn.setOnClickListener {
            listener(ItemAction.Move(position))
            balloon.dismiss()
        }
        pinBtn.setOnClickListener {
            listener(ItemAction.Pin(position))
            balloon.dismiss()
        }
        unpinBtn.setOnClickListener {
            listener(ItemAction.Unpin(position))
            balloon.dismiss()
        }
    }

    private fun getItemYPosition(view: View): Int {
        val location = IntArray(2)
        // getLocationOnScreen writes x into index 0 and y into index 1, measured from the screen's
        // top-left corner.
        view.getLocationOnScreen(location)
        return location[1]
    }

    override fun getUniqueItemId(position: Int): Long {
        // The id is the hash code of itemId widened to Long, so two items whose itemIds hash to
        // the same value get the same id.
        return mItemList[position].itemId.hashCode().toLong()
    }
}

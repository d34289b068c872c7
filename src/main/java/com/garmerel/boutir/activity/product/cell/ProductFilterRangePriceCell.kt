/*
 * Binds a price filter row whose title is the item's name. When the item is selected, the title
 * turns bold and primary-colored and a check appears. If the item is also a range, a from/to input
 * pair is shown, prefilled from priceFrom and priceTo. The labels of both inputs get the account
 * currency, or the HKD currency name when there is none, passed to inject under the key
 * "currency". The model is the shared state: the cell reads it at bind time and writes each edit
 * back into it, so anyone holding the same ProductFilterItemModel sees the bounds the user typed.
 */
package com.garmerel.boutir.activity.product.cell

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.models.ProductFilterItemModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setCursorColor
import com.garmerel.boutir.widget.theme.ThemeTextView
import kotlinx.android.synthetic.main.cell_product_filter_range_price.view.*

class ProductFilterRangePriceCell(data: ProductFilterItemModel) : SimpleCell<ProductFilterItemModel>(data) {

    @SuppressLint("SetTextI18n", "DefaultLocale")
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        // The check is hidden first and shown again only in the selected branch, so recycled views
        // start clean.
        holder.containerView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.GONE
        holder.containerView.findViewById<AppCompatEditText>(R.id.fromPriceEditText).setCursorColor(ColorUtils.shared.queryThemePrimaryColor(context))
        holder.containerView.findViewById<AppCompatEditText>(R.id.toPriceEditText).setCursorColor(ColorUtils.shared.queryThemePrimaryColor(context))

        if (App.me.isEnterpriseUser()) {
            holder.containerView.findViewById<ImageView>(R.id.selectedImageView).setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(context), PorterDuff.Mode.SRC_IN))
        }

        //步骤: 1、更新 from 以及 to 的文案
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        // A null account or a null currency both fall back to the HKD currency name.
        holder.containerView.findViewById<ThemeTextView>(R.id.fromPriceTitleView).text = context.getString(R.string.TXT_Product_Filter_Price_From_Title).inject(hashMapOf("currency" to currency))
        holder.containerView.findViewById<ThemeTextView>(R.id.toPriceTitleView).text = context.getString(R.string.TXT_Product_Filter_Price_To_Title).inject(hashMapOf("currency" to currency))

        //step: 2、 更新cell 背景以及cell文字

        //首先将cell背景色为白色
        holder.containerView.filterRootView.setBackgroundResource(R.color.COLOR_White)
        // The default color is set before the selection test, so unselected rows keep the main
        // blue text.
        holder.containerView.filterTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.COLOR_Main_Blue_Text))
        holder.containerView.filterTitleTextView.text = item.name

        if (item.isSelected) {
            holder.containerView.filterTitleTextView.setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
            holder.containerView.filterTitleTextView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            holder.containerView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.VISIBLE

            if (item.isRange) {
                holder.containerView.findViewById<ConstraintLayout>(R.id.rangePriceContainerView).visibility = View.VISIBLE
                // A null bound shows an empty field.
                holder.containerView.findViewById<AppCompatEditText>(R.id.fromPriceEditText).setText(item.priceFrom ?: "")
                holder.containerView.findViewById<AppCompatEditText>(R.id.toPriceEditText).setText(item.priceTo ?: "")

                // This watcher is attached after setText, so it does not receive the prefilled
                // value.
                holder.containerView.findViewById<AppCompatEditText>(R.id.fromPriceEditText).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    // Stores the whole current text on every change, with no parsing. Typing "1",
                    // "0", "0" leaves priceFrom as "100", and clearing the field stores "".
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        val t = (s ?: "").toString()
                        item.priceFrom = t
                    }
                })
                holder.containerView.findViewById<AppCompatEditText>(R.id.toPriceEditText).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    // Same as the from field: the full text becomes priceTo, and an empty field
                    // gives "".
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        val t = (s ?: "").toString()
                        item.priceTo = t
                    }

                })
            } else {
                // A selected row that is not a range shows only the check, with no inputs.
                holder.containerView.findViewById<ConstraintLayout>(R.id.rangePriceContainerView).visibility = View.GONE
            }

        } else {
            // Unselected rows hide the inputs and keep the main blue color set above. The check
            // stays hidden from the reset at the start of the bind.
            holder.containerView.filterTitleTextView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            holder.containerView.findViewById<ConstraintLayout>(R.id.rangePriceContainerView).visibility = View.GONE
        }


    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_product_filter_range_price
    }
}

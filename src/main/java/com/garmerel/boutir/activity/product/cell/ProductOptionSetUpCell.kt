/*
 * Binds one product option to a recycler row where the user switches the option on, sees its
 * discount summary, and edits stock, price and weight. onBindViewHolder copies the item's fields
 * into the views, showing -1 as an empty box. It then attaches a switch listener and three text
 * watchers that write edits straight back into the same item. onUnbindViewHolder detaches the
 * switch listener and the watchers, so a recycled row stops writing into this cell's item. The
 * stock watcher uses the stored holder and context to clear its field and show an error dialog;
 * discount editing is handed out through onSettingDiscount with the row position.
 */
package com.garmerel.boutir.activity.product.cell

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.ProductOption
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.showMessageDialog
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.custom.InfoTwoLineTextView

class ProductOptionSetUpCell(data: ProductOption) : SimpleCell<ProductOption>(data) {

    // Variables
    var onSettingDiscount: ((position: Int) -> Unit)? = null
    /**
     * Bind reads this flag, not item.isEnable, to set the switch and show or hide the info block;
     * the switch listener keeps both in step afterwards.
     */
    var enabled = false

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // Stored for the stock watcher, which fires later and needs the row's views and a context
        // for its dialog; both are lateinit, so that watcher must not run before the first bind.
        this.holder = holder
        this.context = context

        // Currency
        val currency: String = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        holder.containerView.findViewById<TextView>(R.id.currencyTitle).text = currency

        // Option name
        var optionName = ""
        // Example: entries [["Color","Red"],["Size","M"]] give "Color: Red, Size: M"; entries with
        // fewer than two values are skipped, and values past the second are ignored.
        item.dimension_values.forEach {
            if (it.size > 1) {
                optionName += if (optionName == "") {
                    "${it.get(0)}: ${it.get(1)}"
                } else {
                    ", ${it.get(0)}: ${it.get(1)}"
                }
            }
        }
        holder.containerView.findViewById<TextView>(R.id.optionName).text = optionName

        // Enabled
        if (enabled) {
            holder.containerView.findViewById<SwitchCompat>(R.id.optionSwitchView).isChecked = true
            holder.containerView.findViewById<LinearLayout>(R.id.optionInfoLinearLayout).visibility = View.VISIBLE
        } else {
            holder.containerView.findViewById<SwitchCompat>(R.id.optionSwitchView).isChecked = false
            holder.containerView.findViewById<LinearLayout>(R.id.optionInfoLinearLayout).visibility = View.GONE
        }

        // Discount price
        if (item.isEnable) {
            // Set to 1 here and changed to 0 only in the tier branch below.
            holder.containerView.findViewById<InfoTwoLineTextView>(R.id.discountPriceView).setContentLine(1)

            var discountPriceString = ""

            if (item.isHas_member_price) {
                val formatTag = context.getString(R.string.TXT_ITEM_Discount_Member_Price)
                val values = hashMapOf<String, String>(
                    "currency" to currency,
                    "amount" to "${item.member_price}"
                )
                discountPriceString = formatTag.inject(values)

            } else if (item.hasTierPrice) {
                holder.containerView.findViewById<InfoTwoLineTextView>(R.id.discountPriceView).setContentLine(0)

                discountPriceString = context.getString(R.string.TXT_SSM_Product_Tier_Discount_Title) + ":"
                // Tiers with an empty title are left out; each remaining tier adds a line such as
                // "Gold, HKD 80.0".
                item.memberTierPrices.filter { it.tierTitle.length > 0}.forEach {
                    discountPriceString += "\n" + it.tierTitle + ", " + currency + " " + it.price
                }
            } else if (item.price > 0 && item.price != item.original_price) {
                val formatTag = context.getString(R.string.TXT_ITEM_Discount_Apply_All_Price)
                val values = hashMapOf<String, String>(
                    "currency" to currency,
                    "amount" to "${item.price}"
                )
                discountPriceString = formatTag.inject(values)
            }

            holder.containerView.findViewById<InfoTwoLineTextView>(R.id.discountPriceView).setContentText(discountPriceString)
        }

        // -1 marks quantity, original_price and weight as not set; it shows as an empty field, and
        // the watchers write -1 back when a field is emptied or unparsable.
        if (item.quantity != -1) {
            holder.containerView.findViewById<EditText>(R.id.optionStock).setText("${item.quantity}")
        } else {
            holder.containerView.findViewById<EditText>(R.id.optionStock).setText("")
        }
        val price = if (item.original_price == -1.0) "" else "${item.original_price}"
        holder.containerView.findViewById<EditText>(R.id.optionPrice).setText(price)
        if (item.weight != -1.0) {
            holder.containerView.findViewById<InfoEditTextView>(R.id.weightView).setContent("${item.weight}")
        } else {
            holder.containerView.findViewById<InfoEditTextView>(R.id.weightView).setContent("")
        }

        // Listener
        holder.containerView.findViewById<SwitchCompat>(R.id.optionSwitchView).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    enabled = true
                    item.isEnable = true
                    holder.containerView.findViewById<LinearLayout>(R.id.optionInfoLinearLayout).visibility = View.VISIBLE
                } else {
                    enabled = false
                    item.isEnable = false
                    holder.containerView.findViewById<LinearLayout>(R.id.optionInfoLinearLayout).visibility = View.GONE
                }
            }
        })

        holder.containerView.findViewById<InfoTwoLineTextView>(R.id.discountPriceView).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the position captured at this bind.
                onSettingDiscount?.invoke(position)
            }
        })

        // The watchers are added only after the fields are filled above, so those setText calls do
        // not write back into the item.
        holder.containerView.findViewById<InfoEditTextView>(R.id.weightView).contentView.addTextChangedListener(weightTextWatcher)
        holder.containerView.findViewById<EditText>(R.id.optionPrice).addTextChangedListener(priceTextWatcher)
        holder.containerView.findViewById<EditText>(R.id.optionStock).addTextChangedListener(stockTextWatcher)

    }

    /**
     * Removes the same watcher instances added on bind. The discount click listener is not removed
     * here; the next bind replaces it.
     */
    override fun onUnbindViewHolder(holder: SimpleViewHolder) {
        super.onUnbindViewHolder(holder)
        holder.containerView.let {
            it.findViewById<SwitchCompat>(R.id.optionSwitchView).setOnCheckedChangeListener(null)
            it.findViewById<InfoEditTextView>(R.id.weightView).contentView.removeTextChangedListener(
                weightTextWatcher
            )
            it.findViewById<EditText>(R.id.optionPrice).removeTextChangedListener(priceTextWatcher)
            it.findViewById<EditText>(R.id.optionStock).removeTextChangedListener(stockTextWatcher)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_product_option_option
    }

    /**
     * Each watcher is created once per cell, so removeTextChangedListener in unbind finds the
     * exact instance added in bind. Example: "1.5" sets weight to 1.5, while "" or "abc" sets it
     * to -1.0.
     */
    private val weightTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val string = "$s".trim()
            item.weight = string.toDoubleOrNull() ?: -1.0
        }
    }
    private val priceTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val string = "$s".trim()
            // Same rule as weight: text that does not parse as a double, including empty text,
            // stores -1.0.
            item.original_price = string.toDoubleOrNull() ?: -1.0
        }
    }
    private val stockTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val string = "$s".trim()
            try {
                // Empty text resets quantity to -1 and "12" stores 12; text such as "1.5" or a
                // number beyond Int range throws and reaches the catch.
                if (string.isEmpty()) {
                    item.quantity = -1
                } else {
                    item.quantity = string.toInt()
                }
            } catch (e: NumberFormatException) {
                // Clearing the field runs this watcher again with empty text, which sets quantity
                // to -1 before the dialog reports the error.
                holder.containerView.findViewById<EditText>(R.id.optionStock).setText("")
                showMessageDialog(context, R.string.TXT_Product_Detail_Stock_Error_Message)
            }
        }
    }

    private lateinit var context: Context
    private lateinit var holder: SimpleViewHolder
}

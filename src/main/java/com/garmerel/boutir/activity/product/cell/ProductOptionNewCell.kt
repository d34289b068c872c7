/*
 * Binds one product option type to a list cell made of a name field and a set of option rows, each
 * an inflated view with its own text field and delete icon. Edits write straight back into the
 * bound ItemOptionType: the name goes into item.name, and each row's trimmed text goes into
 * item.optionList at that row's index. Adding a row asks checkAddItemOption first and then appends
 * an empty entry. Deleting a row removes its entry and rebuilds every row, while deleting the
 * whole type is handed to onDeleteOptionType.
 */
package com.garmerel.boutir.activity.product.cell

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.model.ItemOptionType
import kotlinx.android.synthetic.main.cell_product_option.*

class ProductOptionNewCell(data: ItemOptionType) : SimpleCell<ItemOptionType>(data) {

    // Set in onBindViewHolder and read by every helper below, so they must not run before the
    // first bind.
    private lateinit var holder: SimpleViewHolder

    private val optionViewList = ArrayList<View>()

    // Returning false blocks adding a row; leaving it null allows the add.
    var checkAddItemOption: (() -> Boolean)? = null

    var onDeleteOptionType: ((ItemOptionType) -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_product_option
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        this.holder = holder
        holder.optionTypeName.setContent(item.name)
        holder.optionTypeName.contentView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The name is stored trimmed, so "  Size " is saved as "Size".
                item.name = getOptionTypeName()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        createOptionItemView(context)

        holder.addOptionView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val canAddItem = checkAddItemOption?.invoke() ?: true
                if (canAddItem) {
                    // The index is the size before the append, which is the new entry's index:
                    // with two options it is 2.
                    val index = if (!item.optionList.isEmpty()) item.optionList.size else 0
                    item.optionList.add("")
                    addOptionView(item.optionList.last(), context, index)
                }
            }
        })

        holder.deleteOptionTypeView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onDeleteOptionType?.invoke(item)
            }
        })
    }

    private fun createOptionItemView(context: Context) {
        // Clearing first keeps rows from doubling when the cell is rebound or rebuilt.
        holder.productOptionLinearLayout.removeAllViews()
        optionViewList.clear()

        item.optionList.forEachIndexed { index, option ->
            addOptionView(option, context, index)
        }
    }

    private fun addOptionView(optionName: String, context: Context, position: Int) {
        val layoutInflater = LayoutInflater.from(context)
        val optionView = layoutInflater.inflate(R.layout.view_product_option_options, holder.productOptionLinearLayout, false)

        val nameEditText = optionView.findViewById<EditText>(R.id.option_name)
        nameEditText.setText(optionName)
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // position is fixed when the row is built, so it stays valid only until a deletion
                // shifts later entries.
                item.optionList[position] = s.toString().trim()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        val deleteOption = optionView.findViewById<ImageView>(R.id.delete_option_image_view)
        deleteOption.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                optionViewList.remove(optionView)
                holder.productOptionLinearLayout.removeView(optionView)

                // Deleting row 0 of ["S","M","L"] leaves ["M","L"], which shifts the later entries
                // down by one.
                item.optionList.removeAt(position)

                // Rebuild the views so each option is bound to its new index
                createOptionItemView(context)
            }
        })

        optionViewList.add(optionView)
        holder.productOptionLinearLayout.addView(optionView)
    }

    private fun getOptionTypeName(): String {
        return holder.optionTypeName.content.trim()
    }
}

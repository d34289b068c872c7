/*
 * Binds a pair of (category key, selected flag) to one TextView. The text is the account's
 * translated name, or the raw key when no translation is found. Selected rows are bold with a
 * check drawable tinted in the theme primary color. Unselected rows are normal weight with no
 * drawable. Both branches rewrite the typeface and the drawables, so a recycled view never keeps
 * the previous row's styling.
 */
package com.garmerel.boutir.activity.product.cell

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.util.Log
import android.widget.TextView
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils

class CategorysCell(data: Pair<String,Boolean>) : SimpleCell<Pair<String,Boolean>>(data) {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        // A missing account or a missing translation both give "", which falls back to the key.
        // For example, a key "shoes" with no translation shows "shoes".
        var name = App.me.account?.getCategoryTranslation(item.first) ?: ""

        if (name.isEmpty())
            holder.containerView.findViewById<TextView>(R.id.categoryView).text = item.first
        else
            holder.containerView.findViewById<TextView>(R.id.categoryView).text = name


        // Both branches are needed because cells are recycled: skipping unSelect would leave a
        // bold, checked row on an unselected item.
        if (item.second){
            select(holder, context)
        }else {
            unSelect(holder)
        }
    }

    private fun select(holder: SimpleViewHolder,context: Context){
        holder.containerView.findViewById<TextView>(R.id.categoryView).setTypeface(null, Typeface.BOLD)
        holder.containerView.findViewById<TextView>(R.id.categoryView).setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.as_ic_select, 0)


        // Any exception while tinting is only logged under the context's class name, and the check
        // stays untinted.
        try {
            holder.containerView.findViewById<TextView>(R.id.categoryView).compoundDrawables.forEach {
                // compoundDrawables always has four slots (left, top, right, bottom). Empty slots
                // are null and skipped by ?., so in practice only the right-hand check is tinted.
                it?.colorFilter = PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(context), PorterDuff.Mode.SRC_IN)
            }
        }catch (e:Exception){
            Log.e(context.javaClass.simpleName, "cannot filter enterprise color")
        }


    }

    private fun unSelect(holder: SimpleViewHolder){
        holder.containerView.findViewById<TextView>(R.id.categoryView).setTypeface(null, Typeface.NORMAL)
        // Zeros clear all four drawable slots, which removes the check set by select.
        holder.containerView.findViewById<TextView>(R.id.categoryView).setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0)

    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_category
    }
}

/*
 * Binds one row of a filter list. The Triple's first value marks a section header, and its second
 * holds either a header title or a filter model. Header rows take the theme's light background and
 * header text colour. Filter rows take the constructor's background resource and blue text, then
 * restyle themselves from the model's isSelected flag. Holders are reused, so each branch must set
 * every view property that the other branch changes.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context
import android.graphics.Typeface
import android.view.View
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.people.models.StatusModel
import com.garmerel.boutir.activity.people.models.StatusType
import com.garmerel.boutir.activity.promotion.Models.CouponPaymentOptionCellModel
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.utils.ColorUtils
import kotlinx.android.synthetic.main.cell_common_filter.*

class CommonFilterCell(data: Triple<Boolean, Any, Int>, val backgroundColor: Int = R.color.COLOR_White) :
    SimpleCell<Triple<Boolean, Any, Int>>(data) {

    // The Triple's third value is not read here.
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.selectedImageView.visibility = View.GONE//reset selected tick icon anyway, which might be inherited from the reused cell
        if (item.first) {//section cell
            holder.filterRootView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
            holder.filterTitleTextView.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))

            val title = item.second
            // A title that is neither an Int resource id nor a String leaves whatever text the
            // reused view already had.
            when (title) {
                is Int -> holder.filterTitleTextView.text = context.getString(title)
                is String -> holder.filterTitleTextView.text = title
            }
        } else {//normal cell
            holder.filterRootView.setBackgroundResource(backgroundColor)
            holder.filterTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.COLOR_Main_Blue_Text))

            var isSelected = false
            when (val filter = item.second) {
                is TierModel -> {
                    isSelected = filter.isSelected
                    val tierName = filter.tierName
                    // For tier "Gold" with memberCount 5 this yields "Gold (5) ", trailing space
                    // included. A count of 0, or a name whose uppercase equals the all-status
                    // identifier, shows the bare name.
                    val title = if (tierName.uppercase() != StatusType.all.identifier &&
                        filter.memberCount > 0) "$tierName (${filter.memberCount}) " else tierName
                    holder.filterTitleTextView.text = title

                }
                is StatusModel -> {
                    isSelected = filter.isSelected
                    holder.filterTitleTextView.text = filter.displayName
                }
                is CouponPaymentOptionCellModel -> {
                    isSelected = filter.isSelected
                    holder.filterTitleTextView.text = filter.name
                }
            }

            // Any other item type leaves isSelected false, so the row renders as unselected and
            // keeps the reused text.
            if (isSelected) {
                holder.filterTitleTextView.setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
                holder.filterTitleTextView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                holder.selectedImageView.visibility = View.VISIBLE
            } else {
                // Text colour needs no reset here because the blue colour was already applied
                // above. Only the weight must be restored.
                holder.filterTitleTextView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_common_filter
    }
}

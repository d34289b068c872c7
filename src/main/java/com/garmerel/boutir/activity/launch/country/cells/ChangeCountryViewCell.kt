/*
 * Row cell for one Country in the country list, binding its selection mark, flag and label from
 * the Country model; for enterprise users the mark is tinted with the theme primary color.
 */
package com.garmerel.boutir.activity.launch.country.cells

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View

import androidx.core.content.ContextCompat

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils

import kotlinx.android.synthetic.main.item_change_country.*

class ChangeCountryViewCell(data: Country) : SimpleCell<Country>(data) {

    override fun getLayoutRes(): Int = R.layout.item_change_country

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        /* Set selection mark */
        holder.selectedImageView.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.as_ic_select
            )
        )
        // Visibility is set in both branches because rows are recycled, so a row reused from a
        // selected country would otherwise keep showing the mark.
        if (item.isSelected) {
            holder.selectedImageView.visibility = View.VISIBLE
        } else {
            holder.selectedImageView.visibility = View.GONE
        }
        if (App.me.isEnterpriseUser()) {
            holder.selectedImageView.colorFilter = PorterDuffColorFilter(
                ColorUtils.shared.queryThemePrimaryColor(context),
                PorterDuff.Mode.SRC_IN
            )
        }

        // Set country flag
        holder.image.setImageResource(item.getResId())

        // For an English locale this reads like "Hong Kong (+852)"; a country built without a code
        // has an empty countryCodeStr, so only "()" follows the name.
        holder.country_name.text = "${item.getDisplayName()} (${item.countryCodeStr})"
    }
}

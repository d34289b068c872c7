/*
 * Binds a collapsed audience row. The header shows the item's name and is marked selected or not
 * from the item. When the wrapped model is a SavedAudiencesModel, the audience name and age range
 * are appended to the title, and the info part of the header is hidden.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel

import kotlinx.android.synthetic.main.cell_setting_audience_close.*

class SettingAudienceMenuCloseCell(data: AudienceItemModel) : SimpleCell<AudienceItemModel>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_setting_audience_close
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        var title = item.itemName
        val originItem = item.originItemModel
        if (originItem is SavedAudiencesModel) {
            // The suffix is joined directly to itemName with no separator added here.
            title = title + getDisplayAudiecneName(originItem, context)
        }
        holder.headerView.title = title
        holder.headerView.isHiddenInfo = true
        holder.headerView.onChangeStates(item.isSelected)
    }

    private fun getDisplayAudiecneName(item: SavedAudiencesModel, context: Context) : String {
        var owner = item.name
        // Without a name the result is just the age label and range, such as "<age title>: 18 -
        // 65". With a name, "、" separates them, such as "Shoppers、<age title>: 18 - 65".
        if (owner.isEmpty()) {
            owner += context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Age_Title) + ": ${item.ageMin} - ${item.ageMax}"
        } else {
            owner += "、${context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Age_Title)}: ${item.ageMin} - ${item.ageMax}"
        }
        return owner
    }
}

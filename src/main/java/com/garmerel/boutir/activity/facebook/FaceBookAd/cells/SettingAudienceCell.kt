/*
 * Renders one saved audience as a card of labelled rows for age range, sexes, interests,
 * locations, and included and excluded custom audiences. Each title comes from string resources
 * with a " : " suffix. Name lists are joined with "、", and the include and exclude rows are hidden
 * when they are empty. Tapping the edit view passes the bound audience to editAudienceCallBack.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import kotlinx.android.synthetic.main.cell_setting_audience.*

class SettingAudienceCell(data: SavedAudiencesModel) : SimpleCell<SavedAudiencesModel>(data) {

    var editAudienceCallBack: ((SavedAudiencesModel) -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_setting_audience
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.ageItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Age_Title) + " : "
        holder.sexItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Sex_Title) + " : "
        holder.interestsItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Interest_Title) + " : "
        holder.locationItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Location_Title) + " : "
        holder.includeItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Include_Title) + " : "
        holder.excludeItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Exclude_Title) + " : "
        // Long name lists in these three rows are capped at three lines of content.
        holder.interestsItemView.contentMaxLineCount = 3
        holder.includeItemView.contentMaxLineCount = 3
        holder.excludeItemView.contentMaxLineCount = 3
        // Ages 18 and 65 give "18 - 65", with spaces around the dash.
        holder.ageItemView.content = "${item.ageMin}" + " - " + "${item.ageMax}"
        var gender = ""

        if (item.male) {
            gender += context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Sex_Male_Title)
        }

        // The female title gets a "、 " prefix only when the male title was already added, so both
        // flags give "<male>、 <female>", and neither flag leaves the row empty.
        if (item.female) {
            gender += gender.isEmpty().let {
                if (it) context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Sex_Female_Title) else "、 " + context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Sex_Female_Title)
            }
        }
        holder.sexItemView.content = gender
        // Every branch sets content, clearing it when empty, so a reused row never shows the
        // values of an earlier audience.
        if (item.interests.isEmpty()) {
            holder.interestsItemView.content = ""
        } else {
            holder.interestsItemView.content = this.item.interests.joinToString(separator = "、") { it.name }
        }

        if (item.geoLocations.isEmpty()) {
            holder.locationItemView.content = ""
        } else {
            holder.locationItemView.content = this.item.geoLocations.joinToString(separator = "、") { it.name }
        }

        // Include and exclude rows are hidden when empty and made visible otherwise, because a
        // recycled row may have been hidden by an earlier bind.
        if (item.customAudiences.isEmpty()) {
            holder.includeItemView.content = ""
            holder.includeItemView.visibility = View.GONE
        } else {
            holder.includeItemView.visibility = View.VISIBLE
            holder.includeItemView.content = this.item.customAudiences.joinToString(separator = "、") { it.name }
        }

        if (item.excludedCustomAudiences.isEmpty()) {
            holder.excludeItemView.content = ""
            holder.excludeItemView.visibility = View.GONE
        } else {
            holder.excludeItemView.visibility = View.VISIBLE
            holder.excludeItemView.content = this.item.excludedCustomAudiences.joinToString(separator = "、") { it.name }
        }

        holder.editInfoView.setOnClickListener {
            editAudienceCallBack?.invoke(item)
        }
    }
}

/*
 * Binds the expanded audience row. It paints rounded backgrounds, sets up the header from the
 * item's name and selection state, and labels six detail rows. When the wrapped model is a
 * SavedAudiencesModel, those rows are filled with age, sex, interests, locations, and included and
 * excluded custom audiences. Tapping the edit view reports the item and its bound position through
 * editAudienceCallBack.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.utils.ColorUtils

import kotlinx.android.synthetic.main.cell_setting_audience_open.*

class SettingAudienceMenuOpenCell(data: AudienceItemModel) : SimpleCell<AudienceItemModel>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_setting_audience_open
    }

    // This is null until the cell's owner assigns it. The click handler reads it at tap time, so
    // assigning it after binding still takes effect.
    var editAudienceCallBack: ((AudienceItemModel, Int) -> Unit)? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // New drawables are built on every bind, so the fill reflects the theme color of the
        // current context. Both backgrounds use a 10-pixel corner radius.
        val drawableOpenAudienceTooView = GradientDrawable()
        drawableOpenAudienceTooView.setColor(ColorUtils.shared.queryThemePrimaryColor(context))
        drawableOpenAudienceTooView.cornerRadius = 10f
        holder.openAudienceTooView.background = drawableOpenAudienceTooView

        val drawableContentView = GradientDrawable()
        drawableContentView.setColor(ColorUtils.shared.getColor(context, R.color.COLOR_White))
        drawableContentView.cornerRadius = 10f
        holder.contentView.background = drawableContentView

        holder.headerView.title = item.itemName
        holder.headerView.isHiddenInfo = true
        holder.headerView.onChangeStates(item.isSelected)

        // This is a safe cast: a null or differently typed model yields null, and the else branch
        // then blanks every content field.
        val audienceDataModel = item.originItemModel as? SavedAudiencesModel

        // The labels are set whatever the model is, so they show even when the contents are blank.
        holder.ageItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Age_Title) + " : "
        holder.sexItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Sex_Title) + " : "
        holder.interestsItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Interest_Title) + " : "
        holder.locationItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Location_Title) + " : "
        holder.includeItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Include_Title) + " : "
        holder.excludeItemView.title = context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Exclude_Title) + " : "
        // Only these three list rows are capped at three lines. Age, sex and location keep the
        // view's default.
        holder.interestsItemView.contentMaxLineCount = 3
        holder.includeItemView.contentMaxLineCount = 3
        holder.excludeItemView.contentMaxLineCount = 3
        if (audienceDataModel != null) {
            holder.ageItemView.content = "${audienceDataModel.ageMin} - ${audienceDataModel.ageMax}"
            // The values are built by appending. Male and female gives "<male>、 <female>", female
            // alone gives "<female>" with no separator, and neither gives an empty string.
            var sex = ""
            if (audienceDataModel.male) {
                sex += context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Sex_Male_Title)
            }
            if (audienceDataModel.female) {
                sex += if (sex.isNullOrEmpty()) context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Sex_Female_Title) else "、 ${context.getString(R.string.TXT_Facebook_Setting_Ad_Target_Sex_Female_Title)}"
            }
            holder.sexItemView.content = sex
            // An empty list gives empty content. Otherwise the names are joined with "、", so [A,
            // B] becomes "A、B".
            if (audienceDataModel.interests.isEmpty()) {
                holder.interestsItemView.content = ""
            } else {
                holder.interestsItemView.content = audienceDataModel.interests.joinToString("、") { it.name }
            }

            if (audienceDataModel.geoLocations.isEmpty()) {
                holder.locationItemView.content = ""
            } else {
                holder.locationItemView.content = audienceDataModel.geoLocations.joinToString("、") { it.name }
            }

            // Unlike interests and locations, the include and exclude rows are hidden when empty.
            // Visibility is set in both directions, so a reused view never keeps its state from an
            // earlier bind.
            if (audienceDataModel.customAudiences.isEmpty()) {
                holder.includeItemView.content = ""
                holder.includeItemView.visibility = View.GONE
            } else {
                holder.includeItemView.visibility = View.VISIBLE
                holder.includeItemView.content = audienceDataModel.customAudiences.joinToString("、") { it.name }
            }

            if (audienceDataModel.excludedCustomAudiences.isEmpty()) {
                holder.excludeItemView.content = ""
                holder.excludeItemView.visibility = View.GONE
            } else {
                holder.excludeItemView.visibility = View.VISIBLE
                holder.excludeItemView.content = audienceDataModel.excludedCustomAudiences.joinToString("、") { it.name }
            }

        } else {
            holder.ageItemView.content = ""
            holder.sexItemView.content = ""
            holder.interestsItemView.content = ""
            holder.locationItemView.content = ""
            holder.includeItemView.content = ""
            holder.excludeItemView.content = ""
        }

        // The listener is replaced on each bind and captures this bind's item and position. The
        // callback's null check makes taps do nothing until a callback is set.
        holder.editInfoView.setOnClickListener {
            editAudienceCallBack?.invoke(item, position)
        }
    }
}

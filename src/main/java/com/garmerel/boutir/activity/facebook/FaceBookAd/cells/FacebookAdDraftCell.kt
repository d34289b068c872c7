/*
 * Binds one saved Facebook ad draft into a list row: the draft's name becomes the title, its saved
 * audience becomes a short summary, and its mtime becomes a last-edit line. Taps on the menu
 * button and on the whole row go to two optional callbacks set by whoever owns the cell.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.FacebookDraftModel
import com.garmerel.boutir.utils.toFormatString
import kotlinx.android.synthetic.main.cell_facebook_ad_draft.*

class FacebookAdDraftCell(data: FacebookDraftModel) : SimpleCell<FacebookDraftModel>(data) {

    // Receives the bound draft when the menu button is tapped; while null, the tap does nothing.
    var onMenuCallback: ((FacebookDraftModel) -> Unit)? = null
    var onDraftCallback: ((FacebookDraftModel) -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_facebook_ad_draft
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        val item = item as FacebookDraftModel

        holder.apply {
            draftTitleView.text = item.name

            // With no saved audience the description is cleared, so a recycled row does not keep
            // another draft's text.
            val audience = this@FacebookAdDraftCell.item.getSaveAudience()
            if (audience != null) {
                val targetAudienceList = arrayListOf<String>()

                // For ages 18 and 65, both sexes and first interest Cooking, the text is
                // "18-65,<male title>,<female title>,Cooking", because the sex titles are joined
                // by commas and then joined again with the other parts.
                val age = "${audience.ageMin}-${audience.ageMax}"
                targetAudienceList.add(age)

                val targetAudienceSexual = arrayListOf<String>()
                if (audience.male) {
                    targetAudienceSexual.add(context.resources.getString(R.string.TXT_Facebook_Setting_Ad_Target_Sex_Male_Title))
                }
                if (audience.female) {
                    targetAudienceSexual.add(context.resources.getString(R.string.TXT_Facebook_Setting_Ad_Target_Sex_Female_Title))
                }
                targetAudienceList.add(targetAudienceSexual.joinToString(","))

                if (audience.interests.isNotEmpty()) {
                    // Only the first interest is shown, however many are saved.
                    targetAudienceList.add(audience.interests.first().name)
                }
                draftDescView.text = targetAudienceList.joinToString(",")

            } else {
                draftDescView.text = ""
            }

            timeView.text = context.getString(R.string.TXT_Facebook_Ads_Drafe_Last_Edit_Title) + item.mtime.toFormatString

            // The callbacks are read when the click happens, not at bind time, so they may be
            // assigned after binding.
            menuButton.setOnClickListener {
                onMenuCallback?.invoke(item)
            }

            holder.itemView.setOnClickListener {
                onDraftCallback?.invoke(item)
            }
        }
    }
}

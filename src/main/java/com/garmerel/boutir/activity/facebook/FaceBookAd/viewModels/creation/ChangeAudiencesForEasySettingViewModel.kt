/*
 * Overrides item toggling for the easy-setting flow. Locale and geo-location lists ignore taps
 * entirely. Interests behave as single-select: every row is cleared, and the tapped one is
 * re-selected unless it was already on. Other types only repost a copy of the current list.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ChangeAudienceFromModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.InterestsModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudiencesType

class ChangeAudiencesForEasySettingViewModel(private val fromModel: ChangeAudienceFromModel): ChangeAudiencesViewModel(fromModel) {
    override fun onChangeAudienceStatus(itemModel: AudienceItemModel) {
        // Returns before posting, so these lists never change on tap.
        if(fromViewModel.audienceType == SettingAudiencesType.locales || fromViewModel.audienceType == SettingAudiencesType.geoLocations){
            return
        }

        // A null list becomes empty, so indexOfFirst yields -1 and an empty list is posted.
        val mutableList = audienceItemModel.value?.toMutableList()?: mutableListOf()
        val postIndex = mutableList.indexOfFirst { it.itemId == itemModel.itemId }

        if(postIndex > -1){
            // special handling for interests
            if(fromModel.audienceType == SettingAudiencesType.interests){
                // Read before the reset below, which would otherwise overwrite it when itemModel
                // is one of these elements.
                val isSelected = itemModel.isSelected

                // reset data
                mutableList.map {

                    it.isSelected = false
                    it
                }

                // Cleared so that at most one interest remains selected in the saved model.
                saveAudienceModel.interests.clear()

                // Tapping the already selected interest leaves nothing selected.
                if(isSelected){
                    mutableList[postIndex].isSelected = false
                }else{
                    // set a new data
                    mutableList[postIndex].isSelected = true
                    saveAudienceModel.interests.add(itemModel.originItemModel as InterestsModel)
                }
            }
        }
        audienceItemModel.postValue(mutableList)
    }
}

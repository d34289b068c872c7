/*
 * Supplies the pages of the campaign onboarding intro. createData returns two pages and picks the
 * Chinese-specific drawables when LanguageUtil.isChinese() is true. Only the image is set on these
 * pages, so titleRes and descRes keep their default of -1.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.garmerel.boutir.R
import com.garmerel.boutir.utils.LanguageUtil

import java.io.Serializable

class CampaignOnBoardModel(
    var imageRes: Int = -1,
    var titleRes: Int = -1,
    var descRes: Int = -1
) : Serializable {

    companion object {
        fun createData(): List<CampaignOnBoardModel> {
            val dataList = mutableListOf<CampaignOnBoardModel>()
            if (LanguageUtil.isChinese()) {
                dataList.add(CampaignOnBoardModel(R.drawable.bg_tier_intro_1_cn))
                dataList.add(CampaignOnBoardModel(R.drawable.bg_tier_intro_2_cn))
            } else {
                dataList.add(CampaignOnBoardModel(R.drawable.bg_tier_intro_1))
                dataList.add(CampaignOnBoardModel(R.drawable.bg_tier_intro_2))
            }
            return dataList
        }
    }
}

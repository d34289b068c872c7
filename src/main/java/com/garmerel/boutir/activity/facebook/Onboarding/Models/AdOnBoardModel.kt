/*
 * Describes one page of the ad onboarding intro as Android resource IDs plus enum tags, and builds
 * the ordered page lists for the Facebook and Google flows. Each factory call returns a new
 * mutable list of four new instances in the order creation, performance, choose, credit, so a
 * caller can edit its list without touching another caller's. The factories set every field except
 * chooseBusiness, which keeps its default of medium.
 */
package com.garmerel.boutir.activity.facebook.Onboarding.Models

import com.garmerel.boutir.R
import com.garmerel.boutir.utils.LanguageUtil
import java.io.Serializable

/**
 * The -1 defaults are not valid resource IDs, so a model built with the no-argument constructor
 * needs its title, subTitle and introImage set before they are used for display.
 */
data class AdOnBoardModel (
    var introType: OnBoardIntroType = OnBoardIntroType.creation,
    var title: Int = -1,
    var subTitle: Int = -1,
    var introImage: Int = -1,
    var chooseBusiness: ChangeTopUpAmountType = ChangeTopUpAmountType.medium,
    var onBoardType: AdonboardingType = AdonboardingType.facebook
) : Serializable {
    companion object {
        /**
         * Only the first Facebook page picks its image by language. The later pages always use
         * English drawables, and the third and fourth pages share one image.
         */
        fun createIntroModels(): MutableList<AdOnBoardModel> {
            val items = mutableListOf<AdOnBoardModel>()

            val item = AdOnBoardModel()
            item.introType = OnBoardIntroType.creation
            item.title = R.string.TXT_Facebook_Ad_Onboarding_1_Title
            item.subTitle = R.string.TXT_Facebook_Ad_Onboarding_1_Desc
            // LanguageUtil.isChinese() is read each time the list is built, so the first image
            // follows the language in effect at that moment. A list built earlier keeps the image
            // it got.
            if (LanguageUtil.isChinese()) {
                item.introImage = R.drawable.bg_fb1_cn
            } else {
                item.introImage = R.drawable.bg_fb1_en
            }
            item.onBoardType = AdonboardingType.facebook
            items.add(item)

            val item1 = AdOnBoardModel()
            item1.introType = OnBoardIntroType.performance
            item1.title = R.string.TXT_Facebook_Ad_Onboarding_2_Title
            item1.subTitle = R.string.TXT_Facebook_Ad_Onboarding_2_Desc
            item1.introImage = R.drawable.bg_fb2_en
            item1.onBoardType = AdonboardingType.facebook
            items.add(item1)

            val item2 = AdOnBoardModel()
            item2.introType = OnBoardIntroType.choose
            item2.title = R.string.TXT_Facebook_Ad_Onboarding_3_Title
            item2.subTitle = R.string.TXT_Facebook_Ad_Onboarding_3_Desc
            item2.introImage = R.drawable.bg_fb3_en
            item2.onBoardType = AdonboardingType.facebook
            items.add(item2)

            val item3 = AdOnBoardModel()
            item3.introType = OnBoardIntroType.credit
            item3.title = R.string.TXT_Facebook_Ad_Onboarding_4_Title
            item3.subTitle = R.string.TXT_Facebook_Ad_Onboarding_4_Desc
            item3.introImage = R.drawable.bg_fb3_en
            item3.onBoardType = AdonboardingType.facebook
            items.add(item3)

            return items
        }

        /**
         * Only the first Google page has Google-specific title and description strings. Pages two
         * to four reuse the Facebook onboarding strings with Google images, and the last two pages
         * share bg_google3_en.
         */
        fun createGoogleIntroModels(): MutableList<AdOnBoardModel> {
            val items = mutableListOf<AdOnBoardModel>()

            val item = AdOnBoardModel()
            item.introType = OnBoardIntroType.creation
            item.title = R.string.TXT_Promotion_Google_Ad_Onboarding_1_Title
            item.subTitle = R.string.TXT_Promotion_Google_Ad_Onboarding_1_Desc
            item.introImage = R.drawable.bg_goodgle1_en
            item.onBoardType = AdonboardingType.google
            items.add(item)

            val item1 = AdOnBoardModel()
            item1.introType = OnBoardIntroType.performance
            item1.title = R.string.TXT_Facebook_Ad_Onboarding_2_Title
            item1.subTitle = R.string.TXT_Facebook_Ad_Onboarding_2_Desc
            item1.introImage = R.drawable.bg_google2_en
            item1.onBoardType = AdonboardingType.google
            items.add(item1)

            val item2 = AdOnBoardModel()
            item2.introType = OnBoardIntroType.choose
            item2.title = R.string.TXT_Facebook_Ad_Onboarding_3_Title
            item2.subTitle = R.string.TXT_Facebook_Ad_Onboarding_3_Desc
            item2.introImage = R.drawable.bg_google3_en
            item2.onBoardType = AdonboardingType.google
            items.add(item2)

            val item3 = AdOnBoardModel()
            item3.introType = OnBoardIntroType.credit
            item3.title = R.string.TXT_Facebook_Ad_Onboarding_4_Title
            item3.subTitle = R.string.TXT_Facebook_Ad_Onboarding_4_Desc
            item3.introImage = R.drawable.bg_google3_en
            item3.onBoardType = AdonboardingType.google
            items.add(item3)

            return items
        }
    }
}

/*
 * Fills the store home page header row from a pair holding an optional account and optional
 * last‑7‑days performance. It first resets views that a recycled holder may still show, then fills
 * store identity, banner, plan badge, promotion or tips button, enterprise tinting, campaign row
 * and ad summary rows. Every user action goes to the optional Callback, so clicks do nothing while
 * it is null. Only the reset runs when the account is null, and the ad, date, message and welcome
 * parts also need the performance to be non-null. Plan and enterprise checks read App.me, not the
 * item.
 */
package com.garmerel.boutir.activity.store.cells

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.Last7DaysPerformance
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setFilterColor
import com.garmerel.boutir.utils.setHidden
import kotlinx.android.synthetic.main.cell_store_header.*

class HomePageHeaderCell(item: Pair<Account?, Last7DaysPerformance?>) : SimpleCell<Pair<Account?, Last7DaysPerformance?>>(item) {
    override fun getLayoutRes() = R.layout.cell_store_header

    // Each click listener reads this property when it fires, not at bind time, so the owner can
    // assign it before or after binding.
    var callback: Callback? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.apply {
            // These rows are hidden first because a reused holder may still show them from an
            // earlier item; each is shown again below only when its count is above zero.
            campaignCell.setHidden(true)
            facebookAdCell.setHidden(true)
            googleAdCell.setHidden(true)

            // Resets the logo and texts so a null account leaves the defaults rather than the
            // previous store's content.
            storeImageView.setImageResource(R.drawable.ic_default_logo)
            storeTitleView.text = ""
            storeUrlView.text = ""

            val store = item.first
            val last7DaysPerformance = item.second

            storeImageView.setImageResource(R.drawable.ic_default_logo)
            storeTitleView.text = ""
            storeUrlView.text = ""

            if (store != null) {
                with(store) {

                    // A null or empty URL shows the default logo directly; otherwise the thumbnail
                    // load is given the same default logo resource.
                    if (storeImageUrl.isNullOrEmpty()) {
                        storeImageView.setImageResource(R.drawable.ic_default_logo)
                    } else {
                        storeImageUrl?.let {
                            ImageUtils.load(it, storeImageView, R.drawable.ic_default_logo, ImageUtils.ImageType.thumbnail)
                        }
                    }
                    storeTitleView.text = storeFullName
                    storeUrlView.setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
                    storeUrlView.text = storeUrl

                    coverServingUrl?.let { url ->
                        if (!url.isNullOrEmpty()) {
                            // The banner is full screen width with a 5:2 ratio, and integer
                            // division happens first: width 1080 gives 1080/5 = 216, times 2 =
                            // 432; width 1082 also gives 432. With no cover URL the banner keeps
                            // its earlier size and image.
                            val params = LinearLayout.LayoutParams(
                                    ScreenSizeUtil.shared.screenWidth(),
                                    (ScreenSizeUtil.shared.screenWidth()/5*2)
                            )

                            storeBannerView.layoutParams = params
                            ImageUtils.load(url, storeBannerView, ImageUtils.ImageType.raw)
                        }
                    }

                    // Child stores never show the missing‑info dot; other stores show it only when
                    // isMissingInfo is true.
                    if (isChildStore) {
                        storeMissInfoOrangeDotView.setHidden(true)
                    } else {
                        storeMissInfoOrangeDotView.setHidden(!isMissingInfo)
                    }

                    // The first matching plan check picks the icon. With no subscription or no
                    // match, myPlanView keeps whatever icon it already had.
                    if(App.me.currentSubscription?.isFreePlan() == true) {
                        myPlanView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.as_btn_store_plan, 0, 0)
                    } else if (App.me.currentSubscription?.isShopPlan() == true) {
                        myPlanView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.as_btn_store_plan_shop, 0, 0)
                    } else if (App.me.currentSubscription?.isPlusPlan() == true) {
                        myPlanView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.as_btn_store_plan_plus, 0, 0)
                    } else if (App.me.currentSubscription?.isProPlan() == true) {
                        myPlanView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.as_btn_store_plan_pro, 0, 0)
                    }

                    // share
                    shareBtnView.setOnClickListener {
                        callback?.shareStore()
                    }

                    // edit store information
                    storeImageView.setOnClickListener {
                        callback?.goToEditStorePage()
                    }

                    storeBannerView.setOnClickListener {
                        callback?.goToEditStorePage()
                    }

                    storeUrlView.setOnClickListener {
                        callback?.goToStorePage()
                    }
                    editStoreView.setOnClickListener {
                        callback?.goToEditStorePage()
                    }

                    // my plan
                    myPlanView.setOnClickListener {
                        callback?.goToMyPlanPage()
                    }
                    // promotion
                    if (isMaBelleConfig || isMadiaConfig || isCNCConfig) {
                        promotionView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.as_btn_store_tips), null, null)
                        promotionView.text = context.getString(R.string.TXT_HOME_Tips)
                        promotionView.setOnClickListener {
                            callback?.goToTips()
                        }
                    } else {
                        promotionView.setOnClickListener {
                            callback?.goToPromotionPage()
                        }
                    }

                    // This runs after the promotion icon is set above, so a tips icon is tinted
                    // too. Each view is tinted in its own try so that a failure on one still lets
                    // the next ones run; failures are only logged under the context's class name.
                    if (App.me.isEnterpriseUser()) {
                        var text = context.getString(R.string.TXT_HOME_Edit_Store_mabelle)
                        editStoreView.text = text
                        myPlanView.setHidden(true)
                        try {
                            holder.editStoreView.compoundDrawables.forEach {
                                if (it != null) {
                                    it.setFilterColor(context)
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(context.javaClass.simpleName, "cannot filter enterprise color")
                        }
                        try {
                            holder.myPlanView.compoundDrawables.forEach {
                                if (it != null) {
                                    it.setFilterColor(context)
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(context.javaClass.simpleName, "cannot filter enterprise color")
                        }
                        try {
                            holder.promotionView.compoundDrawables.forEach {
                                if (it != null) {
                                    it.setFilterColor(context)
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(context.javaClass.simpleName, "cannot filter enterprise color")
                        }
                    }

                    // The campaign row depends only on the account's activeCampaigns, not on the
                    // performance data; the count fills the "count" placeholder, for example 3
                    // active campaigns injects "3".
                    if (activeCampaigns.size > 0) {
                        campaignCell.setHidden(false)
                        campaignRunCount.text = context.getString(R.string.TXT_HomePage_Campaign_Desc).inject(hashMapOf("count" to activeCampaigns.size.toString()))

                    }

                    // The Facebook error dot follows the stored "UNREAD_FB_AD" flag, whatever the
                    // performance data says.
                    fbeErrorOrangeDotView.setHidden(!PreferencesManager.shared.readBooleanData("UNREAD_FB_AD"))

                    // Without performance data the ad rows stay hidden, the campaign detail button
                    // gets no listener, and the header title, message and welcome label keep their
                    // earlier visibility and text.
                    if (last7DaysPerformance != null) {
                        if (last7DaysPerformance.numOngoingFBAds > 0) {
                            // Only ad types with at least one ongoing ad are shown; a zero count
                            // keeps the row hidden from the reset above.
                            facebookAdCell.visibility = View.VISIBLE
                            fbAdsRunCount.text = context.getString(R.string.TXT_HomePage_Facebook_Ads_Desc).inject(hashMapOf("count" to last7DaysPerformance.numOngoingFBAds.toString()))
                            btnFbAdDetail.setOnClickListener {
                                callback?.goFacebookAdPerformance()
                            }
                        }

                        if (last7DaysPerformance.numOnGoingGAds > 0) {
                            googleAdCell.setHidden(false)
                            gAdsRunCount.text = context.getString(R.string.TXT_HomePage_Google_Ads_Desc).inject(hashMapOf("count" to last7DaysPerformance.numOnGoingGAds.toString()))
                            btnGAdDetail.setOnClickListener {
                                callback?.goGoogleAdPerformance()
                            }
                        }

                        if (last7DaysPerformance.dateRange != null) {
                            storeHeaderTitleView.setHidden(false)
                            // The title is shown only when dateRange is non-null, but its text is
                            // built from startDateString and endDateString, then a line break
                            // before the dashboard title.
                            storeHeaderTitleView.text = "${last7DaysPerformance.startDateString} - ${last7DaysPerformance.endDateString} - \n ${context.getString(R.string.TXT_SSM_Dashboard_Title)}"
                        } else {
                            storeHeaderTitleView.setHidden(true)
                        }

                        if (last7DaysPerformance.headerMessage != null) {
                            storeHeaderMessageTitleView.setHidden(false)
                            storeHeaderMessageTitleView.text = last7DaysPerformance.message
                            // Color.parseColor expects a color string such as "#RRGGBB".
                            storeHeaderMessageTitleView.setTextColor(Color.parseColor(last7DaysPerformance.textColor))
                        } else {
                            storeHeaderMessageTitleView.setHidden(true)
                        }

                        // The unqualified isEnterpriseUser is resolved inside the holder and
                        // account scopes, unlike the App.me call above; the non-empty fullName
                        // fills the "Name" placeholder.
                        if (!isEnterpriseUser && fullName.isNotEmpty()) {
                            welcomeBackLabel.setHidden(false)
                            welcomeBackLabel.text = context.getString(R.string.TXT_HomePage_Welcome_Title).inject(hashMapOf("Name" to fullName))
                        } else {
                            welcomeBackLabel.setHidden(true)
                        }

                        // This listener is set only when performance data exists, even though the
                        // campaign row's visibility depends on the account alone.
                        btnCampaignDetail.setOnClickListener {
                            callback?.showCampaignDetail()
                        }
                    }

                }
            }
        }
    }
}

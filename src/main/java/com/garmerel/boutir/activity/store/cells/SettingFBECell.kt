/*
 * Binds one home-page settings row whose content depends on the item's type. The pair's first
 * value picks fbe, gmc or fbmessage, and the second holds an ID or count string, where an empty
 * string means none is set. Each bind first hides the icon and shows the ID line only for a
 * non-empty string; the matching branch then fills the title, subtitle, ID text and icon. The
 * error dot comes from AdManager for fbe and from hasError for gmc, so callers must set hasError
 * before the row is bound.
 */
package com.garmerel.boutir.activity.store.cells

import android.content.Context
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomePageItemType
import com.garmerel.boutir.manager.AdManager
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_homepage_settingfbe.view.*

class SettingFBECell(data: Pair<HomePageItemType, String>) : SimpleCell<Pair<HomePageItemType, String>>(data) {

    // Only the gmc branch reads this, so a change shows only after the next bind.
    var hasError = false

    override fun getLayoutRes(): Int {
        return R.layout.cell_homepage_settingfbe
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        val h = holder as LayoutContainer
            
        // It is hidden up front so that a type without a branch shows no icon; each handled branch
        // sets its own image and shows it again.
        h.containerView!!.iconImageView.visibility = View.GONE

        // count() on a String is its length, so "" hides the ID line and "123" shows it.
        h.containerView!!.pixelContainerView.visibility = if (item.second.count() > 0) View.VISIBLE else View.GONE
        
        when (item.first) {
            HomePageItemType.fbe -> {
                h.containerView!!.fbeTitleView.text =
                    context.getString(R.string.TXT_HomePage_FBE_Setting_Title)

                h.containerView!!.fbeSubTitleView.text = context.getString(
                    R.string.TXT_HomePage_FBE_Setting_Sub_Title
                )

                if (item.second.count() > 0) {
                    h.containerView!!.fbePixelView.text =
                        context.getString(R.string.TXT_PIXEL_ID) + " : " + item.second
                }

                h.containerView!!.fbeErrorDotView.setHidden(AdManager.shared.isDisconnectFB.not())

                h.containerView!!.iconImageView.setImageResource(R.drawable.icon_credit_facebook)
                h.containerView!!.iconImageView.visibility = View.VISIBLE
            }
            HomePageItemType.gmc -> {
                h.containerView!!.fbeTitleView.text =
                    context.getString(R.string.TXT_HomePage_Google_MC_Title)

                h.containerView!!.fbeSubTitleView.text = context.getString(
                    R.string.TXT_Promotion_Google_Ad_Set_Up_Google_Merchant_Center_Title
                )

                if (item.second.count() > 0) {
                    h.containerView!!.fbePixelView.text = "GMCID : " + item.second
                }

                h.containerView!!.iconImageView.setImageResource(R.drawable.icon_credit_google)
                h.containerView!!.iconImageView.visibility = View.VISIBLE

                h.containerView!!.fbeErrorDotView.visibility =
                    if (hasError) View.VISIBLE else View.GONE
            }
            HomePageItemType.fbmessage -> {
                h.containerView!!.fbeTitleView.text =
                    context.getString(R.string.TXT_HomePage_FaceBook_Messenger_Bot_Selling_Title)

                h.containerView!!.fbeSubTitleView.text =
                    context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Title)

                if (item.second.count() > 0) {
                    // inject gets a map with the key count, so the string's count placeholder is
                    // filled with the second value, for example "3".
                    h.containerView!!.fbePixelView.text =
                        context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_OnGoing_Desc)
                            .inject(hashMapOf("count" to item.second))
                }

                h.containerView!!.iconImageView.setImageResource(R.drawable.icon_credit_facebook)
                h.containerView!!.iconImageView.visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }
}

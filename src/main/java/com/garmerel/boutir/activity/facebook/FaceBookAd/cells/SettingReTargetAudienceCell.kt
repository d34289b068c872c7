/*
 * Shows a day count inside a re-target audience description in a list row, and reports taps on its
 * edit button through a callback with no arguments.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.inject
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_setting_re_target_audience.*

class SettingReTargetAudienceCell(data: Int) : SimpleCell<Int>(data) {
  var editReTargetAudienceCallback: (() -> Unit)? = null

  override fun getLayoutRes() = R.layout.cell_setting_re_target_audience

  override fun onBindViewHolder(
    holder: SimpleViewHolder,
    position: Int,
    context: Context,
    payload: Any?
  ) {
    val holder = holder as LayoutContainer

    val desFormat =
      context.getString(R.string.TXT_Promotion_Facebook_Setting_Dynamic_ReTarget_Audience_Sub_Desc)
    // The day count replaces the dayCount key in the localized format through inject. For example,
    // item 30 supplies the text "30".
    holder.audienceDescLabel.text = desFormat.inject(
      hashMapOf(
        "dayCount" to item.toString()
      )
    )
    // The callback is looked up on each tap, so it can be set after binding.
    holder.editButton.setOnClickListener {
      editReTargetAudienceCallback?.invoke()
    }
  }
}

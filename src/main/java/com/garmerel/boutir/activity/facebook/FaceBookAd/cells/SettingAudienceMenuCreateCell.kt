/*
 * Renders a data-less (Unit) row that only inflates the create-audience layout. Binding sets no
 * content or listeners.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R

class SettingAudienceMenuCreateCell(data: Unit) : SimpleCell<Unit>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_setting_audience_create
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
    }
}

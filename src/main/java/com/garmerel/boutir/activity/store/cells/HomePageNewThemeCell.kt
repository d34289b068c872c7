/*
 * Binds a store home-page row that shows a membership image chosen by language and a switch whose
 * turn-on event is handed to an optional callback. The owner sets callback; the listener fires it
 * only when the switch becomes checked, and only after posting to the view.
 */
package com.garmerel.boutir.activity.store.cells

import android.content.Context
import android.widget.CompoundButton

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.LanguageUtil

import kotlinx.android.synthetic.main.cell_new_theme.*

class HomePageNewThemeCell(item: Unit) : SimpleCell<Unit>(item) {

    // Read when the posted action runs, not at bind time, so a callback set or cleared later still
    // takes effect; if it is null then, the event is dropped.
    var callback: ((view: CompoundButton) -> Unit)? = null

    override fun getLayoutRes(): Int = R.layout.cell_new_theme

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        // Picked again on every bind, so a language change shows once the row is rebound.
        val image = if (LanguageUtil.isChinese()) {
            R.drawable.store_new_membership_cn
        } else {
            R.drawable.store_new_membership_eng
        }

        holder.newThemeImageView.setImageResource(image)
        // Each bind replaces the previous listener on the reused view, so a recycled row does not
        // fire twice; turning the switch off fires nothing.
        holder.newThemeSwitch
            .getSwitchView().setOnCheckedChangeListener { compoundButton, isChecked ->
                if (isChecked) {
                    // Deliver the callback after the check state change has been applied
                    compoundButton.post {
                        callback?.invoke(compoundButton)
                    }
                }
            }
    }
}

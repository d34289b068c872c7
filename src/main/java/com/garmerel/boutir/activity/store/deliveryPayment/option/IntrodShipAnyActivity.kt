/*
 * Introduction screen for ShipAny whose button opens RegisterShipAnyActivity, forwards this
 * screen's "RegisterShipAnyResultData" extra, and then closes itself.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_introd_ship_any.*
import org.jetbrains.anko.startActivity

class IntrodShipAnyActivity: BasicActivity() {

    override fun setLayout() = R.layout.activity_introd_ship_any

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    companion object {
        /**
         * Uses the key as both extra name and value, and starts the activity itself instead of
         * returning the Intent.
         */
        fun newIntent(context: Context, key: String) {
            val intent = Intent(context, IntrodShipAnyActivity::class.java)
            intent.putExtra(key, key)
            context.startActivity(intent)
        }
    }

    private fun initEvent() {
        addTo(setupNowButton.setOnShakeProofClickListener {
            // orEmpty passes an empty string when the extra is missing.
            startActivity<RegisterShipAnyActivity>("RegisterShipAnyResultData" to intent.getStringExtra("RegisterShipAnyResultData").orEmpty())
            finish()
        })
    }

    private fun initCommon() {
    }
}

/*
 * Declares a settings screen that inflates activity_eflocker_setting and holds a save flag,
 * starting false, plus a shipping option list, starting empty; onBindView adds no setup.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.models.StoreShippingOption
import java.util.ArrayList

class EFLockerSettingActivity : BasicActivity() {

    private var isNeedToSave = false
    private var dataSource: List<StoreShippingOption> = ArrayList()

    override fun setLayout(): Int? = R.layout.activity_eflocker_setting

    override fun onBindView(savedInstanceState: Bundle?) {
    }
}

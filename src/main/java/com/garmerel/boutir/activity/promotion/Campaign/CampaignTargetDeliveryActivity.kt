/*
 * Shows one checkbox row per delivery type, taken from the intent extra or, when none arrive, from
 * three default types named by string resources. Each row flips the isSelected flag on its own
 * model, so selectedDeliveries is the state shared by the rows and the confirm action. Confirming
 * needs at least one selected type, then posts the whole list as a sticky event and closes.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import android.view.LayoutInflater

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Models.FreeShippingDeliveryFromModel
import com.garmerel.boutir.app.EventConstantForPromotion
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_campaign_target_delivery.*
import kotlinx.android.synthetic.main.cell_common_filter_checkbox.view.*

import org.greenrobot.eventbus.EventBus

class CampaignTargetDeliveryActivity : BasicActivity() {

    companion object {
        /**
         * Intent extra key for an ArrayList of FreeShippingDeliveryFromModel.
         */
        const val SELECTEDDELIVERYTYPEKEY = "SELECTEDDELIVERYTYPEKEY"
    }

    override fun setLayout() = R.layout.activity_campaign_target_delivery

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private var selectedDeliveries = arrayListOf<FreeShippingDeliveryFromModel>()

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()
        toolbar.rightTextView.setOnShakeProofClickListener {
            onValidateData()
        }.addTo()
    }

    private fun initCommon() {
        (intent.getSerializableExtra(SELECTEDDELIVERYTYPEKEY) as? ArrayList<FreeShippingDeliveryFromModel>)?.let {
            selectedDeliveries = it
        }
        // An empty list, whether passed in or defaulted, is rebuilt from three localized names.
        if (selectedDeliveries.isEmpty()) {
            for (key in listOf(
                getString(R.string.TXT_Store_Delivery_Domestic_Mailing),
                getString(R.string.TXT_Store_Delivery_Pickup_Locker_Title),
                getString(R.string.TXT_Store_Delivery_International)
            )) {
                val model = FreeShippingDeliveryFromModel(key)
                selectedDeliveries.add(model)
            }
        }

        for (data in selectedDeliveries) {
            onCreateItemView(data)
        }
    }


    private fun onCreateItemView(freeShippingDeliveryFromModel: FreeShippingDeliveryFromModel) {
        val view = LayoutInflater.from(this)
            .inflate(R.layout.cell_common_filter_checkbox, deliveryTypeContainerView, false)
        view.filterTitleTextView.text = freeShippingDeliveryFromModel.deliveryName
        view.checkBox.isChecked = freeShippingDeliveryFromModel.isSelected

        deliveryTypeContainerView.addView(view)

        // Flips the model first and then mirrors it on the checkbox, so the row and model stay in
        // step.
        view.checkBox.setOnShakeProofClickListener {
            freeShippingDeliveryFromModel.isSelected =
                !freeShippingDeliveryFromModel.isSelected
            view.checkBox.isChecked = freeShippingDeliveryFromModel.isSelected
        }.addTo()
    }

    private fun onValidateData() {
        // Example: of three types with only the second checked, the result holds one item and the
        // event is posted; with none checked, the hint toast shows and the screen stays open.
        val result = selectedDeliveries.filter { it.isSelected }
        if (result.isEmpty()) {
            showToast(R.string.TXT_Promotion_Campaign_Edit_Target_Delivery_Error_Hint)
        } else {
            notifyDeliveryTypeUpdated()
            finish()
        }
    }

    private fun notifyDeliveryTypeUpdated() {
        // Sticky posting keeps the event for subscribers that register later; it carries every
        // model, so receivers must filter by isSelected.
        EventBus.getDefault().postSticky(
            EventConstantForPromotion.CampaignDeliveryTypesUpdate(
                selectedDeliveries
            )
        )
    }

}

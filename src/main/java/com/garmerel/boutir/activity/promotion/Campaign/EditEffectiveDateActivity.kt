/*
 * Lets the user change a campaign's start and end dates and send them to the backend. The campaign
 * comes in as a serialized intent extra. It seeds both the pending and confirmed date pairs and
 * fills the two date rows. Tapping a row opens a date picker: its change callback checks the pick
 * and stores it as pending, and its completion copies that into the confirmed date only when OK is
 * pressed. The toolbar's right action submits through DataRepository, and on success it posts a
 * sticky refresh event and closes the screen.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Dialog.DateSelectDialog
import com.garmerel.boutir.activity.promotion.Models.CampaignModel
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.modifyCampaign
import com.garmerel.boutir.utils.formatterDate
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.initDateByDay
import com.garmerel.boutir.utils.isDateBigger
import com.garmerel.boutir.utils.queryTomorrow
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_edit_effective_date.*
import org.greenrobot.eventbus.EventBus
import java.util.Calendar
import java.util.Date

class EditEffectiveDateActivity : BasicActivity() {
    companion object {
        /**
         * Intent extra key under which the caller passes a serialized CampaignModel.
         */
        const val CAMPAIGNKEY = "CAMPAIGNKEY"
    }

    private var campaignModel: CampaignModel? = null
    private val today by lazy { initDateByDay(Date(), 0, 0, 0) }
    /**
     * The selected dates hold the value being picked in an open dialog. The confirm dates hold the
     * value accepted with OK, which the rows display. The defaults are today at midnight and
     * tomorrow at 23:59:59, and they stay in place when no campaign extra is present.
     */
    private var selectedStartDate = initDateByDay(Date(), 0, 0, 0)
    private var selectedEndDate = queryTomorrow(23, 59, 59)
    private var confirmStartDate = initDateByDay(Date(), 0, 0, 0)
    private var confirmEndDate = queryTomorrow(23, 59, 59)
    /**
     * Upper bound for both pickers; its checks are skipped while it is null.
     */
    private var serviceEndDate: Date? = null
    private lateinit var datePickerDialog: MaterialDialog

    override fun setLayout(): Int? {
        return R.layout.activity_edit_effective_date
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        // A missing extra, or one of the wrong type, gives null. The defaults then stay, and the
        // row taps and the submit action do nothing.
        campaignModel = intent.getSerializableExtra(CAMPAIGNKEY) as? CampaignModel

        campaignModel?.let {

            selectedStartDate = it.startDateTime.toDate
            confirmStartDate = selectedStartDate
            selectedEndDate = it.endDateTime.toDate
            confirmEndDate = selectedEndDate


            startDateView.setContentText(selectedStartDate.formatterDate)
            endDateView.setContentText(selectedEndDate.formatterDate)

            // Ongoing campaigns show a greyed start date, which matches the start row responding
            // only while the campaign is scheduled.
            if (it.getCampaignStateType() == ViewCampaignType.ongoing) {
                startDateView.setContentColor(R.color.COLOR_Text_Hint_Gray)
            }
        }
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            callService()
        }.addTo()

        // The start date can only be changed before the campaign has started
        startDateView.setOnShakeProofClickListener {
            campaignModel?.let {
                if (it.getCampaignStateType() == ViewCampaignType.scheduled){
                    showDatePickerDialog(selectedStartDate)
                }
            }
        }.addTo()

        endDateView.setOnShakeProofClickListener {
            campaignModel?.let {
                showDatePickerDialog(selectedEndDate, false)
            }
        }.addTo()
    }

    private fun callService() {
        campaignModel?.let {
            val params = hashMapOf<String, Any>()
            // Dates are sent as epoch milliseconds from Date.time.
            params["start_datetime"] = selectedStartDate.time
            // The campaign runs until the end of the chosen end day
            params["end_datetime"] = initDateByDay(confirmEndDate, 23, 59, 59).time
            params["reschedule"] = true

            showLoading()
            // Loading is hidden before branching, so both outcomes dismiss it. An error shows its
            // localized message and keeps the screen open for another try.
            DataRepository.shared.modifyCampaign(it.campaignId, params) { response ->
                hideLoading()

                val error = response.throwable
                if (error != null) {
                    showMessageDialog(error.localizedMessage)
                } else {
                    showMessageDialog(R.string.TXT_APP_Ok, true) {
                        // The refresh and close happen only when the response carries a result.
                        response.result?.let {
                            // A sticky post lets a detail screen that registers later still
                            // receive the refresh.
                            EventBus.getDefault().postSticky(EventConstantForStore.CampaignDetailRefresh(true))
                            finish()
                        }
                    }
                }
            }
        }
    }

    private fun showDatePickerDialog(date: Date, isSelectedStart: Boolean = true) {
        // The picker reports a 1-based month, so month 3 becomes Calendar index 2. Hour and minute
        // are set to zero for comparison against day boundaries.
        datePickerDialog = DateSelectDialog.create(this, date, changeDateCallBack = { year, month, dayOfMonth ->
            val calendar = Calendar.getInstance()
                    .apply { set(year, month-1, dayOfMonth, 0, 0) }

            val selected = calendar.time
            if (isSelectedStart) {
                // A rejected pick shows a message and returns from the callback, so the pending
                // value keeps its previous content.
                if (!selected.isDateBigger(today)) {
                    showMessageDialog(R.string.TXT_Promotion_Campaign_Create_StartDate_Validate_Desc)
                    return@create
                }

                serviceEndDate?.let {
                    if (selected.isDateBigger(it)) {
                        showMessageDialog(R.string.TXT_Promotion_Campaign_Check_StartDate_Title)
                        return@create
                    }
                }
                selectedStartDate = initDateByDay(selected, 0, 0, 0)
            } else {
                // The end is checked against the confirmed start, not a pending one.
                if (!selected.isDateBigger(confirmStartDate)) {
                    showMessageDialog(R.string.TXT_Promotion_Campaign_Create_EndDate_Validate_Hint)
                    return@create
                }

                serviceEndDate?.let {
                    if (selected.isDateBigger(it)) {
                        showMessageDialog(R.string.TXT_Promotion_Campaign_Check_EndDate_Title)
                        return@create
                    }
                }

                // The end is kept at the picked day's 00:00. The submit step later stretches the
                // confirmed end to 23:59:59 of that day.
                selectedEndDate = selected
            }
        }, completion = { _, onOk ->
            if (onOk) {
                // Cancel leaves the confirmed dates and the row texts as they were.
                if (isSelectedStart) {
                    confirmStartDate = selectedStartDate
                    startDateView.setContentText(confirmStartDate.formatterDate)
                } else {
                    confirmEndDate = selectedEndDate
                    endDateView.setContentText(confirmEndDate.formatterDate)
                }
            }
        })

        datePickerDialog.show()
    }

}

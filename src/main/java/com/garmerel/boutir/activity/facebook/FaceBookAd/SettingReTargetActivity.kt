/*
 * Lets the user set a day count for retargeting, starting at 14 in both the description and the
 * input field. Typed text updates tempDays whenever it parses as an integer. Confirm rejects a
 * count of zero or less with a hint. Otherwise it posts tempDays on the event bus key from the
 * "UpdateDaysKey" extra, if there is one, and closes.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle
import android.util.Log

import com.jakewharton.rxbinding4.widget.textChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_setting_re_target.*

class SettingReTargetActivity : BasicActivity() {

    override fun setLayout(): Int = R.layout.activity_setting_re_target

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    // Null when the extra is missing, in which case confirm only closes the screen.
    private val updateDays: String? by lazy {
        intent.getStringExtra("UpdateDaysKey")
    }

    // Starts at 14 and changes only when the input parses as an integer.
    private var tempDays = 14

    private fun initCommon() {
        val text = getString(R.string.TXT_Promotion_Facebook_Setting_Dynamic_ReTarget_Audience_Sub_Desc)

        // The description is filled once with the starting value and is not refreshed while
        // typing.
        daysDescLabel.text = text.inject(
                hashMapOf("dayCount" to tempDays.toString())
        )

        // The initial text set here is dropped by skip(1), because textChanges emits the current
        // text on subscribe.
        daysInputView.setText(tempDays.toString())
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            if (tempDays <= 0) {
                showMessageDialog(R.string.TXT_Promotion_Facebook_Setting_Dynamic_ReTarget_Audience_Days_Hint)
                return@setOnShakeProofClickListener
            }
            updateDays?.let { key ->
                LiveEventBus.get(key, Int::class.java).post(tempDays)
            }
            finish()
        }.addTo()

        // Runs after initCommon, so the first emission is the "14" already set.
        daysInputView
                .textChanges().skip(1).map { it.toString() }
                .subscribeBy(onError = {
                    val message = "設置Day錯誤 -> $it"
                    if (AppUtils.shared.isDebug()) {
                        // Errors are logged only in debug builds; otherwise they are dropped
                        // silently.
                        Log.i(SettingReTargetActivity::class.java.simpleName, message)
                    }
                }, onNext = { day ->
                    day.toIntOrNull()?.let {
                        tempDays = it
                    }
                }).addTo()
    }

}

/*
 * Lets the user edit a bid strategy model passed in through the intent and hands the edited model
 * back to the caller. The model is read once, pushed into the radio buttons and the target return
 * field, and then changed in place by the radio click listener and the text-change stream. The
 * confirm button checks the model, posts it on LiveEventBus under the key given in the intent, and
 * finishes. updateUI keeps the target return section in step with the model after each toggle.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import com.jakewharton.rxbinding4.widget.textChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.models.BidStrategyModel
import com.garmerel.boutir.activity.google.widgets.HeaderInfoWidget
import com.garmerel.boutir.activity.google.widgets.WidgetRadioButton
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.InputFilterMinMax
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy

class SettingBidStrategyActivity : BasicActivity() {

    //接前一頁傳入的資料型態
    private val editBidStrategyModel: BidStrategyModel by lazy {
        // Falls back to a fresh default model when the extra is missing or is not a
        // BidStrategyModel, so later code never sees null.
        intent.getSerializableExtra("EditBidStrategyKey") as? BidStrategyModel ?: BidStrategyModel()
    }
    private val resultDataToPreviousPage: String? by lazy {
        // When this key is null, confirming still finishes the screen but posts nothing.
        intent.getStringExtra("ResultDataToPreviousPageKey_Strategy")
    }

    override fun setLayout(): Int {
        return R.layout.activity_setting_bid_strategy
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {

        findViewById<HeaderInfoWidget>(R.id.bidStrategyView).run {
            title = getString(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Bid_Strategy)
        }

        findViewById<WidgetRadioButton>(R.id.maximizeConversionRadioView).run {
            radioTitle = getString(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Bid_Strategy_Value)
        }
        findViewById<WidgetRadioButton>(R.id.maximizeConversionRadioView).radioView.setTextSize(14F)

        findViewById<WidgetRadioButton>(R.id.roasValueView).run {
            radioTitle = getString(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Target_Spend)
            descTitleView.setHidden(false)
            descTitleView.setTextColor(ColorUtils.shared.getColor(this@SettingBidStrategyActivity, R.color.google_roas_option))
            subTitle = getString(R.string.TXT_Google_Ad_Setting_Bid_Strategy_Optional_Title)
        }

        findViewById<EditText>(R.id.roaTextView).run {
            // Input is limited to 1 through 100000, but confirming also requires at least 100, so
            // a value such as 50 can be typed here and is then rejected on confirm.
            filters = arrayOf(InputFilterMinMax(1, 100000))
        }

        // No listener in this screen changes isSelectMaximize, so the model keeps the value it
        // arrived with.
        findViewById<WidgetRadioButton>(R.id.maximizeConversionRadioView).isChecked = editBidStrategyModel.isSelectMaximize

        // Zero or a negative target shows an empty field instead of a number.
        if(editBidStrategyModel.targetROA > 0) {
            findViewById<EditText>(R.id.roaTextView).setText(editBidStrategyModel.targetROA.toString())
        }
        else {
            findViewById<EditText>(R.id.roaTextView).setText("")
        }

        // Runs after the model values are applied so the target return section starts shown or
        // hidden to match isSelectROAS.
        updateUI()
    }

    private fun initEvent() {

        //返回上一頁
        findViewById<NToolbar>(R.id.toolbar).run {
            addTo(leftIconView.setOnShakeProofClickListener {
                finish()
            })
            addTo(rightTextView.setOnShakeProofClickListener {
                //如果是選 ROAS 並且輸入值 < 100 則 return
                if(editBidStrategyModel.isSelectROAS && editBidStrategyModel.targetROA < 100) {
                    showMessageDialog(R.string.TXT_Google_Ad_Setting_Bid_Strategy_Target_Return_Error)
                    return@setOnShakeProofClickListener
                }

                //告訴前一頁更新的是哪個Type
                resultDataToPreviousPage?.let {
                    // Posts the same model instance this screen has been editing.
                    LiveEventBus.get(it, BidStrategyModel::class.java).post(editBidStrategyModel)
                }
                finish()
            })
        }

        //點選靜態區域
        addTo(findViewById<HeaderInfoWidget>(R.id.bidStrategyView).infoView.setOnShakeProofClickListener {
            showMessageDialog(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Bid_Strategy, R.string.TXT_Google_Ad_Setting_Detail_Confirm_Bid_Strategy_Desc)
        })
        addTo(findViewById<WidgetRadioButton>(R.id.maximizeConversionRadioView).infoView.setOnShakeProofClickListener {
            showMessageDialog(R.string.TXT_Google_Ad_Setting_Bid_Strategy_Maximize_Conversion_Value_Dialog_Title, R.string.TXT_Google_Ad_Setting_Bid_Strategy_Maximize_Conversion_Value_Dialog_Desc)
        })
        addTo(findViewById<WidgetRadioButton>(R.id.roasValueView).infoView.setOnShakeProofClickListener {
            showMessageDialog(R.string.TXT_Google_Ad_Setting_Bid_Strategy_Target_Return_Dialog_Title, R.string.TXT_Google_Ad_Setting_Bid_Strategy_Target_Return_Dialog_Desc)
        })

        //點選元件
        findViewById<WidgetRadioButton>(R.id.roasValueView).radioView.setOnClickListener {
            if(editBidStrategyModel.isSelectROAS) {
                editBidStrategyModel.isSelectROAS = false

                // Clears the stored target when the option is turned off; the text in the field is
                // left as it was.
                editBidStrategyModel.targetROA = 0
                hideKB()
            }
            else {
                editBidStrategyModel.isSelectROAS = true
            }
            updateUI()
        }

        //監聽 budget 有變動
        val budgetObservable = findViewById<EditText>(R.id.roaTextView).textChanges()
            .skip(1) // 跳過例始
            .map {
                it.toString()
            }
            .observeOn(AndroidSchedulers.mainThread())

        budgetObservable.subscribeBy(
            onNext = {
                when(it.toIntOrNull()) {
                    // Text that is not a whole number, such as an empty field, leaves the previous
                    // targetROA in place; clearing a field that held 150 keeps 150.
                    null -> {

                    }
                    else -> {
                        editBidStrategyModel.targetROA = it.toIntOrNull() ?: 0
                    }
                }
            },
            onError = {
                if (AppUtils.shared.isDebug()) {
                    Log.i(SettingBidStrategyActivity::class.java.simpleName, "監聽Budget輸入異常")
                }
            }
        )
    }

    //更新
    private fun updateUI() {
        // Keeps the radio check state and the visibility of the target return section matching
        // isSelectROAS.
        findViewById<WidgetRadioButton>(R.id.roasValueView).isChecked = editBidStrategyModel.isSelectROAS
        findViewById<ThemeLinearLayout>(R.id.roasInfoContainerView).setHidden(!editBidStrategyModel.isSelectROAS)
    }
}

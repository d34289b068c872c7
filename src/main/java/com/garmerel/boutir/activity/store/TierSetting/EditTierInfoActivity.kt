/*
 * Lets a store owner edit the names and/or spending thresholds of membership tiers. Intent extras
 * choose which fields are editable and may supply the tiers; otherwise copies of the account's
 * tiers are used. onLoadData inflates one row per tier into tierInfoLayout, and Rx text observers
 * write each row's edits straight back into editTierModelArray, matched by id. On save,
 * verificationData checks that list and throws BTThrowable on the first problem. Only if it passes
 * does a confirmation dialog send the non-basic tiers to onModifyTierInfo and, on success, return
 * to TierMemberShipActivity.
 */
package com.garmerel.boutir.activity.store.TierSetting

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.TierSetting.Dialog.TierCommonDialog
import com.garmerel.boutir.activity.store.models.ConditionType
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onModifyTierInfo
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.isEditTextEnable
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.utils.setHintColor
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.custom.OmegaCenterIconButton
import com.garmerel.boutir.widget.theme.ThemeTextView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_edit_tier_info.*

import org.greenrobot.eventbus.EventBus

class EditTierInfoActivity : BasicActivity() {
    override fun setLayout(): Int? {
        return R.layout.activity_edit_tier_info
    }

    /**
     * Intent extra keys read in initCommon; when absent, ISEDITSPENDING defaults to true and
     * ISEDITTIERNAME to false.
     */
    companion object {
        const val ISEDITSPENDING = "ISEDITSPENDINGKEY"
        const val ISEDITTIERNAME = "ISEDITTIERNAMEKEY"
        const val CHANGETIERCONDITIONTYPE = "CHANGETIERCONDITIONTYPE"
    }

    // 功能性参数 start
    private var isEditTierName = false
    private var isEditSpending = true
    /**
     * Working list that the rows edit in place and that verification and the save request read;
     * rows follow its order.
     */
    internal var editTierModelArray: MutableList<TierModel> = mutableListOf()

    // 功能性参数 end

    // Life cycle func start

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    // Life cycle func end

    // init start
    private fun initCommon() {
        needBackButton = true
        isEditSpending = intent.getBooleanExtra(ISEDITSPENDING, true)
        isEditTierName = intent.getBooleanExtra(ISEDITTIERNAME, false)

        // Unchecked cast: a missing or non-List extra yields null, the list stays empty and the
        // account fallback below runs.
        val changeTierModels = intent.getSerializableExtra(CHANGETIERCONDITIONTYPE) as? List<TierModel>
        changeTierModels?.let {
            editTierModelArray.addAll(it)
        }

        var headerDesc = getString(R.string.TXT_Store_Tier_Edit_Spending_Desc)
        if (isEditTierName) {
            newToolbar.setTitle(R.string.TXT_APP_Store_Tier_Edit_Info_Title)
            headerDesc = getString(R.string.TXT_APP_Store_Tier_Edit_Info_Desc)
        } else {
            newToolbar.setTitle(R.string.TXT_Store_Tier_Edit_Spending_Title)
        }
        editHeaderDesc.text = headerDesc

        // 整理 tier情報，做 edit加工
        if (editTierModelArray.isEmpty()) {
            // Works on copies, so typing does not alter App.me.account before the server confirms.
            // isBasic and conditionType are set again after copy() so they match the source; an
            // account without tiers shows no rows.
            App.me.account?.tierModels?.forEach {
                editTierModelArray.add(
                    it.copy().apply {
                        this.isBasic = it.isBasic
                        this.conditionType = it.conditionType
                    }
                )
            }
        }

        onLoadData()
    }

    private fun initEvent() {
        addTo(saveChangeButton.setOnShakeProofClickListener {
            callServiceSaveTierLevel()
        })
    }
    // init end

    private fun onLoadData() {
        // Levels count down: with three tiers the rows read levels 2, 1, 0, so the last element
        // gets level 0.
        val totalIndex = editTierModelArray.size-1
        editTierModelArray.forEachIndexed { index, itemModel ->
            val levelCount = "${totalIndex - index}"

            // 填充畫面
            val itemView = LayoutInflater.from(this)
                .inflate(R.layout.cell_tier_edit_info, tierInfoLayout, false)
            itemView.findViewById<ThemeTextView>(R.id.levelCount).text =
                getString(R.string.TXT_Store_Tier_Level_Title).inject(mapOf("count" to levelCount))

            // init tier name
            val editTierNameLayout = itemView.findViewById<TextInputLayout>(R.id.editTierNameLayout)
            editTierNameLayout.hint = getString(R.string.TXT_Store_Tier_Name)
            itemView.findViewById<EditText>(R.id.editTierName).setText(itemModel.tierName)

            // init tier spending
            val editSpendingLayout = itemView.findViewById<TextInputLayout>(R.id.editSpendingLayout)
            // Falls back to the HKD name when the account or its currency is null;
            // verificationData uses the same fallback.
            val currency = (App.me.account?.currency ?: CurrencyType.HKD.currencyName)
            editSpendingLayout.hint =
                getString(R.string.TXT_Store_Tier_Card_Spending_Title).inject(mapOf("currency" to currency))
            itemView.findViewById<EditText>(R.id.editTierSpending).setText(itemModel.totalSpending)

            itemView.findViewById<OmegaCenterIconButton>(R.id.removeButton).apply {
                visibility = View.GONE
            }

            itemView.findViewById<TextInputLayout>(R.id.editTierNameLayout).setHintColor(R.color.COLOR_Theme_text)
            itemView.findViewById<TextInputLayout>(R.id.editSpendingLayout).setHintColor(R.color.COLOR_Theme_text)
            tierInfoLayout.addView(itemView)

            // A tier is locked if flagged isBasic or its id is "basic"; the save request excludes
            // entries by the id test, while verification skips them by the flag.
            if (itemModel.isBasic || itemModel.id == "basic") {
                // basic tier 永遠不可修改
                itemView.findViewById<EditText>(R.id.editTierName).isEditTextEnable(false)
                itemView.findViewById<EditText>(R.id.editTierSpending).isEditTextEnable(false)
                itemView.findViewById<TextInputLayout>(R.id.editTierNameLayout)
                    .setBackgroundResource(R.color.COLOR_White)
                itemView.findViewById<TextInputLayout>(R.id.editSpendingLayout)
                    .setBackgroundResource(R.color.COLOR_White)

            } else if (isEditTierName && isEditSpending) {
                // 外面 用 EDIT spending 進入的 name, spending 都可以編輯
                itemView.findViewById<TextInputLayout>(R.id.editTierNameLayout)
                    .setBackgroundResource(R.color.greyF5)
                itemView.findViewById<TextInputLayout>(R.id.editSpendingLayout)
                    .setBackgroundResource(R.color.greyF5)
            } else if (isEditSpending) {
                // Spending-only mode greys the spending field and disables the name; when neither
                // flag is set no branch matches and both fields stay enabled with their default
                // background.
                itemView.findViewById<TextInputLayout>(R.id.editSpendingLayout)
                    .setBackgroundResource(R.color.greyF5)
                itemView.findViewById<EditText>(R.id.editTierName).isEditTextEnable(false)
            }

            // init observer name
            itemView.findViewById<EditText>(R.id.editTierName).textChanges()
                .skip(1)
                .debounce(10, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    it.toString()
                }.subscribe {
                    // skip(1) drops the value textChanges emits on subscription, so the setText
                    // calls above do not count as edits. After a 10 ms debounce the trimmed text
                    // is stored on the entry with this row's id; first throws if none matches, and
                    // with duplicate ids only the first is updated.
                    editTierModelArray.first { item ->
                        item.id == itemModel.id
                    }.tierName = it.trim()
                }.also { addTo(it) }

            // init observer spending
            itemView.findViewById<EditText>(R.id.editTierSpending).textChanges()
                .skip(1)
                .debounce(10, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    it.toString()
                }.subscribe {
                    // Spending is stored as trimmed text and parsed to a number only during
                    // verification and when building the request.
                    editTierModelArray.first { item ->
                        item.id == itemModel.id
                    }.totalSpending = it.trim()
                }.also { addTo(it) }
        }
    }

    // Utils func start
    private fun verificationData() {
        // Each check throws BTThrowable with code 699, so only the first failing tier is reported;
        // callServiceSaveTierLevel catches it.
        hideKB()

        var currency = CurrencyType.HKD.currencyName
        App.me.account?.currency?.let {
            currency = it
        }

        val totalCount = editTierModelArray.size
        var condition: String

        // Holds the previous non-basic tier's spending; each tier must require less than the one
        // before it, so the list must be in descending order.
        var beforeSpendingValue = "0.0"
        editTierModelArray.forEachIndexed { index, tierModel ->
            if (tierModel.isBasic) {
                // Basic tiers get no name, spending or order checks and do not update
                // beforeSpendingValue.
                return@forEachIndexed
            }

            val currentIndex = index
            condition = "$currentIndex"

            if (tierModel.tierName.isEmpty()) {
                throw BTThrowable(
                    getString(R.string.TXT_APP_Msg_input_field) + " (" + condition + ") " + getString(
                        R.string.TXT_Store_Tier_Name
                    ),
                    699
                )
            }

            // This is a text comparison: only an empty field or exactly "0.0" is caught here.
            if (tierModel.totalSpending.isEmpty() || tierModel.totalSpending == "0.0") {
                throw BTThrowable(
                    getString(R.string.TXT_APP_Msg_input_field) + "( " + tierModel.tierName + " )" +
                        getString(R.string.TXT_Promotion_Campaign_Seasonal_Member_Filter_Spending)
                            .inject(mapOf("currency" to currency)),
                    699
                )
            }

            // check tier level 只能輸入數字
            if (!tierModel.totalSpending.isNumber()) {
                throw BTThrowable(
                    getString(R.string.TXT_Change_ShippingFee_Error_Title) + " (" + tierModel.tierName + ") ",
                    699
                )
            }

            // 這條 value 要小於上一條
            if (tierModel.totalSpending.toDouble() >= beforeSpendingValue.toDouble() && currentIndex > 0) {
                // Reached when this tier's spending is not below the previous one, at any index
                // but 0. With 2000 then 5000 in a three-item list, index 1 fails, so level1 is 3 -
                // 1 = 2 and level2 is 1, the labels shown on the previous row and this row.
                val level1Name = getString(R.string.TXT_Store_Tier_Level_Title)
                    .inject(mapOf("count" to "${totalCount - currentIndex}"))
                val level2Name = getString(R.string.TXT_Store_Tier_Level_Title)
                    .inject(mapOf("count" to "${totalCount - currentIndex - 1}"))
                throw BTThrowable(
                    getString(R.string.TXT_APP_Store_Tier_Verification_Spending_Hint)
                        .inject(
                            mapOf(
                                "level1" to level1Name,
                                "level2" to level2Name
                            )
                        ),
                    699
                )
            }

            beforeSpendingValue = tierModel.totalSpending
        }
    }

    /**
     * A try expression: a BTThrowable from verification is shown as "message [699]" and no dialog
     * opens; other exception types are not caught here.
     */
    private fun callServiceSaveTierLevel() = try {
        verificationData()
        TierCommonDialog.create(
            this,
            R.drawable.icon_tier_warning,
            R.string.TXT_APP_Store_Tier_Edit_Info_Hint_Title,
            R.string.TXT_APP_Store_Tier_Edit_Info_Hint_Desc,
            {
                val params = HashMap<String, Any>()
                val tierArray = ArrayList<MutableMap<String, Any>>()
                // Ends as the conditionType of the last non-basic tier in the list; stays
                // singlePurchase if every entry has id "basic".
                var conditionType = ConditionType.singlePurchase

                editTierModelArray.forEach {
                    if (it.id != "basic") {
                        val item = HashMap<String, Any>().apply {
                            this["required_spending_amount"] = it.totalSpending.toDouble()
                            this["display_name"] = it.tierName
                            this["id"] = it.id
                        }
                        conditionType = it.conditionType
                        tierArray.add(item)
                    }
                }
                params["levels"] = tierArray
                params["mode"] = conditionType.identifier
                showLoading()

                DataRepository.shared.onModifyTierInfo(params) { account, error ->
                    hideLoading()
                    if (error != null) {
                        showMessageDialog(error.message)
                    } else {
                        // The account is updated from the response, and the sticky TierInfoUpdate
                        // event also reaches subscribers that register later.
                        onUpdateAccountInfo(account)
                        EventBus.getDefault()
                            .postSticky(EventConstantForStore.TierInfoUpdate(true))
                        //更新 tier card // back to Tier Page
                        Intent(this, TierMemberShipActivity::class.java).apply {
                            // CLEAR_TOP returns to an existing TierMemberShipActivity in the task
                            // and finishes the activities above it, including this one.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }.also {
                            startActivity(it)
                        }
                    }
                }
            }
        ).show()
    } catch (e: BTThrowable) {
        showMessageDialog("${e.message} [${e.errorCode}]")
    }

}

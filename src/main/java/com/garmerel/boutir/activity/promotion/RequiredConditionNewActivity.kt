/*
 * Lets the user pick one RequiredCondition from a vertical list of rows and hands the choice back
 * to the calling screen. onBindView reads the starting value from the "condition" extra, builds
 * the rows, marks the current one and then wires the clicks. A row click stores its constant in
 * requiredCondition, refreshes the marks and finishes at once, returning the constant's name in
 * the same "condition" extra. setupViews must run before updateViews and initEvent, because both
 * use lateinit row views that only setupViews assigns.
 */
package com.garmerel.boutir.activity.promotion

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.util.ProjectCommon
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.InfoSelectView
import com.garmerel.boutir.widget.NToolbar

class RequiredConditionNewActivity: BasicActivity() {

    /**
     * Each constant carries an Int built by parsing a string literal. The numbers are not in order
     * (0, 1, 2, 11, 7, 18, 19), and value is never read in this file. Only name crosses the
     * intent, so renaming a constant changes what callers send and receive.
     */
    enum class RequiredCondition(val value: Int) {
        None("0".toInt()),
        PayInCash("1".toInt()),
        PayPal("2".toInt()),
        FPS("11".toInt()),
        PayMe("7".toInt()),
        Octopus("18".toInt()),
        Atome("19".toInt()),
    }

    /**
     * Each field is one selectable row, assigned in setupViews. Touching one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var noneView: InfoSelectView
    private lateinit var payInCashView: InfoSelectView
    private lateinit var payPalOrdersView: InfoSelectView
    private lateinit var fpsOrdersView: InfoSelectView
    private lateinit var payMeOrdersView: InfoSelectView
    private lateinit var octopusOrdersView: InfoSelectView
    private lateinit var atomeOrdersView: InfoSelectView

    /**
     * Current selection. It stays None when the caller passes no "condition" extra.
     */
    private var requiredCondition = RequiredCondition.None

    override fun setLayout(): Int? {
        return R.layout.activity_required_condition
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        // valueOf needs the exact constant name, so "PayPal" works, while "paypal" or "2" throws
        // IllegalArgumentException and crashes the screen during binding.
        intent.getStringExtra("condition")?.let {
            requiredCondition = RequiredCondition.valueOf(it)
        }

        // This order is required: the rows must exist before updateViews sets their marks and
        // before initEvent attaches listeners.
        setupViews()
        updateViews()
        initEvent()
    }

    private fun setupViews() {
        // Rows and dividers are appended to the same LinearLayout in call order. The result is
        // divider, None, divider, PayInCash, and so on through Atome, ending with a divider: seven
        // rows and eight dividers. Screen order follows this sequence, not the enum order.
        ProjectCommon.addFullInnerDivider(findViewById<LinearLayout>(R.id.linear_layout))

        noneView = InfoSelectView(findViewById<LinearLayout>(R.id.linear_layout))
        noneView.titleTextView.text = getString(R.string.TXT_PROMOTION_None)
        noneView.subTextView.visibility = View.GONE

        ProjectCommon.addFullInnerDivider(findViewById<LinearLayout>(R.id.linear_layout))

        payInCashView = InfoSelectView(findViewById<LinearLayout>(R.id.linear_layout))
        payInCashView.titleTextView.text = getString(R.string.TXT_PROMOTION_Pay_in_Cash_or_BTO)
        payInCashView.subTextView.visibility = View.GONE
        // Showing rightIcon here is only a starting state. updateViews, called right after
        // setupViews, sets every row's icon again from requiredCondition.
        payInCashView.rightIcon.visibility = View.VISIBLE

        ProjectCommon.addFullInnerDivider(findViewById<LinearLayout>(R.id.linear_layout))

        payPalOrdersView = InfoSelectView(findViewById<LinearLayout>(R.id.linear_layout))
        payPalOrdersView.titleTextView.text = getString(R.string.TXT_PROMOTION_Paypal_Orders)
        payPalOrdersView.subTextView.visibility = View.GONE
        payPalOrdersView.rightIcon.visibility = View.VISIBLE

        ProjectCommon.addFullInnerDivider(findViewById<LinearLayout>(R.id.linear_layout))

        fpsOrdersView = InfoSelectView(findViewById<LinearLayout>(R.id.linear_layout))
        fpsOrdersView.titleTextView.text = getString(R.string.TXT_Promotion_FPS_Payment_Orders)
        fpsOrdersView.subTextView.visibility = View.GONE
        fpsOrdersView.rightIcon.visibility = View.VISIBLE

        ProjectCommon.addFullInnerDivider(findViewById<LinearLayout>(R.id.linear_layout))

        payMeOrdersView = InfoSelectView(findViewById<LinearLayout>(R.id.linear_layout))
        payMeOrdersView.titleTextView.text = getString(R.string.TXT_Promotion_PayMe_Payment_Orders)
        payMeOrdersView.subTextView.visibility = View.GONE
        payMeOrdersView.rightIcon.visibility = View.VISIBLE

        ProjectCommon.addFullInnerDivider(findViewById<LinearLayout>(R.id.linear_layout))

        octopusOrdersView = InfoSelectView(findViewById<LinearLayout>(R.id.linear_layout))
        octopusOrdersView.titleTextView.text = getString(R.string.TXT_Promotion_Octopus_Payment_Orders)
        octopusOrdersView.subTextView.visibility = View.GONE
        octopusOrdersView.rightIcon.visibility = View.VISIBLE

        ProjectCommon.addFullInnerDivider(findViewById<LinearLayout>(R.id.linear_layout))

        atomeOrdersView = InfoSelectView(findViewById<LinearLayout>(R.id.linear_layout))
        atomeOrdersView.titleTextView.text = getString(R.string.TXT_Promotion_Atome_Payment_Orders)
        atomeOrdersView.subTextView.visibility = View.GONE
        atomeOrdersView.rightIcon.visibility = View.VISIBLE

        ProjectCommon.addFullInnerDivider(findViewById<LinearLayout>(R.id.linear_layout))
    }

    private fun initEvent() {
        // Toolbar Left Icon Action
        findViewById<NToolbar>(R.id.toolbar).getLeftIconView().setOnShakeProofClickListener {
            finish()
        }.addTo()

        // Each row handler follows the same three steps: store its constant, refresh the marks,
        // then return the choice. Picking the row that is already selected still returns a result.
        noneView.view.setOnClickListener {
            this.requiredCondition = RequiredCondition.None
            updateViews()
            // selectViewAction finishes the activity straight away, so the refreshed mark is
            // visible only until the screen closes.
            selectViewAction()
        }
        payInCashView.view.setOnClickListener {
            this.requiredCondition = RequiredCondition.PayInCash
            updateViews()
            selectViewAction()
        }
        payPalOrdersView.view.setOnClickListener {
            this.requiredCondition = RequiredCondition.PayPal
            updateViews()
            selectViewAction()
        }
        fpsOrdersView.view.setOnClickListener {
            this.requiredCondition = RequiredCondition.FPS
            updateViews()
            selectViewAction()
        }
        payMeOrdersView.view.setOnClickListener {
            this.requiredCondition = RequiredCondition.PayMe
            updateViews()
            selectViewAction()
        }
        octopusOrdersView.view.setOnClickListener {
            this.requiredCondition = RequiredCondition.Octopus
            updateViews()
            selectViewAction()
        }
        atomeOrdersView.view.setOnClickListener {
            this.requiredCondition = RequiredCondition.Atome
            updateViews()
            selectViewAction()
        }
    }

    /**
     * Shows rightIcon on exactly one row, the one matching requiredCondition, and hides it on the
     * other six. Every branch sets all seven rows, so the outcome does not depend on earlier
     * state. For example, PayMe leaves only payMeOrdersView marked. Adding a constant needs a
     * branch here, a row in setupViews and a click handler in initEvent.
     */
    private fun updateViews() {
        when(this.requiredCondition) {
            RequiredCondition.None -> {
                noneView.rightIcon.visibility = View.VISIBLE
                payInCashView.rightIcon.visibility = View.GONE
                payPalOrdersView.rightIcon.visibility = View.GONE
                fpsOrdersView.rightIcon.visibility = View.GONE
                payMeOrdersView.rightIcon.visibility = View.GONE
                octopusOrdersView.rightIcon.visibility = View.GONE
                atomeOrdersView.rightIcon.visibility = View.GONE
            }
            RequiredCondition.PayInCash -> {
                this.noneView.rightIcon.visibility = View.GONE
                this.payInCashView.rightIcon.visibility = View.VISIBLE
                this.payPalOrdersView.rightIcon.visibility = View.GONE
                fpsOrdersView.rightIcon.visibility = View.GONE
                payMeOrdersView.rightIcon.visibility = View.GONE
                octopusOrdersView.rightIcon.visibility = View.GONE
                atomeOrdersView.rightIcon.visibility = View.GONE
            }
            RequiredCondition.PayPal -> {
                this.noneView.rightIcon.visibility = View.GONE
                this.payInCashView.rightIcon.visibility = View.GONE
                this.payPalOrdersView.rightIcon.visibility = View.VISIBLE
                fpsOrdersView.rightIcon.visibility = View.GONE
                payMeOrdersView.rightIcon.visibility = View.GONE
                octopusOrdersView.rightIcon.visibility = View.GONE
                atomeOrdersView.rightIcon.visibility = View.GONE
            }
            RequiredCondition.FPS -> {
                this.noneView.rightIcon.visibility = View.GONE
                this.payInCashView.rightIcon.visibility = View.GONE
                this.payPalOrdersView.rightIcon.visibility = View.GONE
                fpsOrdersView.rightIcon.visibility = View.VISIBLE
                payMeOrdersView.rightIcon.visibility = View.GONE
                octopusOrdersView.rightIcon.visibility = View.GONE
                atomeOrdersView.rightIcon.visibility = View.GONE
            }
            RequiredCondition.PayMe -> {
                this.noneView.rightIcon.visibility = View.GONE
                this.payInCashView.rightIcon.visibility = View.GONE
                this.payPalOrdersView.rightIcon.visibility = View.GONE
                fpsOrdersView.rightIcon.visibility = View.GONE
                payMeOrdersView.rightIcon.visibility = View.VISIBLE
                octopusOrdersView.rightIcon.visibility = View.GONE
                atomeOrdersView.rightIcon.visibility = View.GONE
            }
            RequiredCondition.Octopus -> {
                this.noneView.rightIcon.visibility = View.GONE
                this.payInCashView.rightIcon.visibility = View.GONE
                this.payPalOrdersView.rightIcon.visibility = View.GONE
                fpsOrdersView.rightIcon.visibility = View.GONE
                payMeOrdersView.rightIcon.visibility = View.GONE
                octopusOrdersView.rightIcon.visibility = View.VISIBLE
                atomeOrdersView.rightIcon.visibility = View.GONE
            }
            RequiredCondition.Atome -> {
                this.noneView.rightIcon.visibility = View.GONE
                this.payInCashView.rightIcon.visibility = View.GONE
                this.payPalOrdersView.rightIcon.visibility = View.GONE
                fpsOrdersView.rightIcon.visibility = View.GONE
                payMeOrdersView.rightIcon.visibility = View.GONE
                octopusOrdersView.rightIcon.visibility = View.GONE
                atomeOrdersView.rightIcon.visibility = View.VISIBLE
            }
        }
    }

    private fun selectViewAction() {
        // This local intent shadows the activity's own intent property, so the reply is a fresh
        // Intent and not the one that started the screen.
        val intent = Intent()
        // Sends name rather than value, so the caller must parse the reply with
        // RequiredCondition.valueOf, just as onBindView does.
        intent.putExtra("condition", this.requiredCondition.name)
        // Result code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK (-1). A caller that checks
        // for RESULT_OK will ignore this reply.
        setResult(1, intent)
        finish()
    }
}

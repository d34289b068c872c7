/*
 * Lets the user edit a return policy text and save it. The starting text comes either straight
 * from the intent (Plain type) or from a template that the view model loads. Edits in the text
 * field are debounced and pushed into the view model's templateSubject. The view model's
 * loadingStatus LiveData then drives the rest of the page: the loading indicator, error dialogs,
 * filling the editor with a loaded template, and the final refresh-and-finish step. bindVM runs
 * before any getTemplate call, so the observer is already registered when loading starts.
 */
package com.garmerel.boutir.activity.store

import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.lifecycle.Observer

import com.jakewharton.rxbinding4.widget.textChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicEditTemplateActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.ReturnPolicyType
import com.garmerel.boutir.activity.store.viewmodels.EditReturnPolicyTemplateViewModel
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.CustomizedTextView
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.commonBottomSheet.CommonBottomSheet
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditReturnPolicyTemplateActivity : BasicEditTemplateActivity() {

    /**
     * Text passed in through the intent, or empty if there is none. It is also handed to the view
     * model and checked when a sample template is picked. That later check sees only this original
     * text, not whatever is currently in the editor.
     */
    private val template by lazy {
        intent.getStringExtra(EDIT_RETURN_POLICY_TEXT) ?: ""
    }

    private val templateType by lazy {
        // A missing extra falls back to Plain. A name that matches no ReturnPolicyType makes
        // valueOf throw IllegalArgumentException.
        ReturnPolicyType.valueOf(intent.getStringExtra(EDIT_RETURN_POLICY_TYPE) ?: ReturnPolicyType.Plain.name)
    }

    /**
     * The Koin view model is built with the initial template as its parameter.
     */
    private val viewModel: EditReturnPolicyTemplateViewModel by viewModel {
        parametersOf(template)
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        super.onBindView(savedInstanceState)
        initCommon()
        bindVM()
        initEvent()

        // For Plain, the intent text goes straight into the editor. For any other type, the text
        // arrives later as a String SuccessResult.
        if (templateType == ReturnPolicyType.Plain) {
            findViewById<EditText>(R.id.editTextView).setText(template)
        }
        else {
            viewModel.getTemplate(templateType)
        }
    }

    private fun initCommon() {
        findViewById<NToolbar>(R.id.toolbar).setTitle(getString(R.string.TXT_STORE_Edit_Return_Policy))
        findViewById<NToolbar>(R.id.toolbar).rightTextView.text = getString(R.string.TXT_APP_Save)
        findViewById<CustomizedTextView>(R.id.sampleBoxView).setDrawableRight(0)
        findViewById<CustomizedTextView>(R.id.sampleBoxView).setDrawableLeft(R.drawable.icon_get_text)
    }

    private fun bindVM() {
        // skipInitialValue stops the current text from being emitted when the subscription starts.
        // With debounce, a burst of typing such as "a", "ab", "abc" within 500 ms yields only
        // "abc". Text set in code at the SuccessResult branch also passes through here.
        val disposable = findViewById<EditText>(R.id.editTextView)
            .textChanges()
            .skipInitialValue()
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                return@map it.toString()
            }.subscribe {
                viewModel.templateSubject.onNext(it)
            }
        addTo(disposable)

        viewModel.loadingStatus.observe(this, Observer {
            // Every state except Loading hides the indicator before the state itself is handled.
            when (it != OutputProtocolType.Loading) {
                true -> hideLoading()
                else -> {}
            }

            when (it) {
                is OutputProtocolType.Loading -> {
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    // For a BTThrowable, its string resource id is tried first. If that resource
                    // lookup fails, its message is shown, but only when it is non-empty.
                    if (it.throwable is BTThrowable) {
                        try {
                            showMessageDialog(getString(it.throwable.messageId))
                        } catch (ex: Resources.NotFoundException) {
                            if (it.throwable.message?.isNotEmpty() == true) {
                                showMessageDialog(it.throwable.message!!)
                            }
                        }
                    } else {
                        // A non-BTThrowable with a null message shows no dialog at all.
                        showMessageDialog(it.throwable.message ?: return@Observer)
                    }
                }

                is OutputProtocolType.SuccessResult -> {
                    // Only String data fills the editor; any other payload is ignored.
                    when (it.data) {
                        is String -> {
                            findViewById<EditText>(R.id.editTextView).setText(it.data)
                        }
                    }
                }

                is OutputProtocolType.SuccessAndBack -> {
                    // A refresh flag is posted on refreshLocalHomePageKey before the page closes.
                    LiveEventBus.get(refreshLocalHomePageKey, Boolean::class.java).post(true)
                    finish()
                }
                else -> {}
            }
        })

    }

    private fun initEvent() {
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            showSaveDialog()
        })

        addTo(findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            // Saving only triggers validation. Its outcome comes back through loadingStatus.
            viewModel.validateData()
        })

        addTo(findViewById<CustomizedTextView>(R.id.sampleBoxView).setOnShakeProofClickListener{
            showTemplateDialog()
        })
    }

    private fun showSaveDialog() {
        // When isNeedToSave is true, the user is asked to confirm. A positive answer validates and
        // saves, and the page closes only on SuccessAndBack. A negative answer does nothing here.
        if (viewModel.isNeedToSave.value == true) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) {
                if (it) {
                    viewModel.validateData()
                }
            }
        } else {
            finish()
        }
    }

    private fun showTemplateDialog() {
        // One bottom sheet row is built per entry of ReturnPolicyType.list(). The chosen row index
        // is turned back into a type with fromInt.
        val list = ReturnPolicyType.list().map {
            ActionItemModel(
                name = getString(it.resId),
                textAlignment = 4
            )
        }.toMutableList()
        CommonBottomSheet().create(
            context = this,
            pageList = list,
            title = getString(R.string.TXT_Store_Return_Policy_Dialog_Title),
            true,
        ) {
            val type = ReturnPolicyType.fromInt(it)

            // A non-empty intent text needs confirmation before it is replaced; an empty one loads
            // the chosen template right away.
            when (template.isNotEmpty()) {
                true -> showConfirmationDialog(type)
                else -> viewModel.getTemplate(type)
            }
        }
    }

    private fun showConfirmationDialog(type: ReturnPolicyType) {
        CommonTipAlertView(this).apply {
            iconImageView.visibility = View.GONE
            titleView.text = getString(R.string.TXT_STORE_Edit_Return_Policy_Confirm_Title)
            descView.text = getString(R.string.TXT_STORE_Edit_Return_Policy_Confirm_Desc)

            val actionBtn = CustomerActionButton(this@EditReturnPolicyTemplateActivity).apply {
                // The Replace button loads the chosen type's template and then closes the alert.
                setOnClickListener {
                    viewModel.getTemplate(type)
                    dismiss()
                }
                titleView.text = getString(R.string.TXT_STORE_Edit_Return_Policy_Confirm_Replace)
                actionType = CustomerActionButton.CustomerActionType.cancel
            }

            val cancelBtn = CustomerActionButton(this@EditReturnPolicyTemplateActivity).apply {
                titleView.text = getString(R.string.TXT_APP_Cancel)
                setOnClickListener {
                    dismiss()
                }
                actionType = CustomerActionButton.CustomerActionType.destructive
            }

            addActionButton(arrayOf(actionBtn, cancelBtn))
            show()
        }
    }

    companion object {
        /**
         * Intent extra keys. The type value must be a ReturnPolicyType name.
         */
        val EDIT_RETURN_POLICY_TYPE = "EDIT_RETURN_POLICY_TYPE"
        val EDIT_RETURN_POLICY_TEXT = "EDIT_RETURN_POLICY_TEXT"
    }

}

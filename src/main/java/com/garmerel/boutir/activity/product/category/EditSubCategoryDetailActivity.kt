/*
 * Edits a sub-category passed in the launching intent, covering its name and visibility, and can
 * delete it. The view model is built from that category. The activity forwards text and switch
 * changes to it and reacts to its LiveData. The loaded category fills the views, and isNeedToSave
 * enables the save button and guards back navigation. A successful update posts a sticky refresh
 * event and closes the screen. A delete result posts an event chosen by the activity found further
 * back in the stack.
 */
package com.garmerel.boutir.activity.product.category

import android.os.Bundle
import androidx.lifecycle.Observer
import com.jakewharton.rxbinding4.widget.checkedChanges
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.exception.ValidateErrorType
import com.garmerel.boutir.activity.product.category.exception.ValidateThrowable
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.viewmodels.EditSubCategoryDetailViewModel
import com.garmerel.boutir.activity.product.category.widget.DeleteCategoryDialog
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_edit_sub_category_detail.*
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditSubCategoryDetailActivity : BasicActivity() {

    /**
     * Read lazily on first use; the launching intent must carry a serializable "category" extra,
     * since a missing extra makes the non-null cast throw.
     */
    private val category by lazy { intent.getSerializableExtra("category") as CategoryTreeModel }

    /**
     * The category is handed to the view model's constructor through Koin, so the first access to
     * the view model also reads the intent extra.
     */
    private val editSubCategoryDetailViewModel by viewModel<EditSubCategoryDetailViewModel> { parametersOf(category) }

    override fun setLayout(): Int? = R.layout.activity_edit_sub_category_detail

    override fun onBindView(savedInstanceState: Bundle?) {
        editSubCategoryDetailViewModel.observe()

        editSubCategoryDetailViewModel.getCategory().observe(this, Observer() {
            if (it is Resource.Success) {
                val tree = it.data
                categoryInputView.setName(getString(R.string.TXT_CATEGORY_Name))
                categoryInputView.setText(tree!!.value.name)
                availabilityView.getSwitchView().isChecked = tree!!.value.isVisible
            } else if (it is Resource.Failure){
                showMessageDialog("${it.throwable.message}")
            }

        })
        // RxBinding's textChanges emits the current text when subscribed, so the view model
        // receives the initial text as well as later edits.
        categoryInputView.getEditTextView().textChanges()
            .subscribe {
                editSubCategoryDetailViewModel.updateName(it.toString())
            }
            .addTo()

        // skip(1) drops the initial checked state emitted on subscription; the 3 ms debounce
        // collapses rapid toggles into the last value.
        availabilityView.getSwitchView().checkedChanges()
            .skip(1)
            .debounce(3, java.util.concurrent.TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .compose(this.provider.bindToLifecycle())
            .subscribe {
                editSubCategoryDetailViewModel.updateVisibility(it)
            }
            .addTo()

        editSubCategoryDetailViewModel.isNeedToSave.observe(this, Observer {
            // When nothing needs saving, the save text is disabled and drawn at a quarter opacity.
            toolbar.rightTextView.isEnabled = it
            toolbar.rightTextView.alpha = if(it) 1f else 0.25f
        })

        toolbar.rightTextView.setOnShakeProofClickListener {
            editSubCategoryDetailViewModel.modifyCategory()
        }.addTo()

        deleteBtnView.setOnShakeProofClickListener {
            showDeleteCategoryDialog()
        }.addTo()

        editSubCategoryDetailViewModel.updateCategory.observe(this, Observer() {

            if (it is Resource.Loading) {
                showLoading()
            } else if (it is Resource.Success) {
                hideLoading()
                // Posted sticky so a subscriber that registers after this screen finishes still
                // receives the refresh.
                EventBus.getDefault().postSticky(EventConstantForProduct.OnRefreshSubCategoryByEdit(params = Triple<Boolean,Boolean,Long>(true,false,0)))
                finish()

            } else if (it is Resource.Failure) {
                hideLoading()
                // Validation failures are told apart by their message identifier; an identifier
                // matching none of the three cases shows no dialog.
                if(it.throwable is ValidateThrowable) {
                    when (it.throwable.message.orEmpty()) {
                        ValidateErrorType.NotValidated.identifier -> {
                            showMessageDialog(getString(R.string.TXT_Category_alert))
                        }
                        ValidateErrorType.Duplicated.identifier -> {
                            showMessageDialog(getString(R.string.TXT_Mutiple_Category_Create_Duplicated_Name_Error))
                        }
                        ValidateErrorType.Empty.identifier -> {
                            showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_CATEGORY_Name))
                        }
                    }
                }else{
                    showMessageDialog("${it.throwable.message}")
                }

            }
        })

        editSubCategoryDetailViewModel.deleteCategoryLiveData.observe(this, Observer {
            // A false value is ignored.
            if (it){
                hideLoading()
                // The activity to return to is looked up in the stack, and the event posted
                // matches its type; only the fallback branch calls finish() here.
                when(FinishActivityManager.shared.findBackWordActivity(offset = 3,isFinishAllNext = true)?.javaClass){
                    SubCategoryManagerActivity::class.java -> {
                        EventBus.getDefault().postSticky(EventConstantForProduct.OnRefreshSubCategoryByDelete(refreshCategory = true))
                    }
                    CategoryManagerActivity::class.java -> {
                        EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateCategoryManager(isRefresh = true))
                    }
                    else ->{
                        finish()
                    }
                }
            }
        })

        toolbar.leftTextView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()
    }

    private fun showDeleteCategoryDialog() {
        // The dialog's callback runs the deletion, whose result arrives through
        // deleteCategoryLiveData above.
        DeleteCategoryDialog.create(this){
            editSubCategoryDetailViewModel.deleteCategory()
        }.show()
    }

    override fun onBackPressed() {
        // With unsaved changes, a confirmation offers to save. Saving leaves through the
        // update-success path, which finishes the screen, and declining goes back without saving.
        if (editSubCategoryDetailViewModel.isNeedToSave.value == true) {
            val message = getString(R.string.TXT_STORE_Save_Before_Back)
            showConfirmDialog("", message) { answer ->
                if (answer) {
                    editSubCategoryDetailViewModel.modifyCategory()
                } else {
                    super.onBackPressed()
                }
            }
        } else {
            super.onBackPressed()
        }
    }
}

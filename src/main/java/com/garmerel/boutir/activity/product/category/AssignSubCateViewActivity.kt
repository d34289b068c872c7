/*
 * Shows one level of a category tree as a list of selectable cells and lets the user open a child
 * level by starting another instance of this same activity. It also lets the user create a new
 * category in a dialog and save product assignments. The intent extras (node, entry type, product
 * ids, reload key) are read lazily, passed to the view model and forwarded to every child page.
 * The view model owns loading, selection, creation and saving, while the activity observes its
 * LiveData and updates the views. A child that returns RESULT_OK for request 10004 makes its
 * parent reload, and finished work is posted as sticky EventBus events before
 * FinishActivityManager is called with a target screen class.
 */
package com.garmerel.boutir.activity.product.category

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer

import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.EditProductNewActivity
import com.garmerel.boutir.activity.product.ProductFilterActivity
import com.garmerel.boutir.activity.product.category.cell.AssignCategoryCell
import com.garmerel.boutir.activity.product.category.exception.ValidateErrorType
import com.garmerel.boutir.activity.product.category.exception.ValidateThrowable
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.searchAllParent
import com.garmerel.boutir.activity.product.category.viewmodels.AssignSubCateViewModel
import com.garmerel.boutir.activity.product.category.widget.CategoryInputView
import com.garmerel.boutir.activity.product.category.widget.CreateCategoryView
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.manager.maxLevel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.activity_assign_sub_cate_view.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

open class AssignSubCateViewActivity : BasicActivity() {

  /**
   * Built in setDialog, which runs from initCommon before initEvent registers the observers, so
   * the dialog!! uses in the create-category observer rely on that order.
   */
  private var dialog: MaterialDialog? = null
  /**
   * Throws on first access if the extra is missing or is not a CategoryTreeModel. That first
   * access happens in updateNavigationTitle or when the view model is created.
   */
  private val categoryNodeModel: CategoryTreeModel by lazy {
    intent.getSerializableExtra("categoryNode") as CategoryTreeModel
  }

  /**
   * A missing extra falls back to assignOtherCate. A string that names no constant makes valueOf
   * throw.
   */
  open val enterPageWithType: EnterPageType by lazy {
    intent.getStringExtra("ENTERPAGEWITHTYPEKEY")?.let {
      EnterPageType.valueOf(
        it
      )
    } ?: EnterPageType.assignOtherCate
  }

  /**
   * Null when the page was started without this key. openSubCatePage forwards it only when it is
   * present.
   */
  protected val IsReloadAdProductListKey: String? by lazy {
    intent.getStringExtra("IsReloadAdProductListKey")
  }

  /**
   * A missing extra becomes an empty list, which is still forwarded to child pages and to
   * onSaveAction.
   */
  open val productIds: List<String> by lazy {
    intent.getStringArrayListExtra("ProductIds").orEmpty()
  }

  /**
   * Resolved through Koin on first use, with the current node and entry type as constructor
   * parameters.
   */
  private val assignSubCateViewModel: AssignSubCateViewModel by viewModel { parametersOf(categoryNodeModel,enterPageWithType) }

  override fun setLayout(): Int? {
    return R.layout.activity_assign_sub_cate_view
  }

  /**
   * initCommon must run first, because it builds the dialog and sets the title before initEvent
   * wires listeners that touch the dialog.
   */
  override fun onBindView(savedInstanceState: Bundle?) {
    initCommon()
    initEvent()
  }

  /**
   * Breadcrumb text rebuilt from scratch on each title update. It is used both as the toolbar
   * subtitle and as the dialog's name.
   */
  private var parentRoadMap = ""

  /**
   * Shared by every cell: tapping the arrow drills down, and selecting a cell hands the node to
   * the view model to change its status.
   */
  private val changeItemCallBack = object : AssignCategoryCell.AssignCategoryCellCallBak {
    override fun goSubCategory(node: CategoryTreeModel) {
      openSubCatePage(node)
    }

    override fun didSelectedCategory(node: CategoryTreeModel) {
      assignSubCateViewModel.onChangeStatus(node)
    }

  }

  /**
   * Drill-down passes three gates in order. The view model must allow sub pages, the shop plan
   * check must pass (otherwise the upgrade dialog appears), and checkCellArrowState must allow the
   * node (otherwise nothing happens). The child receives the same product ids and entry type, so
   * every level of the chain behaves alike.
   */
  open fun openSubCatePage(node: CategoryTreeModel){
    if (assignSubCateViewModel.isGoSubCategoryPage) {
      if (isShopPlanUp()) {
        if (checkCellArrowState(node)){
          if (IsReloadAdProductListKey == null){
            startActivityForResult<AssignSubCateViewActivity>(
              10004,
              "categoryNode" to node, "ProductIds" to productIds,
              "ENTERPAGEWITHTYPEKEY" to enterPageWithType.identifier)
          }else {
            startActivityForResult<AssignSubCateViewActivity>(
              10004,
              "categoryNode" to node, "ProductIds" to productIds,
              "IsReloadAdProductListKey" to IsReloadAdProductListKey!!,
              "ENTERPAGEWITHTYPEKEY" to enterPageWithType.identifier)
          }
        }
      }else{
        onShowUpgardePlanDialog()
      }
    }
  }

  private fun initCommon() {
    updateNavigationTitle(categoryNodeModel)
    rootView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
    assignSubCateViewModel.observe()
  }

  /**
   * The check is true only when the LiveData holds exactly true; null or false falls through to
   * normal back handling. RESULT_OK makes the parent page reload through onActivityResult.
   */
  override fun onBackPressed() {
    if(assignSubCateViewModel.isNeedToUpdated.value in listOf(true)){
      setResult(RESULT_OK)
      finish()
    }else{
      super.onBackPressed()
    }
  }


  private fun initEvent() {
    toolbar.leftIconView.setOnShakeProofClickListener { onBackPressed() }.addTo()
    toolbar.rightTextView.setOnShakeProofClickListener {
      assignSubCateViewModel.onSaveAction(productIds)
    }.addTo()
    createCategoryView.setOnShakeProofClickListener {
      dialog?.show()
    }.addTo()
    // A success replaces the whole list and requires non-null data. Loading states are ignored
    // here.
    assignSubCateViewModel.getCategories().observe(this, {
      when (it) {
        is Resource.Success -> onConfirmCell(it.data!!)
        is Resource.Failure -> showMessageDialog("${it.throwable.message}")
          else -> {}
      }
    })
    // On success the dialog is reset: the hint is hidden, the error mode is turned off, the dialog
    // is dismissed and the text is cleared. Clearing the text also fires textChanges, which
    // disables the confirm button again.
    assignSubCateViewModel.createCategory.observe(this, {
      when (it) {
        is Resource.Loading -> showLoading()
        is Resource.Success -> {
          hideLoading()
          dialog!!.view.findViewById<TextView>(R.id.errorHint).visibility = View.GONE
          dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(false)
          dialog!!.dismiss()
          dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView)
            .findViewById<EditText>(R.id.editTextView).text.clear()
        }
        is Resource.Failure -> {
          hideLoading()
          dialog!!.view.findViewById<TextView>(R.id.errorHint).visibility = View.VISIBLE
          dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(true)
          // Validation failures map the identifier carried in the message to localized text. A
          // ValidateThrowable whose message matches neither identifier shows the hint with
          // whatever text it held before.
          if (it.throwable is ValidateThrowable) {
            when (it.throwable.message.orEmpty()) {
              ValidateErrorType.NotValidated.identifier -> {
                dialog!!.view.findViewById<TextView>(R.id.errorHint).text =
                  getString(R.string.TXT_Category_alert)
              }
              ValidateErrorType.Duplicated.identifier -> {
                dialog!!.view.findViewById<TextView>(R.id.errorHint).text =
                  getString(R.string.TXT_Mutiple_Category_Create_Duplicated_Name_Error)
              }
            }
          } else {
            dialog!!.view.findViewById<TextView>(R.id.errorHint).text = it.throwable.message
          }
        }
      }
    })
    // Save success posts a sticky event so a subscriber that registers later still gets it. A null
    // change flag is sent as false, and the second argument is always true. A failure with a null
    // message shows nothing.
    assignSubCateViewModel.saveAssignCate.observe(this, {
      when (it) {
        is Resource.Loading -> showLoading()
        is Resource.Success -> {
          hideLoading()
          EventBus.getDefault().postSticky(
            EventConstantForProduct.OnUpdateAssignProductToOtherCategories(
              assignSubCateViewModel.isNeedToUpdated.value ?: false,
              true
            )
          )
          FinishActivityManager.shared
            .finishTargetAfterActivity(EditSubCateProductsActivity::class.java)
        }
        is Resource.Failure -> {
          hideLoading()
          it.throwable.message?.let {
            showMessageDialog(it)
          }
        }
      }
    })
    // Each emission of the selected categories is routed by entry type in onHandleSuccessAndBack.
    assignSubCateViewModel.selectedCategoriesData.observe(this, Observer {
      onHandleSuccessAndBack(it)
    })
    // The header is hidden for child stores in assignOtherCate, productList and subCateCell, and
    // it is always hidden in filter and createAd. createAd also relabels the save button to Next,
    // and any other type leaves the header as the layout defines it.
    assignSubCateViewModel.enterPageWithTypeLiveData.observe(this, Observer {
      it ?: return@Observer
      when(it){
        EnterPageType.assignOtherCate -> {
          headerView.setHidden(App.me.account?.isChildStore == true)
        }
        EnterPageType.productList -> {
          headerView.setHidden(App.me.account?.isChildStore == true)
        }
        EnterPageType.filter -> {
          headerView.setHidden(true)
        }
        EnterPageType.createAd -> {
          toolbar.rightTextView.text = getString(R.string.TXT_APP_Next)
          headerView.setHidden(true)
        }
        EnterPageType.subCateCell -> {
          headerView.setHidden(App.me.account?.isChildStore == true)
        }
        else -> {}
      }
    })
  }

  /**
   * productList and subCateCell post the same edit-product event with the same target screen, and
   * filter posts the filter event instead. Other types do nothing here, so subclasses override
   * this method for their own flow.
   */
  open fun onHandleSuccessAndBack(data: List<CategoryTreeModel>){
    when (enterPageWithType) {
      EnterPageType.productList -> {
        EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateEditProductCategories(data))
        FinishActivityManager.shared.finishTargetAfterActivity(EditProductNewActivity::class.java)
      }
      EnterPageType.filter -> {
        EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateFilterChangeCategory(data))
        FinishActivityManager.shared.finishTargetAfterActivity(ProductFilterActivity::class.java)
      }
      EnterPageType.subCateCell -> {
        EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateEditProductCategories(data))
        FinishActivityManager.shared.finishTargetAfterActivity(EditProductNewActivity::class.java)
      }
      else -> {}
    }
  }

  /**
   * The title is the node name, except on the filter page. For example, if the reversed parent
   * list is [Clothing, Men] and the node is Shirts, the subtitle becomes "Clothing / Men /
   * Shirts"; with no parents it is just "Shirts".
   */
  private fun updateNavigationTitle(categoryTreeNode: CategoryTreeModel) {
    parentRoadMap = ""
    val allParentList = categoryTreeNode.searchAllParent().reversed()
    with(toolbar) {
      if (enterPageWithType == EnterPageType.filter) {
        setTitle(getString(R.string.TXT_ORDER_filter))
      }else {
        setTitle(categoryTreeNode.value.name)
      }
      if (allParentList.isNotEmpty()) {
        parentRoadMap = parentRoadMap.plus(allParentList.joinToString(" / ") { it.value.name })
      }
      parentRoadMap = if (parentRoadMap.isEmpty()) {
        categoryTreeNode.value.name
      } else {
        parentRoadMap.plus(" / ${categoryTreeNode.value.name}")
      }
      setSubtitle(parentRoadMap)
      setSubtitleTextColor(ColorUtils.shared.queryThemeLightColor(this@AssignSubCateViewActivity))
    }
    // The dialog is rebuilt on each title update, so it always carries the current path.
    setDialog(parentRoadMap)
  }

  private fun setDialog(name: String) {
    dialog =
        CreateCategoryView.create(
            this,
            name,
            getString(R.string.TXT_Mutiple_Category_Create_Placeholder_Title),
        )

    // The confirm button is enabled only while the input is non-empty and is dimmed to alpha 0.25
    // otherwise.
    dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView)
        .textChanges()
        .subscribe {
          dialog?.view?.findViewById<ThemeTextView>(R.id.confirmButton)!!.apply {
            isEnabled = it.isNotEmpty()
            alpha = if (it.isNotEmpty()) 1.0f else 0.25f
          }
        }.addTo()
    dialog!!.view.findViewById<ThemeTextView>(R.id.confirmButton).setOnShakeProofClickListener {
      // Sends the raw text to the view model. Validation results come back through the
      // createCategory observer in initEvent.
      assignSubCateViewModel.createCategory(dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).text.toString())
    }.addTo()
    dialog!!.view.findViewById<ImageView>(R.id.closeButton).setOnShakeProofClickListener {
      dialog?.dismiss()
    }.addTo()
  }

  private fun onShowUpgardePlanDialog(){
    // A true flag means the user confirmed, which opens the subscription page; otherwise the
    // dialog simply closes.
    showMessageDialog(R.string.TXT_Confirm,R.string.TXT_home_page_add_product_from_parent_alert_later, getString(R.string.TXT_Mutiple_Category_Upgrade_Plan_Hint)) {
      if (it) {
       startActivity<SubscriptionWebActivity>()
      }
    }
  }

  /**
   * Decides whether a cell shows an arrow and also gates openSubCatePage. In filter and createAd,
   * only non-leaf nodes with publishedCount above 0 qualify. Otherwise a node qualifies while its
   * level is below maxLevel: with maxLevel 3, level 2 shows an arrow and level 3 does not.
   */
  open fun checkCellArrowState(node: CategoryTreeModel): Boolean {
    return if (enterPageWithType == EnterPageType.filter || enterPageWithType == EnterPageType.createAd) {
      if (node.isLeaf) {
        false
      } else {
        if (node.value.publishedCount <= 0) false else true
      }
    } else {
      if (node.level >= maxLevel) false else true
    }
  }

  /**
   * True only in createAd or performanceEditAd, and only for nodes with publishedCount of 0 or
   * less. Every other entry type gives false.
   */
  private fun checkIsEnabled(node: CategoryTreeModel): Boolean {
    return if (enterPageWithType == EnterPageType.createAd
      || enterPageWithType == EnterPageType.performanceEditAd) {
      node.value.publishedCount <= 0
    } else {
      false
    }
  }

  /**
   * Cells are rebuilt from scratch on every load. map is used only for its side effect of adding
   * each cell.
   */
  private fun onConfirmCell(datas: List<CategoryTreeModel>) {
    recyclerView.removeAllCells()
    recyclerView.addCells(
        arrayListOf<AssignCategoryCell>().apply {
          datas.map {
            add(AssignCategoryCell(it, changeItemCallBack).apply {
              isShowArrowImage = checkCellArrowState(it)
              isEnabled = checkIsEnabled(it)
            })
          }
        },
    )
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
      // 10004 is the request code used in openSubCatePage, so only a child category page that
      // finished with changes triggers a reload.
      if (resultCode == Activity.RESULT_OK
      && requestCode == 10004){
        assignSubCateViewModel.reloadData()
      }

  }
}

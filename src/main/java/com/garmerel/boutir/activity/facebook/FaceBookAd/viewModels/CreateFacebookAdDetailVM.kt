/*
 * Backs an ad-detail form by keeping a working copy of the ad form in tempCreateAdFormModel and
 * exposing it as a LiveData list of rows: name, description, a product header carrying a count,
 * then product rows. UI edits change both the rows and the working copy, and
 * onUpdateCreateAdFromData hands the working copy back to createAdProtocol. On first access the
 * rows are built, and when no draft is being edited and the name is empty, a template is fetched
 * with a coroutine flow, followed by an Rx product load. Both loads report progress through
 * loadingStatus. createAdDetailFromData must run before any other method that touches the rows,
 * because the row LiveData is lateinit and is assigned only there.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AdDetailFromCellType
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdDetailFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.FacebookAdInfoTemplateModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.BasicCreateFacebookViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAdInfoTemplate
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class CreateFacebookAdDetailVM(private val repository: CreateFacebookAdRepository): BasicCreateFacebookViewModel() {
  /**
   * Set to true by onUpdateCreateAdFormData(true) and onUpdateProductData, and never reset to
   * false in this class.
   */
  var isUpdatePreviousData = false
    private set

  /**
   * Must hold the id of a product in the working copy before onEditItemInfo runs; that method
   * clears it back to null.
   */
  var tempEditProductId : String? = null
  private lateinit var createAdDetailData: MutableLiveData<List<CreateAdDetailFormModel>>
  val previewAdLiveData = MutableLiveData<String>()
  /**
   * Assigned only in init, and only when createAdProtocol.createAdFromModel is non-null; otherwise
   * any read throws UninitializedPropertyAccessException.
   */
  lateinit var tempCreateAdFormModel: CreateAdFormModel
    private set

  init {
    createAdProtocol.createAdFromModel?.let {
      tempCreateAdFormModel = it
    }
  }

  /**
   * Builds the rows only on the first call and returns the same LiveData on every later call, so
   * the template load can start at most once from here.
   */
  fun createAdDetailFromData(): MutableLiveData<List<CreateAdDetailFormModel>> {
    if (!::createAdDetailData.isInitialized) {
      this.createAdDetailData = MutableLiveData(createDetailFormModels())
      if (this.createAdProtocol.editAdDraft == null) {
        if (tempCreateAdFormModel.adName.isEmpty()) {
          onLoadTemplate()
        }
      }
    }
    return createAdDetailData
  }

  /**
   * map returns the same row objects, so matching rows are changed in place before being posted.
   * Only the name and description cell types are mirrored into the working copy.
   */
  fun onEditAdInfo(text: String, formCellType: AdDetailFromCellType) {
    val list = createAdDetailData.value ?: listOf()
    val result = list.map {
      if (it.formCellType == formCellType) {
        it.titleMessage = text
      }
      it
    }
    this.createAdDetailData.postValue(result)
    if (formCellType == AdDetailFromCellType.writeAdName) {
      tempCreateAdFormModel.adName = text
    } else if (formCellType == AdDetailFromCellType.writeAdDesc) {
      tempCreateAdFormModel.adDesc = text
    }
  }

  /**
   * The row is updated only if one matches, but the product lookup uses first, which throws
   * NoSuchElementException if no product has tempEditProductId. The same list instance is posted
   * again.
   */
  fun onEditItemInfo(title: String, desc: String) {
    val list = createAdDetailData.value ?: listOf()
    val form = list.firstOrNull {
      it.formCellType == AdDetailFromCellType.editProduct && it.editProduct?.productId == tempEditProductId
    }
    form?.editProduct?.adProductName = title
    form?.editProduct?.adProductDescription = desc
    val product = tempCreateAdFormModel.adProductList.first { it.productId == tempEditProductId }
    product.adProductName = title
    product.adProductDescription = desc
    createAdDetailData.postValue(list)
    tempEditProductId = null
  }

  /**
   * Copies five fields from a deepClone of the protocol's model into the working copy, leaving
   * every other field as it was, then rebuilds all rows. Does nothing when isUpdate is false.
   */
  fun onUpdateCreateAdFormData(isUpdate: Boolean) {
    if (isUpdate) {
      createAdProtocol.createAdFromModel?.let {
        val tempModel = it.deepClone()
        this@CreateFacebookAdDetailVM.tempCreateAdFormModel.adName = tempModel.adName
        this@CreateFacebookAdDetailVM.tempCreateAdFormModel.adDesc = tempModel.adDesc
        this@CreateFacebookAdDetailVM.tempCreateAdFormModel.adProductList = tempModel.adProductList
        this@CreateFacebookAdDetailVM.tempCreateAdFormModel.targetAudiences = tempModel.targetAudiences
        this@CreateFacebookAdDetailVM.tempCreateAdFormModel.budget = tempModel.budget
      }
      createAdDetailData.postValue(createDetailFormModels())
      isUpdatePreviousData = true
    }
  }

  fun onUpdateCreateAdFromData() {
    this.createAdProtocol.updateCreateAdFormModel(tempCreateAdFormModel)
  }

  /**
   * Keeps the rows up to and including the header, sets the header's count, then appends at most
   * ten product rows. For example, 15 products give a count of 15 and ten rows. With no header the
   * whole list is kept, and last() then updates the final row, or throws if the list is empty.
   */
  fun onUpdateProductData() {
    val products = createAdProtocol.adProductList
    var list = createAdDetailData.value?.toMutableList() ?: mutableListOf()
    val headerIndex = list.indexOfFirst { it.formCellType == AdDetailFromCellType.productHeaderType }
    if (headerIndex > -1) {
      list = list.subList(0, headerIndex + 1)
    }
    list.last().titleMessageId = products.size
    if (products.isNotEmpty()) {
      list.addAll(onHandleProductData(products))
    }
    this.createAdDetailData.postValue(list)
    isUpdatePreviousData = true
  }

  /**
   * Throws if createAdFromModel is null. In each emitted pair, a non-null second element is
   * reported as a failure; otherwise the first element, when present, is posted as the preview
   * string.
   */
  fun getPreviewUrl() {
    createAdProtocol.createAdFromModel!!.let {
      this.repository.onPreviewAd(it).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
        .subscribeBy(
          onError = { error -> loadingStatus.postValue(OutputProtocolType.Failure(error))},
          onNext = {
            if (it.second != null) {
              loadingStatus.postValue(OutputProtocolType.Failure(it.second!!))
            } else {
              it.first?.let {
                // Set directly rather than posted because the result is observed on the main
                // thread.
                previewAdLiveData.value = it
              }
              loadingStatus.value = OutputProtocolType.Success
            }
          }
        ).apply { disposables.plusAssign(this) }
    }
  }

  fun onReLoadData() {
    onLoadTemplate()
  }

  fun onReloadAllProduct() {
    loadProductData()
  }

  /** Private Methods */

  private fun createDetailFormModels(): List<CreateAdDetailFormModel> {
    // Rows are always added in the order name, description, header, products; onUpdateProductData
    // and onHandelRemoteItemData find the header by its cell type.
    val list = mutableListOf<CreateAdDetailFormModel>()
    list.add(
      CreateAdDetailFormModel(
        formCellType = AdDetailFromCellType.writeAdName,
        titleMessage = tempCreateAdFormModel.adName,
        isEdit = createAdProtocol.isEditAdName
      )
    )
    list.add(
      CreateAdDetailFormModel(
        formCellType = AdDetailFromCellType.writeAdDesc,
        titleMessage = tempCreateAdFormModel.adDesc,
        isEdit = createAdProtocol.isEditAdDescription,
        numberLine = createAdProtocol.adDescDisplayLineCount
      )
    )
    if (createAdProtocol.isDynamicType && createAdProtocol.isSelectedCategory) {
      // For example, an empty product list with a category publishedCount of 25 gives a header
      // count of 25 and no product rows. A missing category gives 0.
      val titleMessageId = if(tempCreateAdFormModel.adProductList.isEmpty()) createAdProtocol.checkChildCategory?.value?.publishedCount ?: 0 else tempCreateAdFormModel.adProductList.size
      list.add(
        CreateAdDetailFormModel(
          formCellType = AdDetailFromCellType.productHeaderType,
          titleMessageId = titleMessageId
        )
      )
    } else {
      list.add(
        CreateAdDetailFormModel(
          formCellType = AdDetailFromCellType.productHeaderType,
          titleMessageId = tempCreateAdFormModel.adProductList.size
        )
      )
    }

    if (tempCreateAdFormModel.adProductList.isNotEmpty()) {
      val products = mutableListOf<CreateAdProductModel>()
      if(createAdProtocol.isDynamicType) {
        // Only the dynamic type caps product rows at ten here, while onHandleProductData caps them
        // for every type.
        if (tempCreateAdFormModel.adProductList.size >= 10) {
          products.addAll(tempCreateAdFormModel.adProductList.subList(0, 10))
        } else {
          products.addAll(tempCreateAdFormModel.adProductList)
        }
      } else {
        products.addAll(tempCreateAdFormModel.adProductList)
      }
      products.forEach {
        list.add(
          CreateAdDetailFormModel(
            formCellType = AdDetailFromCellType.editProduct,
            titleMessage = it.adProductName,
            placeHolder = it.adProductDescription,
            editProduct = it
          )
        )
      }
    }

    return list
  }

  private fun loadProductData() {
    // Both the category id "all_cats" and a missing category are sent as an empty string.
    val categoryId = createAdProtocol.checkChildCategory?.value?.id ?: ""
    this.repository.getSimpleAccountItems(if (categoryId == "all_cats") "" else categoryId).map { onHandelRemoteItemData(it) }
      .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
      .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
      .subscribeBy(
        onError = { error -> loadingStatus.postValue(OutputProtocolType.Failure(error)) },
        onNext = {
          createAdDetailData.postValue(it)
          loadingStatus.postValue(OutputProtocolType.Success)
        }
      ).apply { disposables += this }
  }

  /**
   * Rethrowing the response error lets the Rx chain deliver it to onError. The header count uses
   * the full result size, while rows are capped at ten, so 12 results give a count of 12 and ten
   * rows. The products are sent to the protocol and replace the working copy's list. Without a
   * header, all existing rows are kept and product rows are appended.
   */
  private fun onHandelRemoteItemData(response: DataRepository.ListResponse<ProductModel>): List<CreateAdDetailFormModel> {
    if (response.throwable != null) {
      throw response.throwable!!
    }
    val createAdData = createAdDetailData.value ?: listOf()
    var mutableData = createAdData.toMutableList()
    val headerIndex =  mutableData.indexOfFirst { it.formCellType == AdDetailFromCellType.productHeaderType }
    if (headerIndex > -1) {
      mutableData[headerIndex].titleMessageId = response.results.size
      mutableData = mutableData.subList(0, headerIndex + 1)
    }
    val products = response.results.map { CreateAdProductModel(it.itemTitle, it.itemDescription ?: "", it) }
    createAdProtocol.confirmChangeProducts(products, false)
    tempCreateAdFormModel.adProductList.clear()
    tempCreateAdFormModel.adProductList.addAll(products)
    mutableData.addAll(onHandleProductData(products))

    return mutableData
  }

  private fun onHandleProductData(products: List<CreateAdProductModel>): List<CreateAdDetailFormModel> {
    val items = mutableListOf<CreateAdProductModel>()
    // For example, 10 or more products keep only the first ten, and fewer products are all kept.
    if (products.size >= 10) {
      items.addAll(products.subList(0, 10))
    } else {
      items.addAll(products)
    }
    return items.map {
      CreateAdDetailFormModel(
        formCellType = AdDetailFromCellType.editProduct,
        titleMessage = it.adProductName,
        placeHolder = it.adProductDescription,
        editProduct = it
      )
    }
  }

  /**
   * The fetch runs on the IO dispatcher. On failure, the dynamic easy-setting type reports the
   * error, and every other type falls back to loading products. After a template is applied,
   * products are loaded only when none are selected; otherwise loading is marked successful.
   */
  private fun onLoadTemplate() {
    viewModelScope.launch {
      flow {
        val response = RxServiceFactory.shared.getAdInfoTemplate()
        if (response.throwable != null) {
          throw response.throwable!!
        }
        // A null result throws here, so it reaches the catch block like a response error.
        emit(response.result!!)
      }
        .flowOn(Dispatchers.IO)
        .onStart { loadingStatus.value = OutputProtocolType.Loading }
        .catch {
          if (createAdProtocol.isDynamicEasySettingType) {
            loadingStatus.value = OutputProtocolType.Failure(it)
          } else {
            loadProductData()
          }
        }
        .collect {
          updateAdInfoTemplate(it)
          if (createAdProtocol.selectedProducts.isEmpty()) {
            loadProductData()
          } else {
            loadingStatus.value = OutputProtocolType.Success
          }
        }
    }
  }

  /**
   * Does nothing unless both the easy and advanced sections are present. It relies on the rows
   * already being built.
   */
  private fun updateAdInfoTemplate(template: FacebookAdInfoTemplateModel) {
    val easy = template.easy
    val advance = template.advanced
    if (easy == null || advance == null) return
    val list = createAdDetailData.value!!
    val nameIndex = list.indexOfFirst { it.formCellType == AdDetailFromCellType.writeAdName }
    if (nameIndex > -1) {
      // Easy mode joins every name with newlines, so ["A","B"] becomes "A\nB". Advanced mode takes
      // the first name, or an empty string when there is none.
      val adName = if (createAdProtocol.isDynamicEasySettingType) easy.names.joinToString("\n") else advance.names.firstOrNull() ?: ""
      list[nameIndex].titleMessage = adName
      tempCreateAdFormModel.adName = adName
    }
    val desIndex = list.indexOfFirst { it.formCellType == AdDetailFromCellType.writeAdDesc }
    if (desIndex > -1) {
      val adDes = if (createAdProtocol.isDynamicEasySettingType) easy.description else advance.description
      // The description only becomes the row placeholder and is not written into the working copy.
      list[desIndex].placeHolder = adDes
    }
    createAdDetailData.postValue(list)
  }
}

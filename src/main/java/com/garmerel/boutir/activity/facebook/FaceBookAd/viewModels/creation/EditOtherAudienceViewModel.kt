/*
 * Backs a screen that edits one category of audience targeting, chosen by fromModel.audienceType.
 * At construction, loadData turns the matching list in tempSavedAudiencesModel into
 * SearchTextFieldItem rows and posts them to addSearchItem. addSearchItem and removeSearchItem
 * then edit a copy of that list and push true into isNeedToSaveSubject. onSearch queries the
 * repository and reports its progress through resultData. The save flag reaches the isNeedToSave
 * LiveData only after observe() has been called, and onSaveChangeItems writes the edited rows back
 * into tempSavedAudiencesModel as typed models.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ChangeAudienceFromModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.EmployersModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.GeoLocationModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.JobTitlesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.LocalesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.MajorsModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SchoolsModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudiencesType
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.widgets.SearchTextFieldItem
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlin.Pair

class EditOtherAudienceViewModel(
        private val fromModel: ChangeAudienceFromModel,
        private val repository: CreateFacebookAdRepository
): BaseViewModel() {

    /**
     * Holds the running search so that a new keyword, or the first result, can dispose it. It is
     * null when no search is running.
     */
    private var searchDisposable: Disposable? = null

    /**
     * Carries search state to the view: Loading when the search subscribes, then either Success or
     * Failure.
     */
    private val resultData = MutableLiveData<Resource<List<SearchTextFieldItem>>>()

    fun getResultData(): MutableLiveData<Resource<List<SearchTextFieldItem>>> {
        return resultData
    }

    private val addSearchItem = MutableLiveData<List<SearchTextFieldItem>>()

    fun getAddSearchItem(): MutableLiveData<List<SearchTextFieldItem>> {
        return addSearchItem
    }

    private val isNeedToSave = MutableLiveData<Boolean>()

    fun isNeedToSave(): MutableLiveData<Boolean> {
        return isNeedToSave
    }

    /**
     * Must stay above the init block, because Kotlin runs property initializers and init blocks in
     * source order and loadData reads this field during init.
     */
    private var tempSavedAudiencesModel = SavedAudiencesModel()

    /**
     * Starts at false. As a BehaviorSubject it replays its latest value, so observeIsNeedToSave
     * gets the current flag as soon as it subscribes, even if edits came first.
     */
    private val isNeedToSaveSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    init {
        loadData()
    }

    /**
     * Any earlier search is cancelled first, so only the latest keyword can post results. An empty
     * keyword just cancels and posts nothing.
     */
    fun onSearch(keyword: String) {
        cancelSearchCallback()
        if (keyword.isEmpty()) return

        val param: HashMap<String, String> = hashMapOf(
                "query" to keyword,
                "type" to fromModel.audienceType.typeName
        )

        // Loading is posted when the subscription starts. The repository call runs on the io
        // scheduler, and results are delivered on the main thread.
        val searchFlowable = repository.searchCustomAudience(param)
                .map { onHandleData(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { resultData.postValue(Resource.Loading()) }

        // Each callback disposes the subscription after posting, so at most one emission per
        // search reaches resultData.
        searchDisposable = searchFlowable.subscribeBy(
                onNext = {
                    resultData.postValue(it)
                    cancelSearchCallback()
                }, onError = {
                    resultData.postValue(Resource.Failure(it))
                    cancelSearchCallback()
                })
    }

    /**
     * Titles act as the key: an item whose title is already in the list is ignored and does not
     * mark the screen as needing a save. The list is copied before adding, so the list object
     * posted earlier is not mutated.
     */
    fun addSearchItem(item: SearchTextFieldItem) {
        var list = addSearchItem.value?: emptyList()
        val searchResult = list.toMutableList()
        val result = searchResult.firstOrNull { it.title == item.title }
        if (result == null) {
            searchResult.add(item)
            addSearchItem.postValue(searchResult)
            isNeedToSaveSubject.onNext(true)
        }
    }

    /**
     * Positions at or beyond the list size are ignored. For example, with 3 items, position 2
     * removes the last row and position 3 does nothing.
     */
    fun removeSearchItem(position: Int) {
        var list = addSearchItem.value?: emptyList()
        val searchResult = list.toMutableList()
        if (searchResult.isNotEmpty() && searchResult.size > position) {
            searchResult.removeAt(position)
            addSearchItem.postValue(searchResult)
            isNeedToSaveSubject.onNext(true)
        }
    }

    fun onSaveChangeItems() {
        onSaveChangeItem()
    }

    /**
     * Must be called before isNeedToSave receives anything. Each call adds another subscription to
     * disposables.
     */
    fun observe() {
        observeIsNeedToSave()
    }

    /**
     * Only the six listed audience types produce rows; any other type posts an empty list. Each
     * row keeps its source model in objData so that onSaveChangeItem can cast it back.
     */
    private fun loadData() {
        val list: MutableList<SearchTextFieldItem> = arrayListOf()
        when(fromModel.audienceType) {
            SettingAudiencesType.locales -> {
                val items = tempSavedAudiencesModel.locales.map {
                    SearchTextFieldItem(title = it.name, objData = it)
                }
                list.addAll(items)
            }
            SettingAudiencesType.geoLocations -> {
                val items = tempSavedAudiencesModel.geoLocations.map {
                    SearchTextFieldItem(title = it.name, objData = it)
                }
                list.addAll(items)
            }
            SettingAudiencesType.employers -> {
                val items = tempSavedAudiencesModel.employers.map {
                    SearchTextFieldItem(title = it.name, objData = it)
                }
                list.addAll(items)
            }
            SettingAudiencesType.jobTitles -> {
                val items = tempSavedAudiencesModel.jobTitles.map {
                    SearchTextFieldItem(title = it.name, objData = it)
                }
                list.addAll(items)
            }
            SettingAudiencesType.schools -> {
                val items = tempSavedAudiencesModel.schools.map {
                    SearchTextFieldItem(title = it.name, objData = it)
                }
                list.addAll(items)
            }
            SettingAudiencesType.majors -> {
                val items = tempSavedAudiencesModel.majors.map {
                    SearchTextFieldItem(title = it.name, objData = it)
                }
                list.addAll(items)
            }
            else -> {}
        }
        addSearchItem.postValue(list)
    }

    /**
     * An empty list returns early, so removing every row leaves the stored list as it was. Each
     * row's objData must be the model type for the current audience type, or the as cast throws
     * ClassCastException.
     */
    private fun onSaveChangeItem() {
        val value = addSearchItem.value?: emptyList()
        if (value.isEmpty()) return
        when(fromModel.audienceType) {
            SettingAudiencesType.locales -> {
                tempSavedAudiencesModel.locales = value.map {
                    val obj = it.objData as LocalesModel
                    obj
                }.toMutableList()
            }
            SettingAudiencesType.geoLocations -> {
                tempSavedAudiencesModel.geoLocations = value.map {
                    val obj = it.objData as GeoLocationModel
                    obj
                }.toMutableList()
            }
            SettingAudiencesType.employers -> {
                tempSavedAudiencesModel.employers = value.map {
                    val obj = it.objData as EmployersModel
                    obj
                }.toMutableList()
            }
            SettingAudiencesType.jobTitles -> {
                tempSavedAudiencesModel.jobTitles = value.map {
                    val obj = it.objData as JobTitlesModel
                    obj
                }.toMutableList()
            }
            SettingAudiencesType.schools -> {
                tempSavedAudiencesModel.schools = value.map {
                    val obj = it.objData as SchoolsModel
                    obj
                }.toMutableList()
            }
            SettingAudiencesType.majors -> {
                tempSavedAudiencesModel.majors = value.map {
                    val obj = it.objData as MajorsModel
                    obj
                }.toMutableList()
            }
            else -> {}
        }
    }

    /**
     * Clearing the reference after dispose means the next onSearch starts from a null disposable.
     */
    private fun cancelSearchCallback() {
        if (searchDisposable != null && searchDisposable?.isDisposed == false) {
            searchDisposable?.dispose()
            searchDisposable = null
        }
    }

    /**
     * Builds the Resource.Success value that the onNext callback in onSearch posts to resultData.
     */
    private fun onHandleData(resultTuple: Pair<JsonObject?, BTThrowable?>): Resource<List<SearchTextFieldItem>> {
        val items = mutableListOf<SearchTextFieldItem>()

        return Resource.Success(items)
    }

    //region <----- Rx ----->

    private fun isNeedToSaveObservable(): Flowable<Boolean> {
        // BUFFER keeps every flag change queued if the downstream falls behind, instead of
        // dropping any.
        return isNeedToSaveSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    /**
     * Forwards each flag change to the isNeedToSave LiveData. Errors are logged only when AppUtils
     * reports a debug build and the throwable has a message.
     */
    private fun observeIsNeedToSave() {
        disposables += isNeedToSaveObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = {
                            this.isNeedToSave().postValue(it)
                        },
                        onError = {
                            it.message?.let { message ->
                                if (AppUtils.shared.isDebug()) {
                                    Log.i(EditOtherAudienceViewModel::class.java.simpleName, "isNeedToSaveSubject 錯誤 -> $message")
                                }
                            }
                        }
                )
    }

    //endregion
}

/*
 * Drives a country-picker screen: it loads the country list, filters it by a typed prefix, tracks
 * the user's pick and saves it to the store. getCountries must run before onChangeCountry, because
 * it initializes the countries LiveData that onChangeCountry posts to. loadCountries combines the
 * latest filter keyword with the repository list and publishes the results through tempCountries
 * and countries. updateChangCountry holds the current pick, starting with the country passed in,
 * and isNeedToUpdatedSubject reports whether that pick differs from the initial country; observe
 * relays it to isNeedToUpdated.
 */
package com.garmerel.boutir.activity.launch.country.viewModel

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.launch.country.repository.ChangeCountryRepository
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.util.Common
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Locale

class ChangeCountryViewModel(
    country: Country?,
    private val repository: ChangeCountryRepository,
) : BaseViewModel() {
    private val country = country
    private lateinit var countries: MutableLiveData<Resource<List<Country>>>
    val isNeedToUpdated = MutableLiveData<Boolean>()
    val updateChangCountry = MutableLiveData<Country>()
    private var tempCountries: MutableList<Country> = mutableListOf()
    private var isNeedToUpdatedSubject = BehaviorSubject.createDefault(false)
    /**
     * Starting at DEFAULT_FILTER lets combineLatest emit the unfiltered list at once; sending
     * DEFAULT_FILTER again clears any keyword.
     */
    private var filterSubject = BehaviorSubject.createDefault(DEFAULT_FILTER)

    fun getCountries(): MutableLiveData<Resource<List<Country>>> {
        // Each call resets the current pick to the constructor's country and discards any earlier
        // onChangeCountry pick.
        updateChangCountry.postValue(country)
        // Countries are loaded only on the first request
        if (!::countries.isInitialized) {
            countries = MutableLiveData()
            loadCountries()
        }
        return countries
    }

    fun noFilter() {
        filterSubject.onNext(DEFAULT_FILTER)
    }

    fun filter(keyword: String) {
        filterSubject.onNext(keyword)
    }

    fun observe(){
        observableNeedToBackRefresh()
    }

    fun onChangeCountry(selectCountry : Country) {
        // Picking the country that is already current does nothing, so neither the list nor the
        // update flag is re-posted.
        if(selectCountry.countryShortName == updateChangCountry.value?.countryShortName) return
        // Every item's flag is rewritten, so only entries with a matching short name stay
        // selected. The Country objects are changed in place, and only those in the last loaded
        // (filtered) list are touched.
        tempCountries = tempCountries.map{
            it.isSelected = it.countryShortName == selectCountry.countryShortName
            it
        }.toMutableList()
        countries.postValue(Resource.Success(tempCountries))
        // For example, with initial "FR", picking "DE" sends true and picking "FR" again sends
        // false, so going back to the starting country clears the update state.
        isNeedToUpdatedSubject.onNext(selectCountry.countryShortName != country?.countryShortName)
        updateChangCountry.postValue(selectCountry)
    }

    fun onSaveChangeCountry(isSyncSave : Boolean = true) {
        // With no current pick, nothing is posted to loadingStatus.
        if(updateChangCountry.value == null) return
        // When isSyncSave is false, no request is sent and only SuccessRefresh is posted.
        if(isSyncSave){
            loadingStatus.postValue(OutputProtocolType.Loading)
            disposables += repository.onSaveStoreCountry(updateChangCountry.value!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        loadingStatus.postValue(OutputProtocolType.Failure(it))
                    },
                    onNext = {
                        it.second?.let {error->
                            loadingStatus.postValue(OutputProtocolType.Failure(error))
                        } ?: run {
                            // Reached only when the Pair carries no error. A failure can arrive
                            // through onError or as the Pair's second element, and both post
                            // Failure.
                            onUpdateAccountInfo(it.first)
                            loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
                        }
                    }
                )
        } else loadingStatus.postValue(OutputProtocolType.SuccessRefresh)

    }

    private fun loadCountries() {
        // combineLatest emits again on each filter change, so this onNext replaces tempCountries
        // with the newly filtered list every time.
        disposables += observeCategory()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Common.d(it.message)
                },
                onNext = {
                    tempCountries.clear()
                    tempCountries.addAll(onSettingSelectedData(it.toMutableList()))
                    updateChangCountry.value?.let { country->
                        val selected = tempCountries.firstOrNull { it.countryShortName == country.countryShortName  || it.countryCode == country.countryCode}
                        selected?.isSelected = true
                        // The match is by short name or by country code. When no filtered entry
                        // matches, null is posted and the current pick is cleared.
                        updateChangCountry.postValue(selected)
                    }
                    countries.postValue(Resource.Success(tempCountries))
                }

            )
    }

    private fun observeCategory(): Flowable<List<Country>> {
        // Emits only after both sources have emitted. The repository's single list is kept, so
        // each later keyword re-filters the same Country objects.
        return Flowable.combineLatest(
            filterObservable(),
            repository.getCountries().toFlowable(BackpressureStrategy.BUFFER),
        ) { filter: String, categories: List<Country> ->
            var countries = onSettingSelectedData(categories)
            countries = if (filter == DEFAULT_FILTER) countries else {
                countries.filter {
                    // A case-insensitive prefix match in the root locale: keyword "ge" keeps
                    // "Germany" but not "Algeria".
                    it.name.lowercase(Locale.ROOT).startsWith(filter.lowercase(Locale.ROOT))
                }
            }
            countries
        }
    }

    /**
     * Marks in place the first entry whose short name equals the constructor country's, ignoring
     * case. Other flags are left as they are, and without an initial country the list passes
     * through unchanged.
     */
    private fun onSettingSelectedData(countryArray : List<Country>) : List<Country> {
        if(country == null) return countryArray
        val selected = countryArray.indexOfFirst { it.countryShortName.equals(country.countryShortName, true) }
        if(selected > -1) {
            countryArray[selected].isSelected = true
        }
        return countryArray
    }

    private fun filterObservable(): Flowable<String> {
        return filterSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun isNeedToRefreshObservable() : Flowable<Boolean> {
        return isNeedToUpdatedSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    /**
     * Being a BehaviorSubject, it replays its latest value, false at first, so isNeedToUpdated
     * gets a value as soon as observe runs.
     */
    private fun observableNeedToBackRefresh(){
        disposables += isNeedToRefreshObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Common.d(it.message)
                },
                onNext = {
                    isNeedToUpdated.postValue(it)
                }
            )
    }

    companion object {
        /**
         * The sentinel is compared by equality in observeCategory, so a typed keyword of exactly
         * "CANCEL" also shows the unfiltered list.
         */
        private const val DEFAULT_FILTER = "CANCEL"
    }
}

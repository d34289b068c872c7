package com.garmerel.boutir.activity.google.viewModels

import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getCityList
import com.garmerel.boutir.manager.rx.getProvinceList
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.utils.BTThrowable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The address pickers of the Merchant Center preview: a country's regions (get_region_list) and a
 * region's localities (get_locality_list), each a list of NewStateProvinceModel.
 */
class ProvinceList(val provinceModel: Any?)

class CityList(val cityModel: Any?)

class LocationListModel(val provinces: ProvinceList? = null, val cities: CityList? = null)

/** The API the preview's view model calls. */
internal val service: RxServiceFactory
    get() = RxServiceFactory.shared

suspend fun RxServiceFactory.getCountryProvinces(country: String): Pair<LocationListModel?, BTThrowable?> {
    val response = getProvinceList(country)
    return Pair(LocationListModel(provinces = ProvinceList(response.results)), response.throwable)
}

/** Localities are looked up by the region id alone; the country only names the caller's context. */
suspend fun RxServiceFactory.getCountryProvinceCities(country: String, provinceId: String): Pair<LocationListModel?, BTThrowable?> {
    val response = getCityList(provinceId)
    return Pair(LocationListModel(cities = CityList(response.results)), response.throwable)
}

/**
 * Runs call on the IO dispatcher, then hands its result to onSuccess, or its error to onFailure,
 * back on the caller's dispatcher.
 */
suspend fun <T> apiCall(
    call: suspend () -> Pair<T?, BTThrowable?>,
    onSuccess: (OptionalModel<T>) -> Unit,
    onFailure: (BTThrowable) -> Unit
) {
    val (result, error) = withContext(Dispatchers.IO) { call() }
    if (error != null) onFailure(error) else onSuccess(OptionalModel(result))
}

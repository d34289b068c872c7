/*
 * Reads country entries from the bundled countries.dat asset and sends a store's chosen country to
 * the server. getCountries turns each non-empty line into a Country, replaces the originCountries
 * cache with the new list, and returns it as a single-emission Observable. onSaveStoreCountry
 * builds the request parameters from a Country and hands them to onEditStoreInfo.
 */
package com.garmerel.boutir.activity.launch.country.repository

import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onEditStoreInfo
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.Toolbox
import io.reactivex.rxjava3.core.Observable

class ChangeCountryRepository {
    private val originCountries = mutableListOf<Country>()

    fun getCountries(): Observable<List<Country>> {
        val countries = mutableListOf<Country>()
        // The asset is read right away when getCountries is called, not when the Observable is
        // subscribed, so a subscriber's subscribeOn does not move this file I/O off the calling
        // thread.
        Toolbox.appContext.assets.open("countries.dat").reader().buffered().run {
            var line: String? = ""
            while (readLine().also { line = it } != null) {
                // Blank lines are skipped, and every other line goes whole to the Country
                // constructor with true as its second argument.
                if (line!!.isNotEmpty()) countries.add(
                    Country(
                        line!!,
                        true,
                    )
                )
            }
            close()
        }
        if(originCountries.isNotEmpty()) originCountries.clear()

        originCountries.addAll(countries)
        return Observable.just(countries)
    }

    fun onSaveStoreCountry(
        selectedCountry : Country
    ) : Observable<Pair<Account?, BTThrowable?>> {
        val params = HashMap<String, String>().apply {
            put("country_code", selectedCountry.countryCode)
            put("iso3166_1_alpha_2", selectedCountry.countryShortName)
        }
        return RxServiceFactory.shared.onEditStoreInfo(params)
    }

}

/*
 * Maps a loading flag to the activity's indicator: true shows it and false hides it.
 */
package com.garmerel.boutir.activity.store

internal class InstagramLoadingToggle(private val activity: StoreEditActivity) : (Boolean) -> Unit {

    override fun invoke(loading: Boolean) {
        if (loading) {
            activity.showLoading()
        } else {
            activity.hideLoading()
        }
    }

}

/*
 * On click, refreshes Instagram info through App.me and toggles the loading indicator while it
 * runs. The result goes to InstagramSettingToggle and any error to InstagramUpdateError.
 */
package com.garmerel.boutir.activity.store

import android.view.View
import com.garmerel.boutir.app.App
import io.reactivex.rxjava3.kotlin.subscribeBy

internal class InstagramConnectClick(private val activity: StoreEditActivity) : (View) -> Unit {

    override fun invoke(it: View) {
        activity.addTo(App.me.updateInstagramInfo(InstagramLoadingToggle(activity)).subscribeBy(onError = InstagramUpdateError(activity), onNext = InstagramSettingToggle(activity)))
    }

}

/*
 * Opens the Instagram setting screen in SetupStore mode and passes the activity's result key. The
 * Boolean emitted by the Instagram info update decides whether an OAuth action is also requested.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.activity.product.InstagramSettingActivity
import com.garmerel.boutir.activity.product.InstagramSettingType
import org.jetbrains.anko.internals.AnkoInternals

internal class InstagramSettingToggle(private val activity: StoreEditActivity) : (Boolean) -> Unit {

    override fun invoke(i: Boolean) {
        // true starts the screen with only the setting type and result key. false adds
        // instagramSettingActionType set to isOauth, with the same type and key.
        if (i) {
            AnkoInternals.internalStartActivity(
                activity,
                InstagramSettingActivity::class.java,
                arrayOf(
                    "instagramSettingType" to InstagramSettingType.SetupStore.name,
                    "InstagramSettingResultKey" to StoreEditActivity.InstagramSettingResultKey
                )
            )
        } else {
            AnkoInternals.internalStartActivity(
                activity,
                InstagramSettingActivity::class.java,
                arrayOf(
                    "instagramSettingType" to InstagramSettingType.SetupStore.name,
                    "instagramSettingActionType" to InstagramSettingType.isOauth.name,
                    "InstagramSettingResultKey" to StoreEditActivity.InstagramSettingResultKey
                )
            )
        }
    }

}

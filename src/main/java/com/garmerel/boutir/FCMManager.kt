/*
 * Fetches the Firebase Cloud Messaging device token on a background thread, saves it in
 * preferences and sends it with the device id through the data repository, then turns on messaging
 * auto-init. One shared instance is created lazily on first access through the private holder
 * object.
 */
package com.garmerel.boutir

import com.google.firebase.messaging.FirebaseMessaging
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.notificationToken
import com.garmerel.boutir.manager.onUpdateAccountDeviceToken
import com.garmerel.boutir.utils.AppUtils
import kotlin.concurrent.thread

class FCMManager {

    companion object {

        val shared by lazy {Holder.INSTANCE}
    }

    fun initManager() {
        thread(start=true) {
            // Retrieve device token for Firebase
            FirebaseMessaging.getInstance().token.addOnSuccessListener {

                // An empty token is neither saved nor sent.
                if (it.isNotEmpty()) {
                    PreferencesManager.shared.saveDefaultData(notificationToken, it)
                    DataRepository.shared.onUpdateAccountDeviceToken(it, AppUtils.shared.getDeviceId())
                }
            }

            FirebaseMessaging.getInstance().isAutoInitEnabled = true

        }
    }

    private object Holder { val INSTANCE = FCMManager() }
}

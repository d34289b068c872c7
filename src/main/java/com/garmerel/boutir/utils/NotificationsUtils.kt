/*
 * Reports whether the app's notifications are enabled, using the application context from Toolbox,
 * and sends the user to the permission settings through PermissionUtil.
 */
package com.garmerel.boutir.utils

import android.app.Activity
import androidx.core.app.NotificationManagerCompat

object NotificationsUtils {

    fun isNotificationEnabled() : Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(Toolbox.appContext)
        // notificationManagerCompat.areNotificationsEnabled() will return true if Notification are allowed
        return notificationManagerCompat.areNotificationsEnabled()
    }

    fun openPush(activity: Activity) {
        PermissionUtil.toPermissionSetting(activity)
    }
}

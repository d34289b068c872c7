/*
 * Turns each incoming Firebase data message into a system notification, and keeps the stored
 * device token current when Firebase issues a new one. A tap on the notification opens the home
 * screen if the app is alive, or otherwise the landing screen. The payload keys decide the extras:
 * orderid comes first, then facebook_ad_list, and inbox is the default. New tokens are always
 * saved locally, but they are sent through the repository only when a non-empty access token is
 * stored.
 */
package com.garmerel.boutir

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.launch.LandingNewActivity
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.notificationToken
import com.garmerel.boutir.manager.onUpdateAccountDeviceToken
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.util.Ran
import com.garmerel.boutir.utils.AppUtils

class FireBaseMessagingService : FirebaseMessagingService() {

    /**
     * Every notification is posted under this one id, so a new message replaces any earlier one
     * still on screen instead of stacking.
     */
    private val NOTIFICATION_ID = 1

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Common.d("From: $remoteMessage");

        Common.d("Message data payload:: " + remoteMessage.getData());

        // Only the data map is read, and the message's own notification fields are ignored.
        sendNotification(remoteMessage.getData())
    }

    override fun onNewToken(token: String) {
        PreferencesManager.shared.saveDefaultData(notificationToken, token)
        // The token is saved before the check, so it is kept even when no access token exists yet.
        if (PreferencesManager.shared.readStringData(ACCESS_TOKEN).isNotEmpty()) DataRepository.shared.onUpdateAccountDeviceToken(token, AppUtils.shared.getDeviceId())
    }

    private fun sendNotification(extras: Map<String, String?>?) {
        Common.i("sendNotification: $extras")
        val mBuilder: NotificationCompat.Builder
        val intent: Intent

        val notificationSoundUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.order_complete)
        // A null payload posts no notification at all.
        if (extras != null) {
            // Missing keys become empty strings, so the isNotEmpty checks below treat absent and
            // blank keys the same way.
            val orderID: String = extras["orderid"] ?: ""
            val facebookAdList: String = extras["facebook_ad_list"] ?: ""
            val btmsgScheduleId: String = extras["btmsg_schedule_id"] ?: ""

            val pendingIntent: PendingIntent

            // Both branches build the same extras and differ only in the target activity. For
            // example, a payload with orderid "12" and facebook_ad_list "x" gets only
            // ToOrderListTab, because orderid is checked first.
            if (AppUtils.shared.isAppAlive(this, this.packageName)) {
                intent = Intent(this, HomeActivity::class.java)

                if (orderID.isNotEmpty()) {
                    // For the order and ad cases the existing task is cleared and a fresh one is
                    // started, while the inbox case adds no flags.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.putExtra("ToOrderListTab", true)
                } else if (facebookAdList.isNotEmpty()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.putExtra("ToFacebookAdPerformance", true)
                } else {
                    intent.putExtra("toInbox", true)
                }

                intent.putExtra("fromNotification", true)
                // schedule_id is always set, and it is an empty string when the payload lacks
                // btmsg_schedule_id.
                intent.putExtra("schedule_id", btmsgScheduleId)

                // A random request code keeps this PendingIntent from matching an earlier one, so
                // stale extras are not reused, and FLAG_ONE_SHOT lets it fire only once.
                pendingIntent = PendingIntent.getActivity(this, Ran.ranInt(), intent, PendingIntent.FLAG_ONE_SHOT)

            } else {
                intent = Intent(this, LandingNewActivity::class.java)

                if (orderID.isNotEmpty()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.putExtra("ToOrderListTab", true)
                } else if (facebookAdList.isNotEmpty()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.putExtra("ToFacebookAdPerformance", true)
                } else {
                    intent.putExtra("toInbox", true)
                }

                intent.putExtra("fromNotification", true)
                intent.putExtra("schedule_id", btmsgScheduleId)

                pendingIntent = PendingIntent.getActivity(this, Ran.ranInt(), intent, PendingIntent.FLAG_ONE_SHOT)
            }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channelId = getString(R.string.default_notification_channel_id)

            // When the payload has no msg key, the content text is null and the notification shows
            // only the app name as its title.
            mBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.TXT_APP_App_Name))
                    .setContentText(extras["msg"])
                    .setContentIntent(pendingIntent)
                    .setSound(notificationSoundUri)
                    .setAutoCancel(true)
                    .setVibrate(longArrayOf(0, 100, 200));

            notificationManager.notify(NOTIFICATION_ID, mBuilder.build())

        }
    }
}

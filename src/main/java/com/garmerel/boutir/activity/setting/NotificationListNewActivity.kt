/*
 * Shows the notification inbox as a list that can be pulled to refresh. onBindView styles the
 * screen, wires the back button and pull-to-refresh, then fetches notifications on the IO
 * scheduler and handles the results on the main thread. A successful response becomes
 * NotificationCells, and a tap on a cell's button opens another screen or the browser according to
 * the notification's action, then logs a tracking event. A successful load while the account flag
 * says unread clears that flag and broadcasts the inbox status change over EventBus.
 */
package com.garmerel.boutir.activity.setting

import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.activity.store.StoreEditActivity
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getNotifications
import com.garmerel.boutir.model.NotificationModel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_notification_list.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals

class NotificationListNewActivity : BasicActivity() {


    override fun setLayout(): Int? {
        return R.layout.activity_notification_list
    }

    /**
     * initEvent runs before loadData so the refresh listener is in place; loadData is also the
     * refresh handler, so each pull repeats the full fetch.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
        loadData()
    }

    private fun initCommon() {
        notificationView.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
        refreshBaseView.setEmptyString(R.string.TXT_ORDER_No_Notification)
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()
        refreshBaseView.getSwipeRefreshView()?.setOnRefreshListener {
            loadData()
        }
    }

    private fun loadData() {
        RxServiceFactory.shared.getNotifications()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    refreshBaseView.isHiddenLoadingStatus()
                    refreshBaseView.isHiddenSwipeRefresh()
                    it.message?.let { message -> showMessageDialog(message) }
                },
                onNext = { response ->
                    response.throwable?.let { error ->
                        refreshBaseView.isHiddenLoadingStatus()
                        refreshBaseView.isHiddenSwipeRefresh()
                        showMessageDialog(error.message)
                    } ?: run {
                        // Reached only when response.throwable is null; the error path above stops
                        // both indicators just as onError does, and it keeps the current list.
                        confirmCell(response.results)

                        // Opening the list marks the inbox as read
                        App.me.account?.takeIf { account ->  account.hasUnreadMsg == "1" }?.run {
                            // The flag is a string in which "1" means unread; the takeIf guard
                            // means only a load that finds "1" changes it and posts the event, and
                            // a missing account skips this step.
                            hasUnreadMsg = "0"
                            onUpdateAccountInfo(this)
                            EventBus.getDefault().post(EventConstantForStore.OnChangeInBoxStatus(true))
                        }
                    }
                })
            .addTo()
    }

    private fun confirmCell(notificationList: List<NotificationModel>){
        var list = arrayListOf<NotificationCell>()
        notificationList.forEach {
            val cell = NotificationCell(it)
            // For example, action "goWeb" opens the browser and then logs "Noti_tap_goWeb" as both
            // event names, with the schedule id attached.
            cell.actionCallback = {model ->
                run {
                    onSelectItem(model)
                    setTrackEvent("Noti_tap_${model.action}", "Noti_tap_${model.action}", hashMapOf("schedule_id" to model.btmsg_schedule_id))
                }
            }
            list.add(cell)
        }
        // The indicators are hidden only after the cells are set; an empty result shows the empty
        // view with the no-notification text set in initCommon.
        refreshBaseView.setCells(list, true)
        refreshBaseView.isHiddenLoadingStatus()
        refreshBaseView.isHiddenSwipeRefresh()
        refreshBaseView.checkAndShowEmptyView()
    }

    /**
     * Matches the action against fixed strings; an action that matches none does nothing, and each
     * target screen is started with no extras.
     */
    private fun onSelectItem(notification: NotificationModel) {
        if (notification.action == "goWeb") {
            OpenUrlUtils.shared.openBrowser(notification.url)
        }
        if (notification.action == "goPromotion") {
            AnkoInternals.internalStartActivity(this, PromotionNewActivityV2::class.java, arrayOf())
        }
        if (notification.action == "goStoreSetup") {
            AnkoInternals.internalStartActivity(this, StoreEditActivity::class.java, arrayOf())
        }
        if (notification.action == "goSubscription") {
            AnkoInternals.internalStartActivity(this, SubscriptionWebActivity::class.java, arrayOf())
        }
    }
}

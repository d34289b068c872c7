/*
 * Builds the settings tab: it inflates the layout, hides or shows rows depending on the account
 * and remote config, fills them with account and subscription data, and attaches a click handler
 * to each row that opens another screen or an external link. `onViewCreated` runs `initCommon` and
 * then `initEvent` once, so the rows are bound before their listeners are attached. Later
 * refreshes go through `updateData` when the tab starts or is shown, and through `reload`. The
 * notification switch and `updateData` share `oldNotificationStateValue`, which holds the last
 * system notification state that was read.
 */
package com.garmerel.boutir.activity.setting

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jakewharton.rxbinding4.widget.checkedChanges
import com.garmerel.boutir.FCMManager
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseActivity
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.currency.CurrencyNewActivity
import com.garmerel.boutir.activity.launch.LandingNewActivity
import com.garmerel.boutir.activity.launch.country.ChangeCountryActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.BranchIOManager
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.SubscriptionManager
import com.garmerel.boutir.manager.isEnableGMCVerifyPhoneInfo
import com.garmerel.boutir.manager.isEnableSubscriptionCycleDetail
import com.garmerel.boutir.manager.pendingToInbox
import com.garmerel.boutir.manager.signOut
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.NotificationsUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setSwitchColor
import com.garmerel.boutir.widget.BottomTabManager
import com.garmerel.boutir.widget.custom.InfoTextView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.page_setting.*
import kotlinx.android.synthetic.main.page_setting.view.*

import org.jetbrains.anko.startActivity

class MoreSettingFragment : BasicFragment(), BottomTabManager.TabFragment, BottomTabManager.Reloadable {

    /**
     * Last value read from `NotificationsUtils.isNotificationEnabled()`; it starts as false, so
     * the first refresh that finds notifications enabled counts as a change and reinitialises
     * `FCMManager`.
     */
    private var oldNotificationStateValue = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Child-store accounts never see the currency row, because the view is set to GONE before
        // any binding or listener setup.
        if(App.me.account?.isChildStore == true) {
            view.findViewById<InfoTextView>(R.id.changeCurrencyView).visibility = View.GONE
        }

        initCommon()
        initEvent()
    }

    override fun reload() {
        bindAccount()
    }

    /**
     * Rebinds the account rows every time, but does the inbox redirect, badge, currency and
     * notification checks only while `userVisibleHint` is true.
     */
    private fun updateData() {
        bindAccount()
        if (userVisibleHint) {
            // A stored "1" means an inbox visit is pending; it is reset to "0" before the list is
            // opened, so the redirect happens once and not on every later refresh.
            if (PreferencesManager.shared.readStringData(pendingToInbox) == "1") {
                PreferencesManager.shared.saveDefaultData(pendingToInbox, "0")
                showNotification()
            }

            view!!.announcementBubble.visibility = if (App.me.account?.hasUnreadMsg == "1") View.VISIBLE else View.GONE
            // When there is no account or no currency, the row shows the HKD currency name.
            view!!.changeCurrencyView.content = App.me.account?.currency ?: CurrencyType.HKD.currencyName

            val enable = NotificationsUtils.isNotificationEnabled()
            view!!.notificationView.switchView.isChecked = enable
            // `FCMManager.initManager()` runs again only when the enabled state differs from the
            // last value read, for example after the user switches notifications on in system
            // settings and comes back.
            if (enable != oldNotificationStateValue) {
                oldNotificationStateValue = enable
                FCMManager.shared.let {
                    it.initManager()
                }
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // Only refresh while the host activity is still alive
        if (mActivity != null && mActivity?.isDestroyed != true && mActivity?.isFinishing != true) {
            updateData()
        }
    }


    /**
     * Uses the same live-activity guard as `onStart`, so a refresh never touches views of an
     * activity that is destroyed or finishing.
     */
    override fun onPageShown() {
        if (mActivity != null && mActivity?.isDestroyed != true && mActivity?.isFinishing != true) {
            updateData()
        }
    }

    private fun initCommon() {
        mActivity?.let { activity ->
            toolbar.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(activity))
            background.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(activity))

            // Enterprise rows are rearranged before `bindAccount` fills in the content.
            if (App.me.isEnterpriseUser()) {
                initForEnterpriseUser()
            }

            bindAccount()

            languageView.content = App.me.displayAppLanguage()
            version_no.text = "v " + AppUtils.shared.getVersionName(activity)

        }
        subscriptionRecordView.setTitleColor(ColorUtils.shared.getColor(requireContext(), R.color.COLOR_Black))
        subscriptionRecordView.setContentColor(ColorUtils.shared.getColor(requireContext(), R.color.COLOR_Black))
    }

    private fun initEvent() {



        // Logout asks for confirmation first; `logout` runs only from the dialog's positive
        // action.
        addTo(toolbar.rightTextView.setOnShakeProofClickListener {
            (mActivity as BaseActivity).showMessageDialog(R.string.TXT_APP_Yes,
                R.string.TXT_APP_Cancel,
                R.string.TXT_MEMBER_Confirm_Logout
            ) {
                logout()
            }
        })

        addTo(view!!.announcementView.setOnShakeProofClickListener {
            showNotification()
        })

        // `skip(1)` drops the current value that `checkedChanges` emits on subscription. The 100
        // ms debounce delays each toggle, so when `updateData` sets `isChecked` in code, the check
        // below runs after `oldNotificationStateValue` has been updated and does not open push
        // settings. Only a user toggle that differs from the real system state sends the user to
        // `NotificationsUtils.openPush`.
        addTo(view!!.notificationView.switchView.checkedChanges().skip(1)
            .debounce(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(provider.bindToLifecycle())
            .subscribe { isChecked ->
                if (oldNotificationStateValue != isChecked) {
                    mActivity?.let {
                        NotificationsUtils.openPush(it)
                    }
                }
            })

        addTo(view!!.messageView.setOnShakeProofClickListener {
            // The Messenger target is chosen by account currency: MYR and IDR get their own web
            // links, and any other currency, or no account, gets the app deep link.
            val messengerUrl = when(App.me.account?.currency) {
                CurrencyType.MYR.currencyName -> "https://m.me/example.my"
                CurrencyType.IDR.currencyName -> "http://m.me/example.id"
                else -> "fb://messaging/000000000000000"
            }

            OpenUrlUtils.shared.openBrowser(messengerUrl)
        })

        addTo(view!!.whatsAppView.setOnShakeProofClickListener {
            // MYR accounts get one WhatsApp number and every other account gets the default; the
            // number is appended to the `wa.me` path.
            val whatsAppNumber = if (App.me.account?.currency == CurrencyType.MYR.currencyName) "60100000000" else "10000000000"

            OpenUrlUtils.shared.openBrowser("https://wa.me/${whatsAppNumber}")
        })

        addTo(view!!.email_us_view.setOnShakeProofClickListener {

            // The support address depends on the account's config flags, checked in order, so an
            // account with `isMadiaConfig` set never reaches the `isCNCConfig` branch.
            val mail = if(App.me.account?.isMadiaConfig == true) "support@shop-a.example"
            else if (App.me.account?.isCNCConfig == true) "support@shop-b.example"
            else "support@shop-c.example"

            // The `mailto` URI is built with `Uri.fromParts`, so the address is encoded as the
            // URI's scheme-specific part.
            val intent = Intent(Intent.ACTION_SEND, Uri.fromParts(
                "mailto", mail,
                null))
            mActivity?.startActivity(intent)
        })

        addTo(view!!.boutirIdView.setOnShakeProofClickListener {
            mActivity?.let {

                AppUtils.shared.copyText(it, boutirIdView.content)

                showToast(R.string.TXT_APP_Copied)
            }
        })

        addTo(view!!.userAccountView.setOnShakeProofClickListener {
            mActivity?.startActivity<UserAccountNewActivity>()
        })

        // Passes the account's current country under the "country" extra when it is known;
        // otherwise it starts the screen with no extra.
        addTo(view!!.changeCountryView.setOnShakeProofClickListener {
            App.me.account?.getCountry()?.let {
                mActivity?.startActivity<ChangeCountryActivity>("country" to it)
            } ?: kotlin.run {
                mActivity?.startActivity<ChangeCountryActivity>()
            }
        })

        addTo(view!!.changeCurrencyView.setOnShakeProofClickListener {
            mActivity?.startActivity<CurrencyNewActivity>()
        })

        addTo(view!!.languageView.setOnShakeProofClickListener {
            mActivity?.startActivity<ChangeLanguageActivity>()
        })

        addTo(view!!.highlightSellersView.setOnShakeProofClickListener {
            val url = "https://www.app.example/highlighted_stores?lang=${LanguageUtil.appLanguageType.identifier}"
            OpenUrlUtils.shared.openBrowser(url)
        })

        addTo(view!!.feedbackView.setOnShakeProofClickListener {

            // IDR accounts get a fixed link. Everyone else gets the feedback page with the stored
            // access token and the app language identifier filled into the two `%s` slots.
            val url = if (App.me.account?.currency == CurrencyType.IDR.currencyName) {
                "https://link.app.example/w060xe0qFhb"
            } else {

                val accessToken = PreferencesManager.shared.readStringData(ACCESS_TOKEN)

                "https://www.app.example/feedback?auth_token=%s&lang=%s".format(accessToken, LanguageUtil.appLanguageType.identifier)
            }
            OpenUrlUtils.shared.openBrowser(url)
        })

        addTo(view!!.privacyTermsView.setOnShakeProofClickListener {
            OpenUrlUtils.shared.openBrowser("http://www.app.example/privacy")
        })

        addTo(view!!.fbView.setOnShakeProofClickListener {

            val facebookUrl = if (App.me.account?.currency == CurrencyType.IDR.currencyName) {
                "https://www.facebook.com/example.id"
            } else {
                "https://www.facebook.com/example.inc"
            }
            OpenUrlUtils.shared.openBrowser(facebookUrl)

        })

        addTo(view!!.igView.setOnShakeProofClickListener {
            val instagramUrl = if (App.me.account?.currency == CurrencyType.IDR.currencyName) {
                "https://www.instagram.com/example_id/"
            } else {
                "http://www.instagram.com/example"
            }

            OpenUrlUtils.shared.openBrowser(instagramUrl)
        })

        addTo(view!!.learnMoreView.setOnShakeProofClickListener {

            if (App.me.account?.currency == CurrencyType.IDR.currencyName) {
                OpenUrlUtils.shared.openBrowser("https://link.app.example/r0mJ1FarFhb")
            } else {
                OpenUrlUtils.shared.openBrowser("https://link.app.example/app-merchant-support")
            }
        })

        addTo(view!!.subscriptionDetailView.setOnShakeProofClickListener {
            requireActivity().startActivity<SubscriptionCycleDetailActivity>()
        })
    }

    /**
     * Called from `initCommon`, `updateData` and `reload`, so it must stay safe to repeat. It sets
     * content and visibility from the current account and config each time, and does not depend on
     * what an earlier call set.
     */
    private fun bindAccount() {
        // Profile
        App.me.account?.let { account ->
            view!!.userAccountView.content = account.email
            view!!.changeCurrencyView.content = account.currency

            view!!.boutirIdView.content = account.accountId

            // If the country is unknown, the row shows an empty string.
            view!!.changeCountryView.content = App.me.account?.getCountry()?.getDisplayName() ?: ""
        }

        // Notification
        view!!.announcementBubble.visibility = if (App.me.account?.hasUnreadMsg == "1") View.VISIBLE else View.GONE

        // Vertify phone number
        view!!.changeCountryView.visibility = if (ConfigManager.shared.isEnableGMCVerifyPhoneInfo()) View.GONE else View.VISIBLE

        // Only one subscription row is shown. With cycle detail enabled, it shows the plan's
        // display name; otherwise it shows the record's plan range. If there is no current
        // subscription, the visible row keeps its earlier content.
        if (ConfigManager.shared.isEnableSubscriptionCycleDetail()) {
            view!!.subscriptionRecordView.visibility = View.GONE
            view!!.subscriptionDetailView.visibility = View.VISIBLE
            SubscriptionManager.shared.currentSubscription?.plan?.let { plan ->
                view!!.subscriptionDetailView.content = plan.displayName
            }
        } else {
            view!!.subscriptionRecordView.visibility = View.VISIBLE
            view!!.subscriptionDetailView.visibility = View.GONE
            SubscriptionManager.shared.currentSubscription?.let { record ->
                view!!.subscriptionRecordView.setContentText(record.getPlanRange())
            }
        }

    }

    /**
     * Hides the learn-more, social and standard ID rows, and shows the ID in the enterprise-styled
     * row instead.
     */
    private fun initForEnterpriseUser() {

        view!!.learnMoreView.visibility = View.GONE
        view!!.boutir_social.visibility = View.GONE
        view!!.boutirIdView.visibility = View.GONE

        view!!.boutirIdEnterpriseView.content = App.me.account?.accountId
        view!!.boutirIdEnterpriseView.visibility = View.VISIBLE

        view!!.notificationView.switchView.setSwitchColor()

        // These enterprise configs hide the customer contact options
        if (App.me.account?.isMaBelleConfig == true || App.me.account?.isMadiaConfig == true || App.me.account?.isCNCConfig == true) {
            view!!.contact_us_view.visibility = View.GONE
            view!!.email_us_view.visibility = View.GONE
        }
        // Both subscription rows are hidden here, and `bindAccount` then sets their visibility
        // again from config.
        view!!.subscriptionRecordView.visibility = View.GONE
        view!!.subscriptionDetailView.visibility = View.GONE
    }

    private fun showNotification() {
        mActivity?.startActivity<NotificationListNewActivity>()
    }

    /**
     * Sends the logout tracking events first, then shows a loading indicator while `signOut` runs.
     */
    fun logout() {
        mActivity?.let { activity ->
            App.me.trackingEventGA("Set_tap_logout", "Set_tap_logout")
            BranchIOManager.shared.trackingBranchEvent("Set_tap_logout", App.me.getTrackingParams(), null, activity)

            showLoading()

            // The callback runs the same steps whether or not a throwable is passed: it hides
            // loading, clears the app session, opens the landing screen and finishes the host
            // activity.
            DataRepository.shared.signOut { throwable: BTThrowable? ->
                hideLoading()
                App.me.logout()
                activity.startActivity<LandingNewActivity>()
                activity.finish()
            }
        }
    }

}

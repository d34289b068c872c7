/*
 * Shows a store-publish switch that starts switched on and lets the user unpublish the store.
 * Turning the switch off opens a confirm dialog. Confirming leaves it off and calls callService,
 * while cancelling switches it back on. callService sends the current account id with "hide" to
 * onHideStore. On success it opens StoreUnpublishedNewActivity and closes this screen. Both the
 * toolbar click and the switch subscription are registered through addTo, and the switch stream is
 * bound to the activity lifecycle.
 */
package com.garmerel.boutir.activity.store

import android.os.Bundle
import com.jakewharton.rxbinding4.widget.checkedChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onHideStore
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.InfoSwitchView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.internals.AnkoInternals

class StoreVisibilityNewActivity : BasicActivity() {

    override fun setLayout(): Int? {
        return R.layout.activity_store_visibility
    }

    /**
     * initCommon has to run before initEvent: checkedChanges emits the switch's current value on
     * subscribe, and since the switch is already true by then, that first emission passes through
     * the handler without opening the dialog.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        val publishStoreView = findViewById<InfoSwitchView>(R.id.publishStoreView)
        publishStoreView.getSwitchView().isChecked = true
    }

    private fun initEvent() {
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener { onBackPressed() })

        val publishStoreView = findViewById<InfoSwitchView>(R.id.publishStoreView)

        addTo(publishStoreView.getSwitchView().checkedChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .compose(provider.bindToLifecycle())
            .subscribe {

                // Only a false value opens the dialog; true values, including the one caused when
                // cancel re-checks the switch, do nothing.
                if(!it) {
                    val title = getString(R.string.TXT_store_unpublish_store_alert_title)
                    val message = getString(R.string.TXT_store_unpublish_store_alert_content)
                    showConfirmDialog(title, message, R.string.TXT_Confirm, R.string.TXT_APP_Cancel, false, false , false) {
                        // Here `it` is the dialog's confirm result, which shadows the switch value
                        // of the outer lambda.
                        if(it) {
                            findViewById<InfoSwitchView>(R.id.publishStoreView).getSwitchView().isChecked = false
                            callService()
                        } else {
                            findViewById<InfoSwitchView>(R.id.publishStoreView).getSwitchView().isChecked = true
                        }
                    }
                }
            })

    }

    /**
     * Does nothing, not even the loading indicator, when there is no account or account id; the
     * response is a pair whose second element, when non-null, is an error.
     */
    fun callService() {
        App.me.account?.id?.let {
            showLoading()
            addTo(RxServiceFactory.shared.onHideStore(it, "hide")
                .compose(provider.bindToLifecycle())
                .subscribe({
                    hideLoading()
                    it.second.let {
                        if(it != null) {
                            showMessageDialog(it.message)
                            // On an error result the user stays on this screen, and the switch has
                            // already been left off.
                            return@subscribe
                        }

                        AnkoInternals.internalStartActivity(this, StoreUnpublishedNewActivity::class.java, arrayOf())
                        finish()
                    }
                }, { error ->
                    hideLoading()
                    // A failure with a null message only hides the loading indicator and shows
                    // nothing.
                    error.message?.let {
                        showMessageDialog(it)
                    }
                })
            )
        }
    }
}

/*
 * Screen for entering the store's Google Analytics ID. Saving checks the typed ID, sends it to the
 * server, and then reloads the store detail before the screen closes. Back from the toolbar or
 * from the system goes through confirmBack, which offers to save any typed text first. A
 * successful save updates the account info and posts a home-page refresh event before the screen
 * finishes.
 */
package com.garmerel.boutir.activity.store.ga

import android.os.Bundle

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.activity.store.refreshLocalHomePageKey
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetail
import com.garmerel.boutir.manager.rx.setGaId
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_ga_id.*

class GaIdNewActivity : BasicActivity() {

    //
    // * Flows
    //

    override fun setLayout() = R.layout.activity_ga_id

    override fun onBindView(savedInstanceState: Bundle?) {

        initCommon()
        initEvent()
    }

    // System back uses the same confirmation as the toolbar's left icon, so typed text is not
    // dropped without a prompt.
    override fun onBackPressed() {

        confirmBack()
    }

    //
    // * Initial methods
    //

    private fun initCommon() {

    }

    private fun initEvent() {

        // The left icon acts as back and the right text acts as save, so they share the paths used
        // by system back and by the confirm dialog.
        addTo(toolbar.leftIconView.setOnShakeProofClickListener(listener = { confirmBack() }))

        addTo(toolbar.rightTextView.setOnShakeProofClickListener(listener = { callService() }))

        addTo(howToGetGaView.setOnShakeProofClickListener(listener = { App.me.goToHowGetGaPage() }))
    }

    //
    // * Dialogs
    //

    private fun confirmBack() {

        // An empty field means there is nothing to lose, so the screen closes without a prompt.
        if (!isNeedToSave()) {
            finish()
            return
        }

        val message = getString(R.string.TXT_STORE_Save_Before_Back)
        // Confirming tries to save, and the screen closes only if that save and the reload
        // succeed. Declining drops the text and closes.
        showConfirmDialog(message, completion = { isConfirm ->
            if (isConfirm) {
                callService()
            } else {
                finish()
            }
        })
    }

    //
    // * Latest methods
    //

    private fun validate(): String {

        // Trimmed so that surrounding spaces neither fail the prefix check nor get sent; for
        // example "  G-ABC " becomes "G-ABC".
        var gaId = gaIdView.content.trim()

        // The keyboard is hidden before any check, so it is also dismissed when validation throws.
        hideKB()

        if (gaId.isEmpty()) throw Exception(getString(R.string.TXT_GA_INVALID_FIELD))

        // Only IDs starting with "UA-" or "G-" pass. The check is case-sensitive, so "ua-1" is
        // rejected.
        if (!gaId.startsWith("UA-") && !gaId.startsWith("G-")) {

            throw Exception(getString(R.string.TXT_GA_INVALID_FORMAT))
        }

        return gaId
    }

    //
    // * Service calls
    //

    private fun callService() {

        lateinit var gaId: String

        try {

            // A failed check throws with the localized error text, which is shown to the user, and
            // nothing is sent.
            gaId = validate()
        }
        catch (e: Exception) {

            showMessageDialog(e.message!!)
            return
        }

        addTo(
            RxServiceFactory.shared.setGaId(gaId)
                .map {

                    // The first value of the setGaId result reports success. This map runs on the
                    // io scheduler, so the error dialog is posted to the UI thread.
                    if (it.first) {

                        true
                    }
                    else {

                        it.second?.message?.let { message ->

                            runOnUiThread { showMessageDialog(message) }
                        }
                        // False is filtered out below, so getStoreDetail is skipped and the stream
                        // just completes, and onComplete hides the loading view.
                        false
                    }
                }
                .filter { it }
                .flatMap { RxServiceFactory.shared.getStoreDetail() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading() }
                .subscribeBy(
                    onError = { error ->

                        hideLoading()
                        error.message?.let { showMessageDialog(it) }
                    },
                    onComplete = {

                        hideLoading()
                    },
                    onNext = {

                        hideLoading()

                        if (it.third == null) {
                            // A null third value from getStoreDetail means success. The account
                            // info is updated from its first value, and the home page is told to
                            // refresh before the screen closes.
                            onUpdateAccountInfo(it.first)
                            LiveEventBus
                                .get(refreshLocalHomePageKey, Boolean::class.java)
                                .post(true)
                            finish()
                        }
                        else {
                            it.third?.message?.let { message -> showMessageDialog(message) }
                        }
                    }
                )
        )
    }

    //
    // * Sub methods
    //

    private fun isNeedToSave() = gaIdView.content != ""
}

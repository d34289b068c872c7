/*
 * Lets the user link or unlink a GA id for the account and save the choice to the server.
 * initCommon fills the switch and id field from App.me.account, and initEvent wires the switch
 * animation and the toolbar buttons. Back navigation goes through confirmBack, which uses
 * isNeedToSave to compare the screen with the account. save validates the id only when linking,
 * calls setGaId, reloads the store detail, updates the account and posts a home page refresh
 * before finishing.
 */
package com.garmerel.boutir.activity.store.ga

import android.os.Bundle
import android.view.View

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.refreshLocalHomePageKey
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.setGaId
import com.garmerel.boutir.manager.rx.getStoreDetail
import com.garmerel.boutir.utils.ViewAnimationUtils
import com.garmerel.boutir.utils.hidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_edit_ga.*

class EditGaNewActivity : BasicActivity() {

    override fun setLayout(): Int {
        return R.layout.activity_edit_ga
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        this.confirmBack()
    }

    private fun initCommon() {
        this.linkGaSwitch.changeTheme()
        val account = App.me.account
        // With a null account nothing is set, so the switch and the id field keep their layout
        // state.
        account?.let {
            this.linkGaSwitch.setChecked(account.isGaLinked)
            if (account.isGaLinked) {
                this.gaIdView.hidden = false
                this.gaIdView.setContent(account.gaId)
            } else {
                this.gaIdView.hidden = true
            }
        }
    }

    private fun initEvent() {
        // The switch has already toggled when this runs, so isChecked is the new state. Only the
        // field animates here; nothing is sent until save.
        this.linkGaSwitch.getSwitchView().setOnClickListener {
            val isChecked: Boolean = this.linkGaSwitch.getSwitchView().isChecked
            this.toggleLinkGa(isChecked)
        }
        this.toolbar.leftIconView.setOnShakeProofClickListener { this.confirmBack() }.addTo()
        this.toolbar.rightTextView.setOnShakeProofClickListener { this.save() }.addTo()
    }

    private fun toggleLinkGa(isChecked: Boolean) {
        if (isChecked) {
            ViewAnimationUtils.expandVertically(this.gaIdView)
        } else {
            ViewAnimationUtils.collapseVertically(this.gaIdView)
        }
    }

    private fun confirmBack() {
        if (this.isNeedToSave()) {
            val confirmText = this.getString(R.string.TXT_STORE_Save_Before_Back)
            // A true answer calls save, which finishes only after a successful round trip. Any
            // other answer closes the screen and drops the edits.
            this.showConfirmDialog(confirmText) {
                if (it) {
                    this.save()
                } else {
                    this.finish()
                }
            }
        } else {
            finish()
        }
    }

    private fun save() {
        val isLinkGa = this.linkGaSwitch.getSwitchView().isChecked
        // Unlinking sends an empty id. When linking, a validation failure shows its message and
        // returns before any request is made.
        var gaId: String = if (isLinkGa) {
            try {
                this.validate()
            } catch (e: Exception) {
                this.showMessageDialog(e.message!!)
                return
            }
        } else {
            ""
        }

        // result.first reports success and result.second carries the error. The dialog is posted
        // with runOnUiThread because map runs on the io scheduler. The false value is then
        // filtered out, so the stream completes without onNext.
        RxServiceFactory.shared.setGaId(gaId)
            .map { result ->
                if (result.first) {
                    return@map true
                } else {
                    result.second?.message?.let {
                        runOnUiThread {
                            this.showMessageDialog(it)
                        }
                    }
                    return@map false
                }
            }
            // Only reload the store detail when the GA id was saved
            .filter { it == true }
            .flatMap { RxServiceFactory.shared.getStoreDetail() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // The loading indicator stays up until onNext, onError or onComplete. After a
                // failed save only onComplete runs, and it hides the indicator.
                showLoading()
            }
            .subscribeBy(
                onNext = {
                    hideLoading()
                    if (it.third != null) {
                        // A non-null third means the detail reload failed, so the screen stays
                        // open even though the id was already saved.
                        it.third?.message?.let { msg ->
                            showMessageDialog(msg)
                        }
                    } else {
                        onUpdateAccountInfo(it.first)
                        LiveEventBus.get(refreshLocalHomePageKey, Boolean::class.java).post(true)
                        finish()
                    }
                },
                onError = {
                    hideLoading()
                    it.message?.let { msg ->
                        showMessageDialog(msg)
                    }
                },
                onComplete = {
                    hideLoading()
                }
            )
            .addTo()
    }

    // Returns the trimmed id. For example, " G-1 " gives "G-1". "AB" throws the format error, and
    // a blank field throws the field error.
    private fun validate(): String {
        val id = this.gaIdView.content.trim()
        if (id.isEmpty()) {
            throw Exception(getString(R.string.TXT_GA_INVALID_FIELD))
        } else if (id.startsWith("UA-") || id.startsWith("G-")) {
            return id
        } else {
            throw Exception(getString(R.string.TXT_GA_INVALID_FORMAT))
        }
    }

    private fun isNeedToSave(): Boolean {
        // Compares the untrimmed text, so added spaces count as a change. With a null account both
        // sides differ from null, so the user is asked to save.
        return this.gaIdView.content != App.me.account?.gaId ||
                this.linkGaSwitch.getSwitchView().isChecked != App.me.account?.isGaLinked
    }
}

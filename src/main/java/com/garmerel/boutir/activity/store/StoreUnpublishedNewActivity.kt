/*
 * Shows the unpublished-store screen, which offers only two ways out: publishing the store or
 * logging out. The back key, the toolbar icon and the logout button all call logout, so the user
 * cannot simply leave. Both requests go through RxServiceFactory bound to the activity lifecycle
 * and show a loading state on subscribe. On success the app task is restarted at either the
 * landing screen or home.
 */
package com.garmerel.boutir.activity.store

import android.content.Intent
import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.launch.LandingNewActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.logoutStore
import com.garmerel.boutir.manager.rx.onHideStore
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_unpublished_store.*

class StoreUnpublishedNewActivity : BasicActivity() {
    override fun setLayout(): Int? {
        return R.layout.activity_unpublished_store
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {

    }

    private fun initEvent() {
        addTo(toolbar.leftIconView.setOnShakeProofClickListener {
            logout()
        })

        addTo(publishView.setOnShakeProofClickListener {
            publishStore()
        })

        addTo(logoutView.setOnShakeProofClickListener {
            logout()
        })
    }

    // Back is redirected to logout instead of just finishing.
    override fun onBackPressed() {
        logout()
    }

    private fun logout() {
        addTo(RxServiceFactory.shared.logoutStore()
            .compose(provider.bindToLifecycle())
            .doOnSubscribe {
                showLoading()
            }
            .subscribeBy(
                onNext = { result ->
                    hideLoading()
                    val response = result.second
                    if (response != null) {
                        // A non-null message in the response counts as a failure: it is shown and
                        // the logout is not completed.
                        response.message?.let {
                            showMessageDialog(it)
                            return@subscribeBy
                        }
                    }
                    logoutFinished()
                },
                onError = { error ->
                    hideLoading()
                    error.message?.let {
                        showMessageDialog(it)
                    }
                }
            ))
    }

    private fun publishStore() {
        val store = App.me.account
        if (store == null) {
            return
        }
        // Without an account or a store id nothing is sent and no feedback is shown.
        val storeId = store.id ?: return
        // The un_hide value asks the hide-store call to make the store visible again.
        addTo(RxServiceFactory.shared.onHideStore(storeId, "un_hide")
            .compose(provider.bindToLifecycle())
            .doOnSubscribe {
                showLoading()
            }
            .subscribe(
                { result ->
                    hideLoading()
                    val response = result?.second
                    // Any non-null response here counts as a failure and keeps the user on this
                    // screen; only a null second value leads home.
                    if (response != null) {
                        showMessageDialog(response.message)
                        return@subscribe
                    }
                    publishStoreFinished()
                },
                { throwable ->
                    hideLoading()
                    throwable?.message?.let{
                        showMessageDialog(it)
                    }
                }
            ))
    }

    private fun logoutFinished() {
        // The local session is cleared before the landing screen is launched.
        App.me.logout()

        val landingIntent = Intent(this, LandingNewActivity::class.java)
        // Clearing the task removes this screen, so back from the landing screen cannot return to
        // it.
        landingIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(landingIntent)
        finish()
    }

    private fun publishStoreFinished() {
        val homeIntent = Intent(this, HomeActivity::class.java)
        homeIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(homeIntent)
        finish()
    }

}

/*
 * Merges a newly received account into the app-wide account on App.me and, when the account asks
 * for it, schedules a delayed Instagram follower-count refresh. Payment options and the EasyParcel
 * setting already held on App.me.account are carried into the new object before it replaces the
 * old one and is pushed to rxAccount subscribers. The refresh is added to
 * App.me.compositeDisposable, so it lives until that container is cleared.
 */
@file:JvmName("AccountKt")

package com.garmerel.boutir.activity.store.models

import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.InstagramManager
import com.garmerel.boutir.model.EasyParcelModel
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.utils.AppUtils
import android.util.Log
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * A null account changes nothing: neither the merge nor the Instagram refresh runs.
 */
fun onUpdateAccountInfo(account: Account?){
    if (account != null) {
        val storePaymentOptionList = mutableListOf<StorePaymentOption>()
        var easyParcel: EasyParcelModel? = null

        if (App.me.account?.storePaymentOptions != null) {
            storePaymentOptionList.addAll(App.me.account!!.storePaymentOptions!!)
        }
        if (App.me.account?.easyParcel != null) {
            easyParcel = App.me.account!!.easyParcel
        }

        // Held payment options win over the incoming ones whenever there are any; an empty held
        // list leaves the incoming options untouched.
        if (storePaymentOptionList.isNotEmpty()) account.storePaymentOptions = storePaymentOptionList
        // EasyParcel only fills a gap: an incoming value is kept, and a missing one takes the held
        // value.
        if (account.easyParcel == null) account.easyParcel = easyParcel

        // Parsing runs after the merge so it works on the carried-over options, and before
        // publishing so subscribers get the parsed account.
        account.parsePaymentOption()
        App.me.account = account
        App.me.rxAccount.onNext(OptionalModel(account))
    }

    // 更新IG Follower數量
    if (account != null && account.isNeedUpdateIG) {
        // The flag is reset on the account now held by App.me before the refresh is queued.
        account.needUpdateIG = "0"
        val instagramManager = InstagramManager()
        // Waits 10 seconds before calling the update; the result is observed on the main thread
        // and only logged, and only in debug builds.
        App.me.compositeDisposable += Observable.timer(10, TimeUnit.SECONDS)
            .flatMap { instagramManager.onUpdateIGFollowerCount() }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    val message = "更新IG Follower Count 失敗 -> $it"
                    if (AppUtils.shared.isDebug()) {
                        Log.d(ConfigManager.Companion::class.java.simpleName, message)
                    }
                },
                onNext = { b ->
                    val message = "更新IG Follower Count 成功 -> $b"
                    if (AppUtils.shared.isDebug()) {
                        Log.d(ConfigManager.Companion::class.java.simpleName, message)
                    }
                })
    }
}

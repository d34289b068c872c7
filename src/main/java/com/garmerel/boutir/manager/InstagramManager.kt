/*
 * Resolves an Instagram id to a profile URL, loads that page's HTML, and hands the HTML to a
 * follower-count update, all through Rx service calls. onUpdateIGFollowerCount chains the other
 * two methods: an id that already is a profile URL skips the lookup, any other id is resolved
 * first. Each chain subscribes on the IO scheduler.
 */
package com.garmerel.boutir.manager

import com.garmerel.boutir.activity.product.models.InstagramUrlResultModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getInstagramUrl
import com.garmerel.boutir.manager.rx.onLoadInstagramPageData
import com.garmerel.boutir.manager.rx.onUpdateIGFollowerCount
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class InstagramManager {

    fun getInstagramUrl(instagramId: String): Observable<InstagramUrlResultModel> {
        // A result carrying a throwable is rethrown inside map, so the stream errors with it
        // instead of emitting; otherwise the wrapped result is emitted.
        return RxServiceFactory.shared.getInstagramUrl(instagramId)
                .map { result ->
                    result.throwable?.let {
                        throw it
                    }
                    result.result
                }
    }

    /**
     * Passes the URL and optional headers straight to the service, with no error mapping.
     */
    fun onLoadInstagramPageData(baseInstagramUrl: String, instagramHeader: HashMap<String, String>? = null): Observable<String> {
        return RxServiceFactory.shared.onLoadInstagramPageData(baseInstagramUrl, instagramHeader)
    }

    fun onUpdateIGFollowerCount(instagramId: String? = null): Observable<Boolean> {
        return Observable.create<Boolean> { source ->
            val _instagramId =
                    if (instagramId.isNullOrEmpty())
                        App.me.getInstagramUserName()
                    else instagramId

            // An empty or null argument falls back to App.me.getInstagramUserName(). If both are empty,
            // the call fails with code 699 and nothing is fetched.
            if (_instagramId.isNullOrEmpty()) {
                source.onError(BTThrowable("Customer Error", 699))
                return@create
            }

            if (_instagramId!!.startsWith("https://www.instagram.com/")) {
                // Only the first Boolean is forwarded; calling onComplete right after it makes the
                // emitter ignore later values.
                val disposable = onLoadInstagramPageData(_instagramId).flatMap { htmlDataSource ->
                    RxServiceFactory.shared.onUpdateIGFollowerCount(htmlDataSource)
                }
                        .subscribeOn(Schedulers.io())
                        .subscribeBy(
                                onError = {
                                    source.onError(it)
                                },
                                onNext = {
                                    source.onNext(it)
                                    source.onComplete()
                                }
                        )
                // Disposing the outer subscription disposes the inner chain, so cancelling stops
                // the fetch.
                source.setCancellable { disposable.dispose() }
            } else {

                // Three steps in order: resolve the id to a URL, load that page, then send its
                // HTML to the follower-count update.
                val disposable = getInstagramUrl(_instagramId).flatMap { instagramUrlModel ->
                    onLoadInstagramPageData(instagramUrlModel.instagramUrl!!)
                }.flatMap { htmlDataSource ->
                    RxServiceFactory.shared.onUpdateIGFollowerCount(htmlDataSource)
                }
                        .subscribeOn(Schedulers.io())
                        .subscribeBy(
                                onError = {
                                    source.onError(it)
                                },
                                onNext = {
                                    source.onNext(it)
                                    source.onComplete()
                                }
                        )
                source.setCancellable { disposable.dispose() }
            }
        }
    }
}

/*
 * Loads a Firework connect URL and redirect URL when the screen opens, then lets the user start
 * the connect flow with them or open a help page in the browser. The fetch runs on the IO
 * dispatcher inside lifecycleScope, and loading is shown from the start of the fetch until it
 * succeeds or fails.
 */
package com.garmerel.boutir.activity.store.firework

import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getFireworkConnectUrl
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeBackgroundTextView
import io.branch.referral.util.CurrencyType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.jetbrains.anko.internals.AnkoInternals

class FireWorkSetupActivity : BasicActivity() {

    /**
     * Both URLs start empty and are filled only by a successful getConnectUrl result; the setup
     * button reads them at click time, so a click before the fetch finishes passes empty strings.
     */
    private var connectUrl = ""

    private var redirectUrl = ""

    override fun setLayout(): Int? {
        return R.layout.activity_fire_work_setup
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        needBackButton = true
        getConnectUrl()
    }

    private fun initEvent() {
        val setupNowButton = findViewById<ThemeBackgroundTextView>(R.id.setupNowButton)
        addTo(setupNowButton.setOnShakeProofClickListener {
            // Starts ConnectFireworkActivity with the two stored URLs as intent extras, plus
            // IsConnectFireworkKey set to true.
            AnkoInternals.internalStartActivity(
                this@FireWorkSetupActivity,
                ConnectFireworkActivity::class.java,
                arrayOf("ConnectFireworkURL" to connectUrl, "ConnectFireworkRedirectUrl" to redirectUrl, "IsConnectFireworkKey" to true)
            )
        })
        val button = findViewById<AppCompatButton>(R.id.learnMoreView)
        addTo(button.setOnShakeProofClickListener {
            // The first page is chosen when the account language is INA or the currency is IDR; a
            // null account matches neither, so it gets the second page.
            if (App.me.account?.language == AppLanguageType.INA ||
                App.me.account?.currency == CurrencyType.IDR.name) {
                OpenUrlUtils.shared.openBrowser("https://link.shop.example/tips1")
            } else {
                OpenUrlUtils.shared.openBrowser("https://link.shop.example/firework")
            }
        })
    }

    private fun getConnectUrl() {
        lifecycleScope.launch {
            flow {
                val acessToken = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
                // The call returns a triple: first and second are the two URLs, and third is an
                // optional error.
                RxServiceFactory.shared.getFireworkConnectUrl(acessToken).let { triple ->
                    triple.third?.let {
                        // Throwing a non-null error skips emit and sends control to catch below.
                        throw it
                    }
                    emit(triple.let {
                        Pair(triple.first, triple.second)
                    })
                }
            }.flowOn(Dispatchers.IO)
                .onStart {
                    showLoading()
                }
                .catch {
                    // Loading is hidden on failure too; an error with a null message shows no
                    // dialog, and both URLs stay empty.
                    hideLoading()
                    it.message?.let { message ->
                        showMessageDialog(message)
                    }
                }
                .collect {
                    hideLoading()
                    connectUrl = it.first
                    redirectUrl = it.second
                }
        }
    }

}

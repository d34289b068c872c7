/*
 * Settings screen where the user picks an app language from a checked list and confirms it with
 * the toolbar action. Opening the screen checks the current language. Each row click logs a
 * tracking event and moves both the check and selectedLanguageType, without saving anything.
 * Confirming sends the choice to the server as a store info edit. On success the local account is
 * cleared, the language is switched and the task restarts at the landing screen. A failure only
 * shows the error.
 */
package com.garmerel.boutir.activity.setting

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.launch.LandingNewActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onEditStoreInfo
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.Toolbox
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import kotlinx.android.synthetic.main.activity_change_lang.*

import java.util.HashMap

class ChangeLanguageActivity: BasicActivity() {

    /**
     * This is a default only: init replaces it with the current app language before any click can
     * read it.
     */
    private var selectedLanguageType = AppLanguageType.En

    override fun setLayout(): Int? {
        return R.layout.activity_change_lang
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        init()
        initEvent()
    }

    private fun init() {
        needBackButton = true

        setLanguage(LanguageUtil.appLanguageType)

        // Enterprise users get the theme light colour as the page background; other users keep the
        // layout default.
        if (App.me.isEnterpriseUser()) {
            initForEnterpriseUser()
        }
    }

    private fun initForEnterpriseUser() {
        findViewById<LinearLayout>(R.id.background).setBackgroundColor(
            ColorUtils.shared.queryThemeLightColor(
                this
            )
        )
    }

    private fun setLanguage(languageType: AppLanguageType) {

        // Every checkmark is cleared first, so exactly one row is checked once the when below
        // picks the match.
        engView.hideRightIcon()
        tcView.hideRightIcon()
        cnView.hideRightIcon()
        koView.hideRightIcon()
        msView.hideRightIcon()
        thaiView.hideRightIcon()
        indonesiaView.hideRightIcon()

        // loadAndSwitchLanguage sends this field, which keeps the visible check and the saved
        // value in step.
        selectedLanguageType = languageType

        when (languageType) {
            AppLanguageType.En -> engView.showRightIcon()
            AppLanguageType.ZhHant -> tcView.showRightIcon()
            AppLanguageType.ZhHans -> cnView.showRightIcon()
            AppLanguageType.Ko -> koView.showRightIcon()
            AppLanguageType.Ms -> msView.showRightIcon()
            AppLanguageType.Thai -> thaiView.showRightIcon()
            AppLanguageType.INA -> indonesiaView.showRightIcon()
        }
    }

    private fun initEvent() {
        // The toolbar action is the only path that saves; the row clicks below only change the
        // selection.
        addTo(rightItem.setOnShakeProofClickListener {
            loadAndSwitchLanguage()
        })

        addTo(engView.setOnShakeProofClickListener {
            // The event is logged on every tap, even when the tapped language is already selected.
            setTrackEvent("Set_change_lang", "Set_change_lang", hashMapOf("lang" to "en"))
            setLanguage(AppLanguageType.En)
        })

        addTo(tcView.setOnShakeProofClickListener {
            setTrackEvent("Set_change_lang", "Set_change_lang", hashMapOf("lang" to "zhant"))
            setLanguage(AppLanguageType.ZhHant)
        })

        addTo(cnView. setOnShakeProofClickListener {
            setTrackEvent("Set_change_lang", "Set_change_lang", hashMapOf("lang" to "zhans"))
            setLanguage(AppLanguageType.ZhHans)
        })

        addTo(koView.setOnShakeProofClickListener {
            setTrackEvent("Set_change_lang", "Set_change_lang", hashMapOf("lang" to "ko"))
            setLanguage(AppLanguageType.Ko)
        })

        addTo(msView.setOnShakeProofClickListener {
            setTrackEvent("Set_change_lang", "Set_change_lang", hashMapOf("lang" to "ms"))
            setLanguage(AppLanguageType.Ms)
        })

        addTo(thaiView.setOnShakeProofClickListener {
            setTrackEvent("Set_change_lang", "Set_change_lang", hashMapOf("lang" to "Thai"))
            setLanguage(AppLanguageType.Thai)
        })

        addTo(indonesiaView.setOnShakeProofClickListener {
            setTrackEvent("Set_change_lang", "Set_change_lang", hashMapOf("lang" to "Indonesia"))
            setLanguage(AppLanguageType.INA)
        })
    }

    private fun loadAndSwitchLanguage() {
        // Only the language field is edited: there is no photo.
        val infoMap = HashMap<String, Any>().apply {
            // The server receives the enum's identifier string, not its Kotlin name.
            put("language", selectedLanguageType.identifier)
        }
        // Loading is hidden first thing in the callback, on both the success and failure paths.
        showLoading()
        // the language chosen at request time is the one applied
        val finalType = selectedLanguageType
        DataRepository.shared.onEditStoreInfo(
            params = infoMap,
            imageUri = null
        ) { account, throwable ->
            hideLoading()
            if (throwable != null) {
                // On failure the account and language are left untouched, and the user stays on
                // this screen to try again.
                showMessageDialog(throwable.message)
                return@onEditStoreInfo
            } else {
                // force user logout
                App.me.account = null

                // Uses the application context, which outlives this activity that finishes just
                // below.
                val context = Toolbox.appContext.applicationContext
                val appLang = finalType
                LanguageUtil.switchLanguage(context, appLang)

                val intent = Intent(this, LandingNewActivity::class.java)
                // Clearing the task drops every existing activity, so the landing screen starts
                // fresh with the new language and no account.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }
    }
}

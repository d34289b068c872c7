/*
 * Intro screen with two buttons. "Later" simply finishes the activity. "Set up now" shows
 * GoogleMCReminderDialog for the account's currency, and the dialog's callback starts the
 * setup-checking screen.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.widgets.GoogleMCReminderDialog
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.jetbrains.anko.internals.AnkoInternals

class IntroGoogleAdActivity: BasicActivity() {
    override fun setLayout(): Int? {
        return R.layout.activity_intro_google_ad
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        findViewById<ThemeTextView>(R.id.laterView).run {
            addTo(this.setOnShakeProofClickListener {
                finish()
            })
        }

        findViewById<ThemeTextView>(R.id.setUpNowView).run {
            addTo(this.setOnShakeProofClickListener {
                // Falls back to HKD's currency name when there is no account or its currency is
                // null.
                GoogleMCReminderDialog().createDialog(this@IntroGoogleAdActivity, App.me.account?.currency ?: CurrencyType.HKD.currencyName) {
                    AnkoInternals.internalStartActivity(this@IntroGoogleAdActivity, GoogleAdSetUpCheckingActivity::class.java, arrayOf())
                    // Finishing after the start keeps this intro out of the back stack.
                    finish()
                }.show()
            })
        }
    }
}

/*
 * Shows a tier introduction image, choosing the Chinese artwork when LanguageUtil reports Chinese
 * and the default artwork otherwise, and closes when the done button is tapped.
 */
package com.garmerel.boutir.activity.store.TierSetting

import android.os.Bundle

import com.bumptech.glide.Glide
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.utils.LanguageUtil

import kotlinx.android.synthetic.main.activity_setting_intro.*

class SettingIntroActivity : BasicActivity() {
    override fun setLayout(): Int =
        R.layout.activity_setting_intro

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
    }

    private fun initCommon() {
        if (LanguageUtil.isChinese()) {
            Glide.with(this)
                .load(R.drawable.bg_tier_intro_cn)
                .into(introImageView)
        } else {
            Glide.with(this)
                .load(R.drawable.bg_tier_intro)
                .into(introImageView)
        }
        // Finishing drops this screen from the back stack.
        introDoneButton.setOnClickListener { finish() }
    }
}

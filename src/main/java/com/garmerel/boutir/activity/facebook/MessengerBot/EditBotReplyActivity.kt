/*
 * Activity whose layout, activity_edit_bot_reply, is supplied through BasicActivity's setLayout
 * hook. It holds a reply model read from the launching intent and a view model from Koin, both
 * built lazily on first access.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.os.Bundle

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceReplyModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditBotReplyViewModel

import kotlin.LazyThreadSafetyMode

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

@Deprecated("Changed to new design and will no long invoke this activity")
class EditBotReplyActivity : BasicActivity() {

    private val mediaSourceReplyModel: MediaSourceReplyModel? by lazy {
        // The extra is read once, on first access; if it is missing, the nullable cast yields
        // null.
        intent.getSerializableExtra("mediaSourceReplyModel") as MediaSourceReplyModel?
    }

    /**
     * NONE skips locking, so this must be first read on one thread only; baseContext is handed to
     * the view model as its Koin parameter.
     */
    private val editBotReplyViewModel: EditBotReplyViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel(EditBotReplyViewModel::class) { parametersOf(baseContext) }
    }

    override fun setLayout(): Int? = R.layout.activity_edit_bot_reply

    override fun onBindView(savedInstanceState: Bundle?) {
    }
}

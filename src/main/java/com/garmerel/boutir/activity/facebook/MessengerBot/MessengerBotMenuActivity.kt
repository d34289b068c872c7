/*
 * Menu screen for a Messenger bot: it labels the view-posts button with the active post count that
 * the view model publishes, and sends each tap to the matching create, performance or setup
 * screen.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotMenuViewModel
import com.garmerel.boutir.activity.store.models.MessengerBotResponse
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.jetbrains.anko.startActivity

class MessengerBotMenuActivity : BasicActivity() {
    /**
     * Read and cast only on first use, which is the setup tap; if the extra is missing or of
     * another type, the cast throws at that point rather than at launch.
     */
    private val messengerBotResponse: MessengerBotResponse by lazy { intent.getSerializableExtra("messengerBotResponse") as MessengerBotResponse }

    private val messengerBotMenuViewModel: MessengerBotMenuViewModel by viewModel()

    override fun setLayout(): Int = R.layout.activity_messenger_bot_menu

    override fun onBindView(savedInstanceState: Bundle?) {
        // Tied to this activity's lifecycle, so label updates arrive only while the screen is
        // active.
        messengerBotMenuViewModel.updateActiveBotCountLiveData.observe(this, Observer {
            // With activePosts of 3, the "count" key in the template is filled with "3"; zero or a
            // negative count falls back to the plain view text.
            if (it.activePosts > 0) findViewById<TextView>(R.id.postViewButton).text = getString(R.string.TXT_Promotion_Promo_Code_View_Count).inject(hashMapOf("count" to it.activePosts.toString()))
            else findViewById<TextView>(R.id.postViewButton).text = getString(R.string.TXT_APP_View)
        })

        findViewById<Button>(R.id.postCreateButton).setOnShakeProofClickListener {
            // The enum constant's name is passed as a string, so the receiving screen gets text
            // rather than the enum itself.
            startActivity<FBPostLiveListActivity>("createTypeKey" to MessengerMediaDataType.post.name)
        }.addTo()

        findViewById<FrameLayout>(R.id.postViewButtonContainer).setOnShakeProofClickListener {
            startActivity<MessengerBotPerformanceActivity>("sourceDataTypeKey" to MessengerMediaDataType.post.name)
        }.addTo()

        findViewById<LinearLayout>(R.id.button_layout).setOnShakeProofClickListener {
            // Passes on the same bot response this screen was opened with.
            startActivity<SetupMessengerBotActivity>("messengerBotResponse" to messengerBotResponse)
        }.addTo()

        // The toolbar's left icon acts as the system back action.
        findViewById<NToolbar>(R.id.toolbar)
            .leftIconView
            .setOnShakeProofClickListener { onBackPressed() }.addTo()
    }
}

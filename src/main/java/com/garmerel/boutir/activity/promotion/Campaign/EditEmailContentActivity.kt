package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import android.view.View
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Models.CampaignFormModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.createEmailTemplate
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_edit_email_content.*
import org.greenrobot.eventbus.EventBus

/**
 * Screen for editing a campaign email body. Its result goes back only through a sticky EventBus
 * event, not an activity result.
 */
class EditEmailContentActivity : BasicActivity() {

    companion object{
        const val EDITEMAILCONTENTKEY = "EDITEMAILCONTENTKEY"
        const val EMAILPARAMSLEY = "EMAILPARAMSLEY"
        const val ENTEREDITEMAILCONTACTKEY = "ENTEREDITEMAILCONTACTKEY"
    }

    /**
     * Read from the intent in initCommon. It stays false when the extra is absent, which leaves
     * the sample section visible.
     */
    private var isEnterWithDetail: Boolean = false

    /**
     * Replaced by the intent's CampaignFormModel when one is passed. Otherwise this empty model is
     * what createEmailTemplate receives.
     */
    var createCampaignModel = CampaignFormModel()

    override fun setLayout(): Int? = R.layout.activity_edit_email_content

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon(){
        // Prefills the editor with existing content and is skipped when the extra is missing.
        intent?.getStringExtra(EDITEMAILCONTENTKEY)?.apply {
            editTextView.setText(this)
        }

        isEnterWithDetail = intent.getBooleanExtra(ENTEREDITEMAILCONTACTKEY, false)

        (intent.getSerializableExtra(EMAILPARAMSLEY) as? CampaignFormModel)?.let {
            createCampaignModel = it
        }

        // The sample template is only offered when not entering from the detail page
        if (isEnterWithDetail) {
            sampleContainerView.visibility = View.GONE
        } else {
            sampleContainerView.visibility = View.VISIBLE
        }

        App.me.showKeyboardFor(editTextView)
    }

    private fun initEvent(){
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            // A sticky post lets a subscriber that registers after this screen finishes still
            // receive the text. The text is trimmed, so whitespace-only input posts an empty
            // string.
            EventBus.getDefault().postSticky(EventConstantForStore.CampaignEditEmailContent(editTextView.text.toString().trim()))
            finish()
        }.addTo()

        sampleBoxView.setOnShakeProofClickListener {
            setTrackEvent( "order_discount_promote_email_toggle", "Campaign")
            getContentSample()
        }.addTo()
    }

    private fun getContentSample() {
        showLoading()
        // A successful load overwrites whatever the user has already typed.
        DataRepository.shared.createEmailTemplate(createCampaignModel) { content, error ->
            hideLoading()
            // An error wins over content. If both are null, a generic load-error message is shown.
            when {
                error != null -> showMessageDialog(error.message)
                content != null -> editTextView.setText(content)
                else -> showMessageDialog(R.string.TXT_APP_Load_Data_Error)
            }
        }
    }

}

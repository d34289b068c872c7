/*
 * Lets the user write or edit a campaign email's subject and content. Setup reads a form model and
 * an optional parameter map from the intent, with the map's values taking precedence, and shows
 * them. Subject edits reach the model through a debounced text stream, while content edits come
 * back from EditEmailContentActivity as a sticky EventBus event. Saving validates both fields,
 * then either posts the model as a sticky event and closes (create mode) or sends the parameter
 * map to the server (edit mode). EventBus registration follows onStart/onStop, so events are
 * delivered only while the screen is visible.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import android.view.View
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Models.CampaignFormModel
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.modifyCampaign
import com.garmerel.boutir.manager.onSentEmailSample
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_campaign_create_email.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class CampaignCreateEmailActivity: BasicActivity() {

    companion object {
        const val CREATECAMPAIGNFORMMODELKEY = "CREATECAMPAIGNFORMMODELKEY"
        const val EMAILPARAMSKEY = "EMAILPARAMSKEY"
        const val ENTEREDITEMAILCONTACTKEY = "ENTEREDITEMAILCONTACTKEY"
        const val EDITCONTACTCAMPAIGNIDKEY = "EDITCONTACTCAMPAIGNIDKEY"
    }

    //Parameter
    private var createCampaignModel: CampaignFormModel = CampaignFormModel()
    /**
     * Campaign fields keyed by server names; when present, its email_subject and email_content
     * override the model, and in edit mode it is the body sent to modifyCampaign.
     */
    private var emailParams: HashMap<String, Any>? = null
    /**
     * Edit mode hides the sample box, changes the title and saves through the server instead of
     * returning the model.
     */
    private var isEnterWithDetail: Boolean = false
    /**
     * Stays null unless the intent carries the extra.
     */
    private var campaignId: String? = null

    override fun setLayout(): Int? {
        return R.layout.activity_campaign_create_email
    }

    override fun onBindView(state: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sticky, so content posted while this screen was stopped behind the editor is delivered when
     * onStart registers again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun campaignEditContentUpdate(event: EventConstantForStore.CampaignEditEmailContent) {
        // Removing the event stops it from being delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(event)
        createCampaignModel.emailContent = event.content
        createEmailContentView.setContentText(event.content)
    }

    private fun initCommon() {
        //Data
        createCampaignModel = intent.getSerializableExtra(CREATECAMPAIGNFORMMODELKEY) as? CampaignFormModel ?: CampaignFormModel()
        // Forced on whatever the incoming model says.
        createCampaignModel.isAutoEmail = true
        emailParams = intent.getSerializableExtra(EMAILPARAMSKEY) as? HashMap<String, Any>
        isEnterWithDetail = intent.getBooleanExtra(ENTEREDITEMAILCONTACTKEY, false)
        intent.getStringExtra(EDITCONTACTCAMPAIGNIDKEY)?.let { campaignId = it }
        //UI
        if (isEnterWithDetail){
            sampleBoxView.visibility = View.GONE
            toolbar.setTitle(R.string.TXT_Promotion_Campaign_Via_Edit_Email)
        }else {
            sampleBoxView.visibility = View.VISIBLE
            toolbar.setTitle(R.string.TXT_Promotion_Campaign_Via_Create_Email)
        }
        // emailParams has higher priority then createCampaignModel

        emailParams?.let{
            (it["email_subject"] as? String)?.let{ createCampaignModel.emailSubject = it }
            (it["email_content"] as? String)?.let{ createCampaignModel.emailContent = it }
        }

        // Null fields are shown as empty text.
        emailSubjectView.setContent(createCampaignModel.emailSubject ?: "")
        createEmailContentView.setContentText(createCampaignModel.emailContent ?: "")
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            try{
                verificationData()
                if(isEnterWithDetail){
                    callEditEmailContact()
                }else {
                    // Posted sticky so the receiving screen gets the model even if it registers
                    // after this screen finishes.
                    EventBus.getDefault().postSticky(EventConstantForStore.CampaignUpdateEmailInfo(createCampaignModel))
                    setTrackEvent("order_discount_promote_email_save", "Campaign")
                    finish()
                }
            }catch (e: BTThrowable){
                showMessageDialog(e.message)
            }
        }.addTo()

        sendSampleBoxView.setOnShakeProofClickListener {
            setTrackEvent("order_discount_send_sample", "Campaign")
            onSendSampleEmail()
        }.addTo()

        // Without emailParams the whole form model travels to the editor as an extra as well; with
        // it, only the current text and mode are sent.
        createEmailContentView.setOnShakeProofClickListener {
            hideKB()
            emailParams?.let{
                this@CampaignCreateEmailActivity.startActivity<EditEmailContentActivity>(
                    "EDITEMAILCONTENTKEY" to (createEmailContentView.getContentText() ?: ""),
                    "ENTEREDITEMAILCONTACTKEY" to isEnterWithDetail
                )
            } ?: run {
                this@CampaignCreateEmailActivity.startActivity<EditEmailContentActivity>(
                    "EDITEMAILCONTENTKEY" to (createEmailContentView.getContentText() ?: ""),
                    "ENTEREDITEMAILCONTACTKEY" to isEnterWithDetail,
                    "EMAILPARAMSLEY" to createCampaignModel
                )
            }
        }.addTo()

        // skip(1) drops the value RxBinding emits on subscribe, so the loaded subject is not
        // written back. Debounce means typing "Sale" quickly yields one update 500 ms after the
        // last keystroke.
        emailSubjectView.contentView.textChanges()
            .skip(1)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .subscribe {
                // Trimming means a subject of only spaces becomes empty and fails validation.
                createCampaignModel.emailSubject = it.trim()
            }
            .addTo()
    }

    /**
     * Throws BTThrowable with code 699 naming the first empty field, subject before content.
     * Callers catch it and show the message. In edit mode it also copies the checked values into
     * emailParams, which callEditEmailContact sends.
     */
    private fun verificationData() {
        hideKB()
        val title: String = createCampaignModel.emailSubject ?: ""
        val content: String = createCampaignModel.emailContent ?: ""
        if(title.isEmpty()) {
            throw BTThrowable(message = "${getString(R.string.TXT_APP_Msg_input_field)} : ${getString(R.string.TXT_Promotion_Campaign_Via_Create_Email_Subject)}", errorCode = 699)
        }

        if(content.isEmpty()) {
            throw BTThrowable(message = "${getString(R.string.TXT_APP_Msg_input_field)} : ${getString(R.string.TXT_Promotion_Campaign_Via_Create_Email_Content_Title)}", errorCode = 699)
        }

        if(isEnterWithDetail){
            emailParams?.put("email_subject", title)
            emailParams?.put("email_content", content)
        }
    }

    /**
     * Validation runs first, so no request is made while either field is empty. In the callback an
     * error wins: its dialog is shown and any message is ignored.
     */
    private fun onSendSampleEmail() {
        try {
            verificationData()
            showLoading()
            DataRepository.shared.onSentEmailSample(createCampaignModel) { message, err ->
                hideLoading()
                err?.let {
                    showMessageDialog(it.message)
                    return@onSentEmailSample
                }
                message?.let {
                    showToast(it)
                }
            }
        }catch (e: BTThrowable){
            showMessageDialog(e.message)
        }
    }

    /**
     * Before sending, the map drops has_email_promotion and gains update_email_promotion = true.
     */
    private fun callEditEmailContact() {
        emailParams?.let {
            it.remove("has_email_promotion")
            it.put("update_email_promotion", true)
            showLoading()
            campaignId?.let { id ->
                DataRepository.shared.modifyCampaign(id, it) { resp ->
                    hideLoading()
                    // On failure the screen stays open so the user can retry.
                    resp.throwable?.let {throwable ->
                        showMessageDialog(throwable.message)
                        return@modifyCampaign
                    }

                    // Sticky so the detail screen refreshes when it registers again after this one
                    // closes.
                    EventBus.getDefault().postSticky(EventConstantForStore.CampaignDetailRefresh(true))
                    finish()
                }
            }
        }
    }

}

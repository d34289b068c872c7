/*
 * Lets the user write or edit a text reply to an order review and submit it. Intent extras supply
 * the toolbar title, the starting text and the review or reply id. The toolbar's right button runs
 * the save, which sends the trimmed text through DataRepository. On success it posts a sticky
 * EventBus event carrying the returned reply and closes the screen.
 */
package com.garmerel.boutir.activity.order

import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForOrder
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onEditComment
import com.garmerel.boutir.model.ReplyModel
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_edit_description.*
import org.greenrobot.eventbus.EventBus

class EditDescriptionActivity : BasicActivity() {

    companion object{
        const val DESCRIPTIONKEY = "DESCRIPTIONKEY"
        const val DESCRIPTIONTITLEKEY = "DESCRIPTIONTITLEKEY"
        const val REVIEWIDKEY = "REVIEWIDKEY"
        const val REPLYIDKEY = "REPLYIDKEY"
    }

    /**
     * Toolbar title: initCommon first sets it to the review string and replaces it only when the
     * title extra is present.
     */
    private lateinit var title:String
    private var editText:String = ""
    /**
     * reviewId and replyId stay empty when their extras are absent, and onSave treats an empty
     * replyId as a new reply.
     */
    private var reviewId = ""
    private var replyId = ""

    override fun setLayout(): Int? = R.layout.activity_edit_description

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        title = getString(R.string.TXT_MAIN_Review)

        intent.getStringExtra(DESCRIPTIONTITLEKEY)?.let{
            title = it
        }

        intent.getStringExtra(DESCRIPTIONKEY)?.let{
            editText = it
        }

        intent.getStringExtra(REVIEWIDKEY)?.let{
            reviewId = it
        }

        intent.getStringExtra(REPLYIDKEY)?.let{
            replyId = it
        }

        toolbar.title = title

        editTextView.setText(editText)

        App.me.showKeyboardFor(editTextView)
    }

    private fun initEvent(){
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            onSave()
        }.addTo()
    }
    private fun notificationUpdate(replyModel : ReplyModel){
        // Posted sticky so a screen that registers after this one finishes still receives the
        // returned reply.
        EventBus.getDefault().postSticky(EventConstantForOrder.OrderReviewAddReplyUpdate(replyModel))
    }


    private fun onSave() {
        // The text is trimmed, so input of only spaces counts as empty and shows the prompt dialog
        // instead of sending a request.
        val content: String = editTextView.text.toString().trim()
        if (content.isNotEmpty()) {
            showLoading()

            val map : HashMap<String, Any> = hashMapOf()
            // A new reply is tied to its review; an existing reply is edited by its own id
            if(replyId.isEmpty()) map["review_id"] = reviewId
            map["comment"] = content

            DataRepository.shared.onEditComment(
                replyId = replyId,
                params = map,
                completion = fun(response: DataRepository.SingleResponse<ReplyModel>) {
                    hideLoading()
                    response.throwable?.let{
                        showMessageDialog(it.message)
                        return
                    }
                    response.result?.let {
                        notificationUpdate(it)
                    }
                    // Reached whenever no throwable is set, so the screen closes even when result
                    // is null, in which case no update event is posted.
                    finish()
                }
            )
        } else {
            showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_MAIN_Review))
        }
    }
}

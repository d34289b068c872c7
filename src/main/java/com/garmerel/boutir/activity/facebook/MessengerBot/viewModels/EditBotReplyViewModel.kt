/*
 * Keeps one editable MediaSourceReplyModel in a LiveData, lets the screen change its comment and
 * message reply, then validates and saves it, or deletes it, through
 * FacebookMessengerCreateRepository. Each outcome goes out on editBotSubject as a Resource:
 * Success wraps a ChangeMediaSouceReplyAction (add after a save, remove after a delete), and
 * Failure wraps a Throwable carrying a localized message. The update methods change the same model
 * instance in place and post it again, so observers always receive that one object.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookMessengerCreateRepository
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceAutoMessageModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceReplyModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.ChangeMediaSouceReplyAction
import com.garmerel.boutir.activity.product.category.models.Resource

@Deprecated("Changed to new design and will no long invoke this view model")
class EditBotReplyViewModel(

    val context: Context,
    val facebookMessegerCreateRepository: FacebookMessengerCreateRepository

) : BaseViewModel() {

    val finishEditSubject = MutableLiveData<ChangeMediaSouceReplyAction<MediaSourceReplyModel>>()

    val editBotSubject = MutableLiveData<Resource<ChangeMediaSouceReplyAction<MediaSourceReplyModel>>>()

    /**
     * Starts with an empty model, so the value!! reads below find a form before any input arrives.
     */
    val updateFormModelSubect = MutableLiveData<MediaSourceReplyModel>(MediaSourceReplyModel())

    fun updateKeyword(keyword: String) {
        updateFormModelSubect.value!!.let {
            updateFormModelSubect.postValue(it)
        }
    }

    fun updateComment(comment: String) {
        updateFormModelSubect.value!!.let {
            // Mutates the current instance and then posts it; postValue delivers on the main
            // thread later, so observers get the already-changed object.
            it.commentReply = comment
            updateFormModelSubect.postValue(it)
        }
    }

    fun updateMessageRepluy(updateMessageReply: MediaSourceAutoMessageModel) {
        updateFormModelSubect.value!!.let {
            it.messageReply = updateMessageReply
            updateFormModelSubect.postValue(it)
        }
    }

    fun getAllKeywords(): List<String> {
        return listOf()
    }

    fun confrimDeleteKeyword() {
        // The repository result decides the branch: a returned model is posted as a remove action,
        // and null becomes a Failure with the delete-failed message.
        facebookMessegerCreateRepository.removeMediaSouceReplyModel(updateFormModelSubect.value!!)?.let {
            editBotSubject.postValue(Resource.Success(ChangeMediaSouceReplyAction.remove(it)))
        } ?: let {
            editBotSubject.postValue(
                Resource.Failure(Throwable(context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Delete_Keyword_Fail_Title)))
            )
        }
    }

    fun confirmBotReply() {
        // Checks run in order (keyword, then comment, then message reply), and only the first
        // failing check is posted; an empty keyword and an empty comment together report just the
        // keyword error. If the form is null, nothing is posted.
        updateFormModelSubect.value?.let { formModel ->
            if (formModel.getKeyword().isEmpty()) {
                editBotSubject.postValue(
                    Resource.Failure(Throwable(context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Reply_Keyword_Error_Hint)))
                )
            } else if (formModel.commentReply.isEmpty()) {
                editBotSubject.postValue(
                    Resource.Failure(Throwable(context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Reply_Auto_Comment_Check_Hint)))
                )
            } else if (formModel.messageReply == null) {
                editBotSubject.postValue(
                    Resource.Failure(Throwable(context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Check_Block_Hint)))
                )
            } else {
                // Saves first, then reports the same form model as an add action.
                facebookMessegerCreateRepository.updateMediaSourceReplyModel(formModel)
                editBotSubject.postValue(Resource.Success(ChangeMediaSouceReplyAction.add(formModel)))
            }
        }
    }
}

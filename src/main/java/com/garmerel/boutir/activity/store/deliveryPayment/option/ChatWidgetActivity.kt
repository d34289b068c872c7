/*
 * Lets the user edit the contact channels of a chat widget (phone, WhatsApp, Messenger, Telegram,
 * Signal, Line and WeChat) and upload QR code images for Line and WeChat. onBindView first builds
 * the views and listeners, then fetches the saved settings on an IO thread and binds them on the
 * main thread. The shared state is keyReply, the two pending image Uris and pickImageType. Click
 * handlers set pickImageType before they open the ImagePicker or the bottom sheet, and the picker
 * callback and the sheet's delete action read it to choose a slot. The on/off switch enables or
 * clears every field, and a free plan cannot turn it on. Saving builds a field map and sends it
 * with any picked images, then caches the map as JSON, posts a sticky event and closes the screen.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.collection.ArrayMap

import com.google.gson.Gson
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.widget.ChatWidgetActionBottomSheet
import com.garmerel.boutir.activity.store.models.MessengerWidgetModel
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.isFreePlan
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getKeyReply
import com.garmerel.boutir.manager.setStoreKeyReply
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.isEditTextEnable
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.custom.ImagePicker
import com.garmerel.boutir.widget.custom.InfoIconEditTextView
import com.garmerel.boutir.widget.custom.InfoSwitchView
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.squareup.picasso.Picasso

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class ChatWidgetActivity : BasicActivity() {

    /**
     * Tells the picker callback and the bottom sheet's delete action which QR code slot the
     * current image action targets.
     */
    enum class PickImageType {
        WECHAT,
        LINE
    }

    /**
     * Created in init; onActivityResult forwards results to it so that it can call callback.
     */
    private lateinit var imagePicker: ImagePicker
    /**
     * Holds a Line QR image picked on this screen that is not yet uploaded; while it is non-null,
     * save leaves out line_id and passes the Uri to the repository instead.
     */
    var lineUri: Uri? = null
    /**
     * Holds a picked WeChat QR image that is not yet uploaded; while it is non-null, save leaves
     * out wechat_id and uploads this image instead.
     */
    var wechatUri: Uri? = null
    /**
     * Set to an empty model in init so that isEnabled and the click handlers work before loading
     * ends; replaced by the server result in onLoadData.
     */
    private lateinit var keyReply: MessengerWidgetModel
    /**
     * Filled by processCountryCode with the text before the first comma of each array entry as key
     * and the text after it as value.
     */
    private val mPhoneCountryCodeMap = ArrayMap<String, String>()
    /**
     * Written by the Line and WeChat image click handlers just before the picker or sheet opens,
     * so it must stay set until the pick or delete finishes.
     */
    var pickImageType: PickImageType = PickImageType.WECHAT
    private lateinit var chatWidgetActionBottomSheet: ChatWidgetActionBottomSheet

    /**
     * Layout resource that BasicActivity inflates for this screen.
     */
    override fun setLayout(): Any = R.layout.activity_chat_widget

    /**
     * init must run before initEvent, because initEvent uses the lateinit bottom sheet and image
     * picker that init creates; loading comes last so that bindData finds views that are already
     * wired.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        init()
        initEvent()
        processCountryCode()
        onLoadData()
    }

    private fun init() {
        needBackButton = true

        // Enterprise accounts get theme colours on the background and on the two header texts.
        if (App.me.isEnterpriseUser()) {
            initForEnterpriseUser()
        }

        keyReply = MessengerWidgetModel()

        // The replace label is set to the Line text here, but the click handlers update it before
        // each show.
        chatWidgetActionBottomSheet = ChatWidgetActionBottomSheet(this, getString(R.string.TXT_STORE_Chat_Widget_Replace_Line_QR_Code))

        imagePicker = ImagePicker.create(this)

        // The phone and WhatsApp fields get a phone keypad, and the ID fields get plain text
        // input.
        findViewById<InfoIconEditTextView>(R.id.phoneNo).apply {
            contentView.inputType =
                InputType.TYPE_CLASS_PHONE
        }
        findViewById<InfoIconEditTextView>(R.id.whatsapp).apply {
            contentView.inputType =
                InputType.TYPE_CLASS_PHONE
        }
        findViewById<InfoIconEditTextView>(R.id.weChat).apply {
            contentView.inputType =
                InputType.TYPE_CLASS_TEXT
        }
        findViewById<InfoIconEditTextView>(R.id.facebookMessenger).apply {
            contentView.inputType =
                InputType.TYPE_CLASS_TEXT
        }
        findViewById<InfoIconEditTextView>(R.id.telegram).apply {
            contentView.inputType =
                InputType.TYPE_CLASS_TEXT
        }
        findViewById<InfoIconEditTextView>(R.id.signal).apply {
            contentView.inputType =
                InputType.TYPE_CLASS_TEXT
        }
        // The Line ID text view is not focusable and is switched off through
        // isEditTextEnable(false).
        findViewById<InfoIconEditTextView>(R.id.line).apply {
            contentView.apply {
                isFocusable = false
                isEditTextEnable(false)
            }
        }
    }

    private fun initForEnterpriseUser() {
        findViewById<LinearLayout>(R.id.background).apply {
            setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this@ChatWidgetActivity))
        }

        findViewById<TextView>(R.id.chatWidgetHint).apply {
            setTextColor(
                ColorUtils.shared.queryThemeHeaderTextColor(this@ChatWidgetActivity)
            )
        }

        findViewById<TextView>(R.id.chatWidgetOptionTitle).apply {
            setTextColor(
                ColorUtils.shared.queryThemeHeaderTextColor(this@ChatWidgetActivity)
            )
        }
    }

    private fun processCountryCode() {
        // Each entry must contain a comma, because split(",") is indexed at 1; an entry without
        // one throws IndexOutOfBoundsException.
        val phoneCountryArray = resources.getStringArray(R.array.country_code_array)
        phoneCountryArray.forEach { country ->
            val separate = country.split(",")
            mPhoneCountryCodeMap[separate[0]] = separate[1]
        }
    }

    private fun getCountryCode(): String {
        // Falls back to "852" when there is no account or it has no country code; this value is
        // the default prefix for the phone fields and the value that save treats as empty.
        return App.me.account?.country_code ?: "852"
    }

    /**
     * Clears both the pending Uri and the saved URL, so the click handler and isEnabled treat the
     * slot as having no image; the placeholder is the same drawable that the WeChat slot uses.
     */
    private fun removeLinePhoto() {
        lineUri = null
        keyReply.lineUrl = ""
        findViewById<ImageView>(R.id.lineImage).setImageResource(R.drawable.btn_wechat_qr)
    }

    /**
     * Same as removeLinePhoto for the WeChat slot: the Uri, the saved URL and the preview are all
     * reset.
     */
    private fun removeWeChatPhoto() {
        wechatUri = null
        keyReply.wechatUrl = ""
        findViewById<ImageView>(R.id.weChatImage).setImageResource(R.drawable.btn_wechat_qr)
    }

    /**
     * Receives the image picked for whichever slot pickImageType names at the time the picker
     * returns.
     */
    var callback: ImagePicker.PickSingleImageCallback = object : ImagePicker.PickSingleImageCallback {
        override fun onCancel() {
            // Do nothing
        }

        // The slot's text ID is cleared before the Uri is stored; the resulting empty text change
        // does not call a remove method, because only non-empty text does, so the new Uri survives
        // and save sends the image instead of an ID.
        override fun onImageReady(uri: Uri) {
            when (pickImageType) {
                PickImageType.WECHAT -> {
                    findViewById<InfoIconEditTextView>(R.id.weChat).apply {
                        contentView.apply {
                            setText("")
                            clearFocus()
                        }
                    }
                    wechatUri = uri
                    // The preview is scaled to a 49dp square, the same size that bindData uses for
                    // server images.
                    Picasso.get().load(wechatUri).resize(ScreenSizeUtil.shared.dpToPx(49), ScreenSizeUtil.shared.dpToPx(49)).into(findViewById<ImageView>(R.id.weChatImage))
                }
                PickImageType.LINE -> {
                    findViewById<InfoIconEditTextView>(R.id.line).apply {
                        contentView.apply {
                            setText("")
                            clearFocus()
                        }
                    }
                    lineUri = uri
                    Picasso.get().load(lineUri).resize(ScreenSizeUtil.shared.dpToPx(49), ScreenSizeUtil.shared.dpToPx(49)).into(findViewById<ImageView>(R.id.lineImage))
                }
            }
        }
    }

    /**
     * Turning the switch on is allowed only on a paid plan; on a free plan the switch is set back
     * to unchecked, which fires the checked-change listener again with false and so runs
     * hideContent, and then the upgrade dialog is shown.
     */
    private fun toggleChatWidgetOption(isChecked: Boolean) {
        if (isChecked) {
            if (isFreePlan()) {
                findViewById<InfoSwitchView>(R.id.enableChatWidget).getSwitchView().isChecked = false
                showUpgradePlanDialog()
            } else {
                displayContent()
            }
        } else {
            hideContent()
        }
    }

    /**
     * Puts every field back to its default and disables it; the phone fields get the bare country
     * code, which save later sends as an empty value.
     */
    private fun hideContent() {
        // Set Default value
        findViewById<InfoIconEditTextView>(R.id.phoneNo).apply {
            contentView.requestFocus()
            contentView.setText(getCountryCode())
        }
        findViewById<InfoIconEditTextView>(R.id.whatsapp).apply {
            contentView.requestFocus()
            contentView.setText(getCountryCode())
        }
        // Set Default value
        findViewById<InfoIconEditTextView>(R.id.facebookMessenger).apply {
            contentView.setText("")
        }
        findViewById<InfoIconEditTextView>(R.id.telegram).apply {
            contentView.setText("")
        }
        findViewById<InfoIconEditTextView>(R.id.signal).apply {
            contentView.setText("")
        }
        findViewById<InfoIconEditTextView>(R.id.line).apply {
            contentView.setText("")
        }
        findViewById<InfoIconEditTextView>(R.id.weChat).apply {
            contentView.setText("")
        }
        // Drops any picked images so that a later save uploads nothing; the saved URLs in keyReply
        // are left as they are.
        lineUri = null
        wechatUri = null
        findViewById<ImageView>(R.id.weChatImage).setImageResource(R.drawable.btn_wechat_qr)
        findViewById<ImageView>(R.id.lineImage).setImageResource(R.drawable.btn_wechat_qr)

        // Disable Chat Widget
        findViewById<InfoIconEditTextView>(R.id.phoneNo).apply {
            contentView.isEnabled = false // phone number
        }
        findViewById<InfoIconEditTextView>(R.id.whatsapp).apply {
            contentView.isEnabled = false // whatsapp
        }
        findViewById<InfoIconEditTextView>(R.id.facebookMessenger).apply {
            contentView.isEnabled = false // fb
        }
        findViewById<InfoIconEditTextView>(R.id.telegram).apply {
            contentView.isEnabled = false // Telegram
        }
        findViewById<InfoIconEditTextView>(R.id.signal).apply {
            contentView.isEnabled = false // Signal
        }
        findViewById<InfoIconEditTextView>(R.id.line).apply {
            contentView.isEnabled = false // Line
        }
        findViewById<LinearLayout>(R.id.lineLayout).apply {
            isEnabled = false
        }
        findViewById<InfoIconEditTextView>(R.id.line).apply {
            isEnabled = false
        }
        findViewById<InfoIconEditTextView>(R.id.weChat).apply {
            contentView.isEnabled = false // WeChat
        }
        findViewById<ImageView>(R.id.weChatImage).apply {
            isEnabled = false // wechat QR code
        }
        findViewById<InfoIconEditTextView>(R.id.weChat).apply {
            isEnabled = false
        }

        // Change Status to off
        findViewById<InfoSwitchView>(R.id.enableChatWidget).setChecked(false)
        // The disable view is visible while the widget is off and INVISIBLE while it is on, so it
        // keeps its layout space.
        findViewById<View>(R.id.disableView).visibility = View.VISIBLE
    }

    private fun displayContent() {
        // Enable Chat Widget
        findViewById<InfoIconEditTextView>(R.id.phoneNo).apply {
            contentView.isEnabled = true
        }
        findViewById<InfoIconEditTextView>(R.id.whatsapp).apply {
            contentView.isEnabled = true
        }
        findViewById<InfoIconEditTextView>(R.id.facebookMessenger).apply {
            contentView.isEnabled = true
        }
        findViewById<InfoIconEditTextView>(R.id.telegram).apply {
            contentView.isEnabled = true
        }
        findViewById<InfoIconEditTextView>(R.id.signal).apply {
            contentView.isEnabled = true
        }
        findViewById<InfoIconEditTextView>(R.id.line).apply {
            contentView.isEnabled = true
        }
        findViewById<LinearLayout>(R.id.lineLayout).apply {
            isEnabled = true
        }
        findViewById<InfoIconEditTextView>(R.id.line).apply {
            isEnabled = true
        }
        findViewById<InfoIconEditTextView>(R.id.weChat).apply {
            contentView.isEnabled = true
        }
        findViewById<ImageView>(R.id.weChatImage).apply {
            isEnabled = true
        }
        findViewById<InfoIconEditTextView>(R.id.weChat).apply {
            isEnabled = true
        }

        // Change Status to on

        findViewById<InfoSwitchView>(R.id.enableChatWidget).setChecked(true)
        findViewById<View>(R.id.disableView).visibility = View.INVISIBLE
    }

    /**
     * The fetch runs on an IO thread and is observed on the main thread; addTo receives the
     * subscription.
     */
    private fun onLoadData() {
        showLoading()
        addTo(RxServiceFactory.shared.getKeyReply()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { hideLoading() },
                onNext = {
                    it.result?.let {
                        keyReply = it
                        bindData()
                    }
                    hideLoading()
                }
            ))
    }

    /**
     * The switch state is derived from the loaded data. Phone and WhatsApp fall back to the
     * country code when empty, and the other fields are set only when they have a value. The last
     * step runs displayContent or hideContent, so a store with no data ends with every field
     * cleared and disabled.
     */
    private fun bindData() {
        findViewById<InfoSwitchView>(R.id.enableChatWidget).setChecked(isEnabled())

        if (keyReply.phone.isNotEmpty()) {
            findViewById<InfoIconEditTextView>(R.id.phoneNo).setContent(keyReply.phone)
        } else {
            findViewById<InfoIconEditTextView>(R.id.phoneNo).setContent(getCountryCode())
        }
        if (keyReply.whatsapp.isNotEmpty()) {
            findViewById<InfoIconEditTextView>(R.id.whatsapp).setContent(keyReply.whatsapp)
        } else {
            findViewById<InfoIconEditTextView>(R.id.whatsapp).setContent(getCountryCode())
        }
        if (keyReply.line.isNotEmpty()) {
            findViewById<InfoIconEditTextView>(R.id.line).setContent(keyReply.line)
        }
        if (keyReply.facebook.isNotEmpty()) {
            findViewById<InfoIconEditTextView>(R.id.facebookMessenger).setContent(keyReply.facebook)
        }
        if (keyReply.wechat.isNotEmpty()) {
            findViewById<InfoIconEditTextView>(R.id.weChat).setContent(keyReply.wechat)
        }
        if (keyReply.telegram.isNotEmpty()) {
            findViewById<InfoIconEditTextView>(R.id.telegram).setContent(keyReply.telegram)
        }
        if (keyReply.signal.isNotEmpty()) {
            findViewById<InfoIconEditTextView>(R.id.signal).setContent(keyReply.signal)
        }
        if (keyReply.wechatUrl.isNotEmpty()) {
            Picasso.get()
                .load(keyReply.wechatUrl)
                .resize(ScreenSizeUtil.shared.dpToPx(49), ScreenSizeUtil.shared.dpToPx(49))
                .into(findViewById<ImageView>(R.id.weChatImage))
        }
        if (keyReply.lineUrl.isNotEmpty()) {
            Picasso.get()
                .load(keyReply.lineUrl)
                .resize(ScreenSizeUtil.shared.dpToPx(49), ScreenSizeUtil.shared.dpToPx(49))
                .into(findViewById<ImageView>(R.id.lineImage))
        }
        if (isEnabled()) {
            displayContent()
        } else {
            hideContent()
        }
    }

    /**
     * True when any of the nine fields is non-empty; for example, a model with only lineUrl set
     * counts as enabled, so the switch shows on.
     */
    private fun isEnabled(): Boolean {
        return keyReply.phone.isNotEmpty() ||
            keyReply.whatsapp.isNotEmpty() ||
            keyReply.facebook.isNotEmpty() ||
            keyReply.telegram.isNotEmpty() ||
            keyReply.signal.isNotEmpty() ||
            keyReply.wechat.isNotEmpty() ||
            keyReply.wechatUrl.isNotEmpty() ||
            keyReply.line.isNotEmpty() ||
            keyReply.lineUrl.isNotEmpty()
    }

    private fun showUpgradePlanDialog() {
        // The lambda is the positive action: it opens the subscription web page and logs two
        // analytics events with different category, action and label values.
        showMessageDialog(
            R.string.TXT_SUBSCRIPTION_Upgrade,
            R.string.TXT_APP_Later,
            R.string.TXT_SUBSCRIPTION_CHAT_WIDGET
        ) {
            startActivity(Intent(this@ChatWidgetActivity, SubscriptionWebActivity::class.java))
            App.me.trackingEventGA("Subscription", "TapUpgradeChatWidget", "")
            App.me.trackingEventGA("TapUpgradeChatWidget", "Promotion_tap_upgrade", null)
        }
    }

    private fun initEvent() {
        // The save button uses a shake-proof click listener.
        addTo(findViewById<ThemeTextView>(R.id.rightItem).setOnShakeProofClickListener {
            save()
        })

        // Typing a WeChat ID replaces the QR code photo
        addTo(findViewById<InfoIconEditTextView>(R.id.weChat)
            .contentView
            .textChanges().skipInitialValue()
            .map { it.toString() }
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) {
                        // Stream errors are logged only in debug builds and otherwise ignored.
                        Log.i(ChatWidgetActivity::class.java.simpleName, "監聽 weChat input error $it")
                    }
                },
                onNext = {
                    if (it.isNotEmpty()){
                        removeWeChatPhoto()
                    }
                }
            ))

        // Typing a Line ID replaces the QR code photo
        addTo(findViewById<InfoIconEditTextView>(R.id.line)
            .contentView
            .textChanges().skipInitialValue()
            .map { it.toString() }
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) {
                        Log.i(ChatWidgetActivity::class.java.simpleName, "監聽 line input error $it")
                    }
                },
                onNext = {
                    if (it.isNotEmpty()){
                        removeLinePhoto()
                    }
                }
            ))

        // Replace reopens the picker; the slot is still the one that pickImageType held when the
        // sheet was shown.
        chatWidgetActionBottomSheet.onReplace = {
            imagePicker.pickSingleImage(callback)
        }

        // Delete clears the image of the slot that the last image click chose.
        chatWidgetActionBottomSheet.onDelete = {
            when (pickImageType) {
                PickImageType.WECHAT -> removeWeChatPhoto()
                PickImageType.LINE -> removeLinePhoto()
            }
        }

        // Every change of the switch, including the programmatic reset for free plans, passes
        // through toggleChatWidgetOption.
        findViewById<InfoSwitchView>(R.id.enableChatWidget).getSwitchView().setOnCheckedChangeListener { _, isChecked ->
            toggleChatWidgetOption(isChecked)
        }

        findViewById<LinearLayout>(R.id.lineLayout).setOnClickListener {
            pickImageType = PickImageType.LINE
            // With no pending or saved image, the picker opens directly; otherwise the sheet
            // offers replace or delete, with its label set for Line first.
            if (lineUri == null && keyReply.lineUrl.isEmpty()) {
                imagePicker.pickSingleImage(callback)
            } else {
                chatWidgetActionBottomSheet.updateReplaceText(getString(R.string.TXT_STORE_Chat_Widget_Replace_Line_QR_Code))
                chatWidgetActionBottomSheet.show()
            }
        }

        findViewById<ImageView>(R.id.weChatImage).setOnClickListener {
            pickImageType = PickImageType.WECHAT
            // Same choice for WeChat, with the label set to the WeChat replace text before
            // showing.
            if (wechatUri == null && keyReply.wechatUrl.isEmpty()) {
                imagePicker.pickSingleImage(callback)
            } else {
                chatWidgetActionBottomSheet.updateReplaceText(getString(R.string.TXT_STORE_Chat_Widget_Replace_Wechat_QR_Code))
                chatWidgetActionBottomSheet.show()
            }
        }
    }

    private fun save() {
        val body = HashMap<String, Any>()
        // When the switch is on, the field values are sent; when it is off, every key is blanked
        // and the pending images are dropped.
        if (findViewById<InfoSwitchView>(R.id.enableChatWidget).getSwitchView().isChecked) {
            // A phone field holding only the country code counts as empty; for example, content
            // "852" with country code "852" sends "", while "85291234567" is sent as it is.
            body["phone"] = if (findViewById<InfoIconEditTextView>(R.id.phoneNo).content == getCountryCode()) "" else findViewById<InfoIconEditTextView>(R.id.phoneNo).content
            body["whatsapp_phone"] = if (findViewById<InfoIconEditTextView>(R.id.whatsapp).content == getCountryCode()) "" else findViewById<InfoIconEditTextView>(R.id.whatsapp).content
            body["facebook_id"] = findViewById<InfoIconEditTextView>(R.id.facebookMessenger).content
            body["telegram_id"] = findViewById<InfoIconEditTextView>(R.id.telegram).content
            body["signal_phone"] = findViewById<InfoIconEditTextView>(R.id.signal).content
            // The WeChat ID is left out of the body when a new QR image is pending, because the
            // image upload takes its place; the same holds for the Line ID below.
            if (wechatUri == null) {
                body["wechat_id"] = findViewById<InfoIconEditTextView>(R.id.weChat).content
            }
            if (lineUri == null) {
                body["line_id"] =findViewById<InfoIconEditTextView>(R.id.line).content
            }
        } else {
            body["phone"] = ""
            body["whatsapp_phone"]= ""
            body["facebook_id"] = ""
            body["wechat_id"] = ""
            body["line_id"] = ""
            body["telegram_id"] = ""
            body["signal_phone"] = ""

            lineUri = null
            wechatUri = null
        }

        showLoading()
        // The repository receives the body and both Uris, either of which may be null; a non-null
        // callback value is an error whose message is shown, and the screen stays open.
        DataRepository.shared.setStoreKeyReply(body, wechatUri, lineUri) {
            hideLoading()
            if (it != null) {
                showMessageDialog(it.message)
            } else {
                // On success the account caches the sent body as JSON, using the request key
                // names, and a sticky event lets observers that register later still see the
                // update.
                App.me.account?.keyReply = Gson().toJson(body)
                EventBus.getDefault().postSticky(EventConstant.StoreChatWidgetUpdated())
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Image picker results arrive here and must be passed on for callback to run.
        imagePicker.onActivityResult(requestCode, resultCode, data)
    }
}

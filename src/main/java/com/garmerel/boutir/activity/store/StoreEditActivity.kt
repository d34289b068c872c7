/*
 * Lets the store owner edit the store's profile (name, description, location, return policy,
 * social links, logo and banner) and sends the changes to the server. init fills the views from
 * App.me.account, and initEvent then wires clicks, text watchers and event observers. Child
 * screens return values through onActivityResult using the companion request codes, and sticky
 * EventBus events posted elsewhere refresh labels while the activity is started. Text fields go
 * out only through save(), but each picked logo or banner is uploaded as soon as ImagePicker
 * delivers it. The picked URIs live in companion fields, so they are shared across instances until
 * a successful upload clears them.
 */
package com.garmerel.boutir.activity.store

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.jakewharton.rxbinding4.widget.textChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Campaign.OnBoardingActivity
import com.garmerel.boutir.activity.store.TierSetting.TierMemberShipActivity
import com.garmerel.boutir.activity.store.TierSetting.TierSettingActivity
import com.garmerel.boutir.activity.store.deliveryPayment.DeliveryActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.ChatWidgetActivity
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.activity.store.widget.FacebookPagesBottomSheet
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant.StoreChatWidgetUpdated
import com.garmerel.boutir.app.EventConstant.StoreCoverUpdated
import com.garmerel.boutir.app.EventConstant.StoreDeliveryPaymentRequireLabelUpdated
import com.garmerel.boutir.app.EventConstant.StoreHeaderUpdated
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.FacebookManager
import com.garmerel.boutir.manager.isFreePlan
import com.garmerel.boutir.manager.isPlusPlan
import com.garmerel.boutir.manager.isProPlan
import com.garmerel.boutir.manager.onEditStoreInfo
import com.garmerel.boutir.manager.uploadStoreBanner
import com.garmerel.boutir.model.FacebookPageModel
import com.garmerel.boutir.util.CommonUtils
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.utils.SimpleTextChangedListener
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.RichTextView.RichTextView
import com.garmerel.boutir.widget.custom.ImagePicker
import com.garmerel.boutir.widget.custom.InfoIconEditTextView
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import com.squareup.picasso.Picasso
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.page_store_edit.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class StoreEditActivity : BasicActivity() {

    /**
     * Created in init; it stays null before that, which is why onActivityResult reaches it only
     * through safe calls.
     */
    internal var imagePicker: ImagePicker? = null

    /**
     * Assigned in showUploadBannerDialog to the image-source dialog; being lateinit, reading it
     * before any dialog has been shown throws.
     */
    lateinit var mDialog: MaterialDialog
    /**
     * Compared with BANNER in PickSingleImageCallback.onImageReady; any other value, null
     * included, sends the picked image to the logo path.
     */
    var mImagePicked: String? = null

    internal lateinit var facebookManager: FacebookManager
    /**
     * Set by createImageFile to "file:" plus the temp file's absolute path, then parsed back into
     * a Uri when the camera result (request code 500) arrives.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Return policy text shown in linkEditReturnPolicyView and sent as "return_policy" by save;
     * refreshed from the account in onResume and from CODE_EDIT_RETURN_POLICY results.
     */
    internal var storeReturnPolicy: String? = null
    /**
     * Seeded in init from the account's fan page; its pageId and fbfanpageToken fill the
     * "fbfanpage" fields in both save and saveStoreImage, and showFacebookBottomSheetDialog
     * dereferences it with !!, so it must be set before that sheet opens.
     */
    internal var currentSelectedFBPage: FacebookPageModel? = null

    override fun setLayout(): Int = R.layout.page_store_edit

    /**
     * Order matters: init sets storeReturnPolicy and imagePicker before initEvent reads them, and
     * facebookManager must exist before any onActivityResult call, since it is lateinit.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        // Installs a VM policy built from a fresh builder, which replaces whatever VM policy was
        // active; the later detectFileUriExposure call only changes the builder, not the policy
        // already installed.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        init()
        val loginManager = LoginManager.getInstance()
        facebookManager = FacebookManager(this, loginManager, CallbackManager.Factory.create())
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registering delivers any pending sticky events to the @Subscribe methods below at once,
        // so updates posted while this screen was stopped are applied when it returns.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // Paired with onStart, so events are handled only while the activity is started.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, after onActivityResult, and rewrites the description, location and
        // return policy views from the cached account each time.
        App.me.account?.let { account ->
            storeDescriptionView.setContentText(account.storeDescription)
            storeLocationView.setContentText(account.address)
            storeReturnPolicy = account.store_return_policy
            linkEditReturnPolicyView.setContentText(storeReturnPolicy)
        }
        // Recomputed on each resume because the payment and delivery screens this activity opens
        // can change the account's missing-setup flags.
        updateDeliveryPaymentErrorLabel()
    }

    private fun confirmBack() {
        // With unsaved changes, a confirmed dialog calls save, which finishes only after the
        // server accepts the data; declining leaves the screen open. With nothing to save, it
        // finishes at once.
        if (needToSave()) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) {
                if (it) {
                    save()
                }
            }
        } else {
            finish()
        }
    }

    private fun needToSave(): Boolean {
        // True when the name differs from account.storeFullName or any social field differs from
        // the id extracted from the account value. The name is compared untrimmed, so "Shop "
        // against "Shop" counts as a change, while the social fields drop leading and trailing
        // characters up to the space.
        return try {
            !(storeNameView.text.toString() == App.me.account?.storeFullName &&
                    linkIgView.content.trim { it <= ' ' } == CommonUtils.extractSocialId(App.me.account!!.instagramId).trim { it <= ' ' } &&
                    linkFbView.content.trim { it <= ' ' } == CommonUtils.extractSocialId(App.me.account!!.facebookFanPage).trim { it <= ' ' } &&
                    linkTwitterView.content.trim { it <= ' ' } == CommonUtils.extractSocialId(App.me.account!!.twitter).trim { it <= ' ' })
        } catch (e: Exception) {
            // Any exception, such as the !! on a null account, is treated as nothing to save, so
            // back simply finishes.
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Facebook login flow sees every result first, whatever its request code.
        facebookManager.onActivityResult(requestCode, resultCode, data)

        // Gallery (400) and camera (500) results are handled further down, once the pick callback
        // is attached; every other code also passes through ImagePicker.
        if (requestCode != 400 && requestCode != 500) {
            imagePicker?.onActivityResult(requestCode, resultCode, data)
        }

        // ChatWidgetActivity is started with this same request code, so its result is checked here
        // as well.
        if (requestCode == CODE_EDIT_STORE_DESCRIPTION && resultCode == RESULT_OK && data != null) {
            data.getStringExtra("EXTRA_STORE_DESCRIPTION")?.let {
                storeDescriptionView.setContentText(it)
            }
        }

        if (requestCode == CODE_EDIT_LOCATION && resultCode == RESULT_OK && data != null) {
            data.getStringExtra("EXTRA_STORE_ADDRESS")?.let {
                storeLocationView.setContentText(it)
            }
        }

        // The return policy text is read from the "EXTRA_STORE_DESCRIPTION" extra, the same key
        // the description result uses.
        if (requestCode == CODE_EDIT_RETURN_POLICY && resultCode == RESULT_OK && data != null) {
            data.getStringExtra("EXTRA_STORE_DESCRIPTION")?.let {
                storeReturnPolicy = it
                linkEditReturnPolicyView.setContentText(it)
            }
        }

        // Image picked from the gallery
        if (requestCode == 400 && resultCode == RESULT_OK) {
            // The callback is attached before processing, so the finished image reaches
            // PickSingleImageCallback.onImageReady.
            imagePicker?.setPickSingleImageCallback(PickSingleImageCallback())
            if (data != null && data.data != null) {
                imagePicker?.processBanner(data.data!!)
            }
        }

        // Photo taken with the camera
        if (requestCode == 500 && resultCode == RESULT_OK) {
            imagePicker?.setPickSingleImageCallback(PickSingleImageCallback())
            // Uses the path recorded by createImageFile when the capture was started, because the
            // camera result's intent data is not read here.
            imagePicker?.processBanner(Uri.parse(mCurrentPhotoPath))
        }
    }

    override fun onBackPressed() {
        confirmBack()
    }

    /**
     * Validation failures show their message and stop. Otherwise it uploads the edited text fields
     * together with any pending logo URI. Success updates the cached account, posts
     * StoreHeaderUpdated and finishes; failure hides the loading view and keeps the screen open.
     */
    fun save() {
        try {
            validate()
        } catch (e: Exception) {
            e.message?.let { showMessageDialog(it) }
            return
        }

        hideKB()

        val saveStoreData = hashMapOf<String, Any>().apply {
            put("img_in_base64", "0")
            // Text values come from the views, but the fan page fields come from
            // currentSelectedFBPage, not from linkFbView's text.
            put("store_full_name", storeNameView.text?.toString().orEmpty())
            put("store_description", storeDescriptionView.getContentText().orEmpty())
            put("ig", linkIgView.content)
            put("twitter", linkTwitterView.content)
            put("fbfanpage", currentSelectedFBPage?.pageId.orEmpty())
            put("fbfanpage_token", currentSelectedFBPage?.fbfanpageToken.orEmpty())
            put("return_policy", storeReturnPolicy.orEmpty())
        }

        // Analytics event whose YES/NO flags are computed from whether each field is non-empty at
        // the moment of saving.
        setTrackEvent(
                "EditStore_tap_save",
                "EditStore_tap_save",
                hashMapOf<String, String>().apply {
                    put("withDesc", if (storeNameView.text.toString().isNotEmpty()) "YES" else "NO")
                    put("withFacebook", if (linkFbView.content.isNotEmpty()) "YES" else "NO")
                    put("withTwitter", if (linkTwitterView.content.isNotEmpty()) "YES" else "NO")
                    put("withInstagram", if (linkIgView.content.isNotEmpty()) "YES" else "NO")
                }
        )

        showLoading()
        // Loading stays visible on success because the activity finishes straight after.
        DataRepository.shared.onEditStoreInfo(saveStoreData, storeLogoUri, true) { account, throwable ->
            if (throwable != null) {
                hideLoading()
                showMessageDialog(throwable.message)
            } else {
                onUpdateAccountInfo(account)
                EventBus.getDefault().postSticky(StoreHeaderUpdated())
                finish()
            }
        }
    }

    /**
     * Copies the full CMS text to the clipboard and shows a toast with a shortened copy; it
     * returns silently when there is no account or the text is empty.
     */
    private fun storeCMS() {
        App.me.account?.let {
            val content = it.storeCMS.orEmpty()

            if (content.isEmpty()) {
                return
            }

            // Long content is shortened in the toast only
            var displayContent = content
            // A 45-character text shows its first 30 characters followed by " ..." in the toast,
            // while the clipboard still receives all 45.
            if (displayContent.length > 30) {
                displayContent = displayContent.substring(0, 30) + " ..."
            }

            // Gets a handle to the clipboard service.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Creates a new text clip to put on the clipboard
            val clip = ClipData.newPlainText("", content)

            if (clip != null) {
                // Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip)
                showToast(
                        "\"$displayContent\" ${getString(R.string.TXT_ORDER_Is_Copied_To_Clipboard)}"
                )
            }
        }
    }

    /**
     * The pages are fetched on the io scheduler and handled on the main thread. The keyboard is
     * hidden and loading shown on subscribe, and loading is hidden on either success or error. A
     * non-empty list or an empty one both open the bottom sheet; only errors show a dialog.
     */
    private fun linkFacebookPage() {
        facebookManager.getFacebookPages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    hideKB()
                    showLoading()
                }
                .doOnTerminate { hideLoading() }
                .subscribeBy(
                        onError = {
                            it.message?.let { msg ->
                                showMessageDialog(msg)
                            }
                        },
                        onSuccess = {
                            showFacebookBottomSheetDialog(it)
                        }
                )
                .addTo()
    }

    /**
     * Each sticky handler refreshes its part of the screen and removes its event, so registering
     * again in onStart does not replay it. It then posts a sticky StoreHeaderUpdated so header
     * views elsewhere redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onStoreCoverUpdated(event: StoreCoverUpdated) {
        updateStoreBanner()
        EventBus.getDefault().removeStickyEvent(event)
        EventBus.getDefault().postSticky(StoreHeaderUpdated())
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onStoreDeliveryPaymentRequireLabelUpdated(event: StoreDeliveryPaymentRequireLabelUpdated) {
        updateDeliveryPaymentErrorLabel()
        EventBus.getDefault().removeStickyEvent(event)
        EventBus.getDefault().postSticky(StoreHeaderUpdated())
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun StoreChatWidgetUpdated(event: StoreChatWidgetUpdated) {
        updateChatWidgetLabel()

        EventBus.getDefault().removeStickyEvent(event)
        EventBus.getDefault().postSticky(StoreHeaderUpdated())
    }

    /**
     * Fills every view from App.me.account, or clears the subtitle and logo when there is none,
     * and decides row visibility by account type and plan. The plan check at the end runs last, so
     * its choice overrides the earlier settings for storeCMSView and tierView.
     */
    private fun init() {
        val account = App.me.account
        if (account?.isEnterpriseUser == true) {
            initForEnterpriseUser()
        }

        // The contact row needs a loaded account that is not enterprise; a null account hides it.
        storeContactUSView.visibility = if (account != null && !account.isEnterpriseUser) View.VISIBLE else View.GONE
        // Empty when the account or its fan page value is null.
        val facebookFanPageContent = account?.facebookFanPage?.let { CommonUtils.extractSocialId(it) }.orEmpty()
        account?.let {
            toolbar.setSubtitle(it.storeUrl ?: "")
            if ((it.storeImageUrl ?: "").isNotEmpty()) {
                Picasso.get()
                        .load(it.storeImageUrl ?: "")
                        .resize(ScreenSizeUtil.shared.dpToPx(49), ScreenSizeUtil.shared.dpToPx(49))
                        .into(changeLogoView.contentImageView)
            } else {
                changeLogoView.contentImageView.setImageResource(R.drawable.ic_default_logo)
            }
            // The banner is loaded only when bgNum is non-empty; updateStoreBanner itself then
            // reads coverServingUrl.
            if ((it.bgNum?.length ?: 0) > 0) updateStoreBanner()
            storeNameView.setText(it.storeFullName ?: "")
            it.storeDescription?.let { contentText ->
                storeDescriptionView.setContentText(contentText)
            }
            storeLocationView.setContentText(it.address)
            linkIgView.setContent(App.me.getInstagramUserName())
            it.twitter?.let { twitter ->
                linkTwitterView.setContent(CommonUtils.extractSocialId(twitter))
            }
            storeReturnPolicy = it.store_return_policy
            // Child stores lose the payment, delivery, social, location, return policy, visibility
            // and tier rows.
            if (it.isChildStore) {
                paymentView.visibility = View.GONE
                deliverView.visibility = View.GONE
                linkIgView.visibility = View.GONE
                linkFbView.visibility = View.GONE
                linkTwitterView.visibility = View.GONE
                storeLocationView.visibility = View.GONE
                linkEditReturnPolicyView.visibility = View.GONE
                storeVisibilityView.visibility = View.GONE
                tierView.visibility = View.GONE
            }
            it.storeCMS?.let { cms ->
                storeCMSView.setContentText(cms)
            }
        }

        if (account == null) {
            toolbar.setSubtitle("")
            changeLogoView.contentImageView.setImageResource(R.drawable.ic_default_logo)
        }
        updateDeliveryPaymentErrorLabel()
        var fanpagenamecontent = ""
        // Only an fbPageName that is present but empty makes the field show the extracted fan page
        // id; a null or non-empty fbPageName leaves the field blank.
        if (account != null && account.fbPageName?.isEmpty() == true) {
            fanpagenamecontent = facebookFanPageContent
        }

        // Seeds the selection from the account before the user picks a page, so save sends the
        // existing page and the bottom sheet receives a non-null current page.
        currentSelectedFBPage = FacebookPageModel(
                0,
                facebookFanPageContent,
                fanpagenamecontent,
                ""
        )
        linkFbView.setContent(fanpagenamecontent)
        linkTwitterView.contentView.setSingleLine(true)
        updateChatWidgetLabel()

        imagePicker = ImagePicker.create(this)

        if (App.me.isEnterpriseUser()) {
            tierView.visibility = View.GONE
        }

        // The save action starts hidden; the text-change subscriptions in initEvent show it once
        // needToSave reports a difference.
        toolbar.rightTextView.visibility = View.GONE
        storeCMSView.setShowRightIcon(false)
        // CMS and tier rows are shown only for non-enterprise accounts on neither the free nor the
        // pro plan; otherwise only the CMS row is hidden here.
        if (!App.me.isEnterpriseUser() && !isFreePlan() && !isProPlan()) {
            storeCMSView.visibility = View.VISIBLE
            tierView.visibility = View.VISIBLE
        } else {
            storeCMSView.visibility = View.GONE
        }
    }

    private fun initEvent() {
        paymentView.setOnShakeProofClickListener {
            startActivity<PaymentActivity>()
        }.addTo()

        deliverView.setOnShakeProofClickListener {
            startActivity<DeliveryActivity>()
        }.addTo()

        // Only the plus plan opens tier screens: the membership screen when tiers are active,
        // otherwise the setup screen plus a tracking event. Every other plan sees the upgrade
        // dialog.
        tierView.setOnShakeProofClickListener {
            if (isPlusPlan()) {
                if (App.me.account?.isActivatedTier == true) {
                    startActivity<TierMemberShipActivity>()
                } else {
                    setTrackEvent("setup tier", "SSM", null)
                    startActivity<TierSettingActivity>()
                }
            } else {
                showUpgradePlanDialog()
            }
        }.addTo()

        previewBtn.setOnShakeProofClickListener { OpenStoreLinkClick(it) }.addTo()

        // The info icon inside the tier row opens onboarding with "HIDDENSKIPKEY" set to true.
        tierView.findViewById<View>(R.id.titleRightIconView).setOnShakeProofClickListener {
            startActivity<OnBoardingActivity>("HIDDENSKIPKEY" to true)
        }.addTo()

        toolbar.leftIconView.setOnShakeProofClickListener {
            confirmBack()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            save()
        }.addTo()

        toolbar.subtitleTextView.setOnShakeProofClickListener { OpenStoreUrlClick(it) }.addTo()

        changeLogoView.setOnShakeProofClickListener { ImagePickClick(this)(it) }.addTo()

        chatWidget.setOnShakeProofClickListener {
            startActivityForResult<ChatWidgetActivity>(CODE_EDIT_STORE_DESCRIPTION)
        }.addTo()

        changeBannerView.setOnShakeProofClickListener {
            // Does nothing without an account or for a child store.
            val account = App.me.account ?: return@setOnShakeProofClickListener
            if (!account.isChildStore) {
                showUploadBannerDialog()
            }
        }.addTo()

        storeDescriptionView.setOnShakeProofClickListener {
            startActivityForResult<EditStoreDescriptionActivity>(
                    CODE_EDIT_STORE_DESCRIPTION,
                    "EXTRA_EDIT_STORE_DESCIPRION" to true,
                    "EXTRA_STORE_DESCRIPTION" to storeDescriptionView.getContentText().orEmpty(),
                    "EXTRA_TOOLBAR_TITLE" to getString(R.string.TXT_STORE_Store_desc)
            )
        }.addTo()

        storeLocationView.setOnShakeProofClickListener {
            startActivityForResult<StoreLocationActivity>(CODE_EDIT_LOCATION)
        }.addTo()

        linkEditReturnPolicyView.setOnShakeProofClickListener { ReturnPolicyClick(this)(it) }.addTo()
        storeVisibilityView.setOnShakeProofClickListener {
            startActivity<StoreVisibilityNewActivity>()
        }.addTo()
        storeCMSView.setOnShakeProofClickListener {
            storeCMS()
        }.addTo()

        // Runs after init has set storeReturnPolicy, so the row shows the account's value before
        // the first resume.
        linkEditReturnPolicyView.setContentText(storeReturnPolicy)

        linkFbActionView.setOnShakeProofClickListener {
            linkFacebookPage()
        }.addTo()

        linkIgActionView.setOnShakeProofClickListener { InstagramConnectClick(this)(it) }.addTo()

        // Strips "@" and spaces from the handle as it is typed; see disableAtAndSpaceKey.
        linkTwitterView.setOnTextChangedListener(object : SimpleTextChangedListener() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                disableAtAndSpaceKey(s, linkTwitterView)
            }
        })

        // RxBinding's textChanges emits the current text on subscription, so the save action's
        // visibility is computed once here and again on every edit.
        storeNameView.textChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            it.message?.let { msg ->
                                "storeNameView.contentView.textChanges() error -> $msg".apply {
                                    if (AppUtils.shared.isDebug())
                                        Log.i(
                                                StoreEditActivity::class.java.simpleName,
                                                this
                                        )
                                }
                            }
                        },
                        onNext = { toolbar.rightTextView.visibility = if (needToSave()) View.VISIBLE else View.GONE }
                )
                .addTo()

        // Same save-button check as the name field, driven by edits to the handle field.
        linkTwitterView.contentView.textChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            it.message?.let { msg ->
                                "linkTwitterView.contentView.textChanges() error -> $msg".apply {
                                    if (AppUtils.shared.isDebug())
                                        Log.i(
                                                StoreEditActivity::class.java.simpleName,
                                                this
                                        )
                                }
                            }
                        },
                        onNext = { toolbar.rightTextView.visibility = if (needToSave()) View.VISIBLE else View.GONE }
                )
                .addTo()

        // Observed with this activity as lifecycle owner. A true result reloads the linked
        // username; false leaves the field unchanged.
        LiveEventBus.get(InstagramSettingResultKey, Boolean::class.java)
                .observe(this, Observer { hasLinked ->
                    if (hasLinked) {
                        linkIgView.setContent(App.me.getInstagramUserName())
                    }
                })

        storeContactUSView.setOnShakeProofClickListener {
            startActivity<StoreContactUSActivity>()
        }.addTo()

        // Info dialog with its title and icon hidden; the matched phrase in the description
        // becomes a link in the primary theme colour, and the single OK button dismisses it.
        storeContactUSView.getInfoButton().setOnShakeProofClickListener {
            CommonTipAlertView(this).apply alert@{
                descView.setText(
                        RichTextView(
                                this@StoreEditActivity,
                                getString(R.string.TXT_Store_Contact_US_Dialog_Desc)
                        ).matchFirst(getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Merchant_Center_Title))
                                .url("https://links.example/contact-us")
                                .textColor(ColorUtils.shared.getThemePrimaryColorIds())
                                .activateLink(descView)
                )
                titleView.visibility = View.GONE
                iconImageView.visibility = View.GONE
                addActionButton(arrayOf(
                        CustomerActionButton(this@StoreEditActivity).apply {
                            setOnClickListener(DismissDialogClickListener(this@alert))
                            titleView.text = getString(R.string.TXT_APP_Ok)
                            actionType = CustomerActionButton.CustomerActionType.destructive
                        }
                ))
                show()
            }
        }.addTo()
    }

    /**
     * Restyles the toolbar, background and preview button with the theme colours and removes the
     * banner row for enterprise accounts.
     */
    private fun initForEnterpriseUser() {
        toolbar.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
        toolbar.title = resources.getString(R.string.TXT_HOME_Edit_Store_mabelle)
        scrollView.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))

        previewBtn.setTextColor(ColorUtils.shared.queryThemePrimaryColor(this))
        changeBannerView.visibility = View.GONE
    }

    private fun disableAtAndSpaceKey(textField: CharSequence, edit_text: InfoIconEditTextView?) {
        val txt = textField.toString()
        if (txt.startsWith("@") && txt.length == 1) {
            edit_text?.clearContent()
        } else if (txt.contains("@")) {
            edit_text?.setContent(txt.replace("@", ""))
        }
        if (txt.startsWith(" ") && txt.length == 1) {
            edit_text?.clearContent()
        } else if (txt.contains(" ")) {
            edit_text?.setContent(txt.replace(" ", ""))
        }
    }

    /**
     * A null account hides both markers. Otherwise each row's content is shown only when the
     * account flags that setup as missing, and each missing flag also posts a sticky
     * StoreHeaderUpdated.
     */
    private fun updateDeliveryPaymentErrorLabel() {
        if (App.me.account == null) {
            paymentView.setShowContent(false)
            deliverView.setShowContent(false)
            return
        }
        if (App.me.account?.isMissingPayment == true) {
            paymentView.setShowContent(true)
            EventBus.getDefault().postSticky(StoreHeaderUpdated())
        } else {
            paymentView.setShowContent(false)
        }

        if (App.me.account?.isMissingShipping == true) {
            deliverView.setShowContent(true)
            EventBus.getDefault().postSticky(StoreHeaderUpdated())
        } else {
            deliverView.setShowContent(false)
        }
    }

    private fun updateChatWidgetLabel() {
        val account = App.me.account
        // Without an account the row still shows content, reading "Off".
        if (account == null) {
            chatWidget.setShowContent(true)
            chatWidget.setContent(getString(R.string.TXT_APP_Off))
        } else {
            // The content is visible only when key reply is enabled, so the "Off" text is set but
            // hidden in that case.
            chatWidget.setShowContent(account.isKeyReplyEnabled)
            chatWidget.setContent(if (account.isKeyReplyEnabled) getString(R.string.TXT_APP_On) else getString(R.string.TXT_APP_Off))
        }
    }

    private fun updateStoreBanner() {
        // An empty or missing cover URL leaves whatever image the banner view already shows.
        val storeCoverUrl = App.me.account?.coverServingUrl ?: ""

        if (storeCoverUrl.isNotEmpty()) {
            Picasso.get().load(
                    storeCoverUrl
            )
                    .resize(
                            ScreenSizeUtil.shared.dpToPx(90),
                            ScreenSizeUtil.shared.dpToPx(36)
                    )
                    .centerCrop()
                    .into(changeBannerView.contentImageView)
        }
    }

    /**
     * Uploads the pending cover image if there is one. On success it stores the returned serving
     * URL on the cached account, shows it, posts StoreHeaderUpdated and clears storeCoverUri. On
     * failure the URI stays set and a message is shown.
     */
    private fun saveBannerImage() {
        hideKB()
        if (storeCoverUri != null) {
            showLoading()
            DataRepository.shared.uploadStoreBanner(storeCoverUri!!) { servingUrl, throwable ->
                hideLoading()
                if (throwable != null) {
                    showMessageDialog(throwable.message)
                } else {
                    App.me.account?.coverServingUrl = servingUrl
                    servingUrl?.let {
                        ImageUtils.load(
                                it,
                                changeBannerView.contentImageView,
                                ImageUtils.ImageType.fitScreen
                        )
                    }
                    EventBus.getDefault().postSticky(StoreHeaderUpdated())
                    storeCoverUri = null
                }
            }
        }
    }

    /**
     * Uploads a newly picked logo together with the account's saved text values, not the values
     * currently typed in the views, so unsaved edits are neither sent nor lost. storeLogoUri is
     * cleared only after success.
     */
    private fun saveStoreImage() {
        hideKB()

        val saveStoreData = hashMapOf<String, Any>().apply {
            put("img_in_base64", "0")
            put("store_description", App.me.account?.storeDescription.orEmpty())
            put("return_policy", App.me.account?.store_return_policy.orEmpty())
            put("store_full_name", App.me.account?.storeFullName.orEmpty())
            put("ig", CommonUtils.extractSocialId(App.me.getInstagramUserName()))
            put("fbfanpage", currentSelectedFBPage?.pageId.orEmpty())
            put("fbfanpage_token", currentSelectedFBPage?.fbfanpageToken.orEmpty())
            put("twitter", CommonUtils.extractSocialId(App.me.account?.twitter.orEmpty()))
        }

        val trackParams = hashMapOf<String, String>().apply {
            put("withDesc", if (!App.me.account?.storeFullName.isNullOrEmpty()) "YES" else "NO")
            put("withFacebook", if (!App.me.account?.twitter.isNullOrEmpty()) "YES" else "NO")
            put("withTwitter", if (!App.me.account?.twitter.isNullOrEmpty()) "YES" else "NO")
            put("withInstagram", if (App.me.account?.instagramId.isNullOrEmpty()) "NO" else "YES")
        }
        if (storeLogoUri != null) {
            showLoading()
            DataRepository.shared.onEditStoreInfo(saveStoreData, storeLogoUri) { account, throwable ->
                hideLoading()
                if (throwable != null) {
                    showMessageDialog(throwable.message)
                } else {
                    storeLogoUri = null
                    onUpdateAccountInfo(account)
                    EventBus.getDefault().postSticky(StoreHeaderUpdated())
                }
            }
        }
    }

    /**
     * Throws with a user-facing message that save shows in a dialog. Only a text of length 0
     * fails; a null text passes because the safe call yields null rather than 0.
     */
    private fun validate() {
        if (storeNameView.text?.length == 0) {
            storeNameView.requestFocus()
            throw Exception(getString(R.string.TXT_APP_Msg_input_field) + " " + getString(R.string.TXT_STORE_Store_name))
        }
    }

    private fun showUploadBannerDialog() {
        val dialog = MaterialDialog.Builder(this)
                .items(R.array.image_source)
                .itemsCallback(UploadBannerDialogCallback(this))
                .show()

        // Kept so the image-source dialog can be referenced after it is shown.
        mDialog = dialog
    }

    /**
     * The name follows "JPEG_" + yyyyMMdd_HHmmss + "_", to which createTempFile adds its own
     * suffix and ".jpg". The file goes in the public Pictures directory, or in Downloads if that
     * throws; a failure there propagates as IOException. The path is recorded for the camera
     * result.
     */
    @Throws(IOException::class)
    internal fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        var image: File

        try {
            image = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))
        } catch (e: Exception) {
            image = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
        }

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = "file:" + image.absolutePath

        return image
    }

    /**
     * Offers to open this app's system details screen so the user can grant the image permission.
     */
    internal fun showPermissionDialog() {
        showMessageDialog(R.string.TXT_MEMBER_Setting, R.string.TXT_APP_Cancel, R.string.TXT_APP_Msg_images_permission_android) {
            startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName")))
        }
    }

    /**
     * Receives the processed image from ImagePicker and routes it by mImagePicked. A banner is
     * uploaded through saveBannerImage. Anything else is treated as the logo: it is shown
     * immediately at 49dp square and uploaded through saveStoreImage.
     */
    inner class PickSingleImageCallback : ImagePicker.PickSingleImageCallback {

        override fun onImageReady(uri: Uri) {
            if (mImagePicked == BANNER) {
                storeCoverUri = uri
                saveBannerImage()
            } else {
                storeLogoUri = uri
                Picasso.get().load(storeLogoUri)
                        .resize(ScreenSizeUtil.shared.dpToPx(49), ScreenSizeUtil.shared.dpToPx(49))
                        .into(changeLogoView.contentImageView)
                saveStoreImage()
            }
        }

        override fun onCancel() {
            // A cancelled pick changes nothing; it is logged only in debug builds.
            if (AppUtils.shared.isDebug()) Log.i(StoreEditActivity.PickSingleImageCallback::class.java.simpleName, "cancel")
        }
    }

    /**
     * The positive action opens the subscription screen and records the tap.
     */
    internal fun showUpgradePlanDialog() {
        showMessageDialog(
                R.string.TXT_SUBSCRIPTION_Upgrade,
                R.string.TXT_APP_Later,
                R.string.TXT_SUBSCRIPTION_CUSTOM_BANNER
        ) {
            startActivity<SubscriptionWebActivity>()
            setTrackEvent("Subscription", "TapUpgradeCustomBanner")
        }
    }

    /**
     * Passes a mutable copy of the pages, the current selection (which must be non-null) and a
     * callback object built with this activity.
     */
    private fun showFacebookBottomSheetDialog(pages: List<FacebookPageModel>) {
        FacebookPagesBottomSheet()
                .create(
                        this,
                        pages.toMutableList(),
                        currentSelectedFBPage!!,
                        FacebookPagesCallback(this)
                )
    }

    /**
     * Request codes for the child editors. The picked logo and cover URIs live here rather than on
     * the instance, so they outlive this activity until an upload clears them.
     */
    companion object {

        private const val CODE_EDIT_STORE_DESCRIPTION: Int = 3001

        private const val CODE_EDIT_RETURN_POLICY: Int = 3002

        private const val CODE_EDIT_LOCATION: Int = 3003

        const val IMAGE_GALLERY: Int = 0

        const val IMAGE_CAMERA: Int = 1

        const val IMAGE_DEFAULT: Int = 2

        /**
         * Set when a logo is picked; cleared only by a successful saveStoreImage, so save also
         * sends it if it is still pending.
         */
        private var storeLogoUri: Uri? = null

        /**
         * Set when a banner is picked; cleared only after saveBannerImage succeeds.
         */
        private var storeCoverUri: Uri? = null

        private const val PROFILE = "profile"

        private const val BANNER = "banner"

        /**
         * LiveEventBus key observed in initEvent for the Instagram linking result.
         */
        internal const val InstagramSettingResultKey = "InstagramSettingResultKey"
    }
}

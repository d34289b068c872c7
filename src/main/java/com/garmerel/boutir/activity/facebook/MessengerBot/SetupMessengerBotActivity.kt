/*
 * Runs the screen for connecting a Messenger bot through Facebook login, or disconnecting it,
 * driven by SetupMessengerViewModel, which receives the MessengerBotResponse passed in the
 * launching intent. Pressing login calls connectFB, and any comma-separated scope string the view
 * model emits on callFBSDKSubject goes to onConnect. onConnect runs the Facebook login with those
 * permissions and hands the access token back through onCreateOrReAuthorize. Facebook's result
 * only arrives if onActivityResult forwards it to the FacebookManager built in onBindView. The
 * loadingStatus states then show or hide the spinner, show errors, or post the updated response on
 * the event bus and leave the screen.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.SetupMessengerViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.MessengerBotResponse
import com.garmerel.boutir.manager.FacebookManager
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class SetupMessengerBotActivity: BasicActivity() {

    /**
     * Read lazily from the intent; a missing extra yields null, but an extra of another type would
     * throw ClassCastException on first access.
     */
    private val messengerBotResponse : MessengerBotResponse? by lazy {
        intent.getSerializableExtra("messengerBotResponse") as MessengerBotResponse?
    }

    /**
     * Koin passes the extra as the view model's parameter, so first use of the view model also
     * forces the lazy intent read above.
     */
    private val setupMessengerViewModel: SetupMessengerViewModel by viewModel {
        parametersOf(this.messengerBotResponse)
    }

    /**
     * Assigned only in onBindView, so onActivityResult relies on that having already run.
     */
    private lateinit var facebookManager: FacebookManager

    override fun setLayout(): Int? = R.layout.activity_setup_messenger_bot

    override fun onBindView(savedInstanceState: Bundle?) {

        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()

        // The connected and not-connected layouts always take opposite visibilities from the same
        // flag, so exactly one is shown.
        findViewById<LinearLayout>(R.id.connectedLayout).visibility = if (setupMessengerViewModel.isCompletedSetting)
            View.VISIBLE
        else View.GONE

        findViewById<LinearLayout>(R.id.notConnectLayout).visibility = if (setupMessengerViewModel.isCompletedSetting)
            View.GONE
        else View.VISIBLE

        val deleteView = findViewById<TextView>(R.id.deleteButton)
        // Underlining comes from the paint flag, not from styled text.
        deleteView.paint.isUnderlineText = true

        // A fresh CallbackManager is created here, and login results reach it only through
        // onActivityResult below.
        facebookManager = FacebookManager(
            activity = this,
            loginManager = LoginManager.getInstance(),
            callbackManager = CallbackManager.Factory.create()
        )

        //for connect facebook
        findViewById<ThemeButton>(R.id.loginButton).setOnClickListener {
            setupMessengerViewModel.connectFB()
        }

        findViewById<TextView>(R.id.deleteButton).setOnClickListener {
            showDiscountDialog()
        }

        setupMessengerViewModel.callFBSDKSubject.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy (
                onError = {
                    it.message?.run {
                        if (AppUtils.shared.isDebug()) Log.d(this@SetupMessengerBotActivity::class.java.simpleName, "callFBSDKSubject 異常 -> $this")
                    }
                },
                onNext = {
                    onConnect(it)
                }
            )

        // A response with no page sets the name text to null, which leaves the view empty.
        setupMessengerViewModel.updateFormSubject.observe(this, Observer {
            findViewById<ThemeTextView>(R.id.nameView).text = it.page?.name
        })

        setupMessengerViewModel.loadingStatus.observe(this, Observer {

            when {
                // A failure whose throwable has no localized message only hides the spinner, with
                // no dialog.
                it is OutputProtocolType.Failure -> {
                    hideLoading()
                    it.throwable.localizedMessage?.run { showMessageDialog(this) }
                }
                it is OutputProtocolType.Success -> {
                    hideLoading()
                }
                it is OutputProtocolType.SuccessAndBack -> {
                    hideLoading()

                    // Posts the view model's copy rather than the intent extra, so event bus
                    // listeners get the state after the update.
                    val obj = setupMessengerViewModel.messengerBotResponse
                    LiveEventBus.get("UpdateMessengerBotResponseKey", MessengerBotResponse::class.java)
                        .post(obj)

                    // Hands HomeActivity to FinishActivityManager.finishTargetAfterActivity to
                    // close this screen's part of the stack.
                    FinishActivityManager.shared.finishTargetAfterActivity(HomeActivity::class.java)
                }
                it is OutputProtocolType.Loading -> {
                    showLoading()
                }
            }

        })
    }

    private fun onConnect(scope : String) {
        // split does not trim, so "a,b" gives ["a", "b"] but "a, b" gives ["a", " b"].
        val permissions = scope.split(",")
        facebookManager.login(permissions).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy (
                onError = {
                    it.localizedMessage?.run { showMessageDialog(this) }
                },
                onSuccess = {
                    setupMessengerViewModel.onCreateOrReAuthorize(it.token)
                }
            )

    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, the login started in onConnect never receives its result.
        facebookManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun showDiscountDialog() {
        val context: Context = this
        val dialog = CommonTipAlertView(context)
        dialog.iconImageView.visibility = View.VISIBLE
        dialog.iconImageView.setImageResource(R.drawable.icon_tier_warning)
        // The prompt is the Confirm string, a space, the disconnect title, then a question mark.
        dialog.descView.text = "${getString(R.string.TXT_Confirm)} ${getString(R.string.TXT_HomePage_FB_Messenger_Bot_Disconnect_Title)}?"
        // The button typed as cancel carries the Confirm label and performs the disconnect, while
        // the destructive-typed button is labeled Cancel and only closes the dialog.
        val cancelButton = CustomerActionButton(context)
        cancelButton.actionType =
            CustomerActionButton.CustomerActionType.cancel
        cancelButton.setOnClickListener {
            dialog.dismiss()
            setupMessengerViewModel.disconnectFB()
        }
        val confirmButton = CustomerActionButton(context)
        confirmButton.actionType =
            CustomerActionButton.CustomerActionType.destructive
        confirmButton.setOnClickListener {
            dialog.dismiss()
        }
        confirmButton.titleView.text = getString(R.string.TXT_APP_Cancel)
        cancelButton.titleView.text = getString(R.string.TXT_Confirm)
        dialog.addActionButton(arrayOf(cancelButton, confirmButton))
        dialog.show()
    }
}

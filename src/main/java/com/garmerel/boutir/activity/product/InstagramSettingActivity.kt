/*
 * Shows the store's linked Instagram account and lets the user connect, re-authorise or disconnect
 * it. Fetch results from the view model are written into the shared account in App.me, and then
 * updateData switches the screen between a connect layout and a review layout. The OAuth screen
 * reports back over a LiveEventBus key that this screen observes. On back press, and on each path
 * that calls finish, a Boolean is posted on the caller's result key so the caller can decide
 * whether to reload its Instagram product list. With the isOauth action, the screen closes itself
 * once a valid, unexpired account is known.
 */
package com.garmerel.boutir.activity.product

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer

import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.models.InstagramInfoModel
import com.garmerel.boutir.activity.product.viewModels.InstagramSettingViewModel
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar

import org.jetbrains.anko.internals.AnkoInternals
import org.koin.androidx.viewmodel.ext.android.viewModel

class InstagramSettingActivity : BasicActivity() {

    private val instagramSettingViewModel by viewModel<InstagramSettingViewModel>()

    /**
     * Read by name from the intent. A missing extra falls back to ImportProduct, while a string
     * matching no constant makes valueOf throw on first access.
     */
    private val instagramSettingType by lazy {
        InstagramSettingType.valueOf(
            intent.getStringExtra(
                "instagramSettingType"
            ) ?: InstagramSettingType.ImportProduct.name
        )
    }

    /**
     * A missing extra means normal. Only isOauth changes behaviour here: it makes the screen
     * finish as soon as a connected, unexpired account is confirmed.
     */
    private val actionType by lazy {
        InstagramSettingType.valueOf(
            intent.getStringExtra(
                "instagramSettingActionType"
            ) ?: InstagramSettingType.normal.name
        )
    }

    /**
     * Nullable. When the caller supplies no key, nothing is posted back on back press or finish.
     */
    private val instagramSettingResultKey by lazy {
        intent.getStringExtra("InstagramSettingResultKey")
    }

    /**
     * Handed to InstagramOauthActivity and observed in initCommon, where a true value means
     * authorisation completed.
     */
    private val oauthInstagramResultKey = "oauthInstagramResultKey"

    /**
     * Set to true after a reconnect or a disconnect, and posted to the caller on back press.
     */
    private var isReloadIGProductList = false

    override fun setLayout(): Int? = R.layout.activity_instagram_setting

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * Posts before calling super so the caller receives the flag while this activity is finishing.
     */
    override fun onBackPressed() {
        instagramSettingResultKey?.apply {
            LiveEventBus.get(this, Boolean::class.java).post(isReloadIGProductList)
        }
        super.onBackPressed()
    }

    private fun initCommon() {
        needBackButton = true
        // The observer is bound to this activity's lifecycle, and a false value is ignored.
        LiveEventBus.get(oauthInstagramResultKey, Boolean::class.java).observe(
            this@InstagramSettingActivity, Observer {
                if (it) {
                    if (actionType == InstagramSettingType.isOauth) {
                        instagramSettingResultKey?.apply {
                            LiveEventBus.get(this, Boolean::class.java).post(true)
                        }
                        finish()
                    } else {
                        isReloadIGProductList = true
                        // Reads the current account from rxAccount instead of fetching again. If
                        // the account or its Instagram info is null, the screen is not redrawn.
                        val account = App.me.rxAccount.value?.value as? Account
                        account?.instagramInfoModel?.let { instagramInfoModel ->
                            updateData(instagramInfoModel)
                        }
                    }
                }
            }
        )

    }

    private fun updateData(instagramInfoModel: InstagramInfoModel) {
        // An empty username or an expired token shows the connect layout. For example, username ""
        // leads to connect; "shop" with tokenExpired true leads to connect; "shop" with
        // tokenExpired null leads to review, because null is not treated as expired.
        if (instagramInfoModel.username.isEmpty() || instagramInfoModel.tokenExpired == true) {
            findViewById<ThemeToolbar>(R.id.newToolbar).setTitle(
                getString(
                    R.string.TXT_Store_Instagram_Connect_Title
                )
            )
            findViewById<TextView>(R.id.instagramTitleView).text =
                getString(R.string.TXT_Store_Instagram_Connect_Title)

            findViewById<Group>(R.id.editGroup).visibility = View.GONE
            findViewById<Group>(R.id.connectGroup).visibility = View.VISIBLE

            // setOnClickListener replaces any earlier listener, so repeated calls to updateData do
            // not stack handlers.
            findViewById<TextView>(R.id.connectButton).setOnClickListener {
                // Passes the model's redirectUri and the key this screen observes, so the OAuth
                // result arrives in initCommon.
                AnkoInternals.internalStartActivity(
                    this,
                    InstagramOauthActivity::class.java,
                    arrayOf(
                        "redirectUri" to instagramInfoModel.redirectUri,
                        "OauthInstagramResultKey" to oauthInstagramResultKey
                    )
                )
            }
        } else {
            findViewById<ThemeToolbar>(R.id.newToolbar).setTitle(
                getString(
                    R.string.TXT_Store_Instagram_Account_Review_Title
                )
            )
            findViewById<TextView>(R.id.instagramTitleView).text =
                getString(R.string.TXT_Store_Instagram_Account_Review_Title)
            findViewById<InfoEditTextView>(R.id.instagramAccountView).setContent(
                instagramInfoModel.username
            )
            findViewById<Group>(R.id.editGroup).visibility = View.VISIBLE
            findViewById<Group>(R.id.connectGroup).visibility = View.GONE


            // Re-authorising an existing account uses the same OAuth launch as a first connection.
            findViewById<TextView>(R.id.editButton).setOnClickListener {
                AnkoInternals.internalStartActivity(
                    this,
                    InstagramOauthActivity::class.java,
                    arrayOf(
                        "redirectUri" to instagramInfoModel.redirectUri,
                        "OauthInstagramResultKey" to oauthInstagramResultKey
                    )
                )

            }
            findViewById<TextView>(R.id.disconnectButton).setOnClickListener {
                openDisconnectDialog()
            }

        }
    }

    private fun initEvent() {

        // Toolbar navigation is routed through onBackPressed so that the result flag is posted
        // just as it is for the system back action.
        findViewById<ThemeToolbar>(R.id.newToolbar).navigationClicks().subscribe {
            onBackPressed()
        }.addTo()

        instagramSettingViewModel.instagramInfoLiveData.observe(
            this,
            Observer {
                when (it) {
                    is ApiResult.Loading -> showLoading()

                    is ApiResult.Error -> {
                        hideLoading()
                        // An error whose throwable has no message only hides the loading indicator
                        // and shows nothing.
                        it.throwable.message?.apply {
                            showMessageDialog(this)
                        }
                    }
                    is ApiResult.Success -> {
                        hideLoading()
                        val instagramInfoModel: InstagramInfoModel? = it.result
                        // Writes the fetched info into the shared account and republishes it
                        // through rxAccount so other observers see it. If the account is null this
                        // step is skipped, but the screen still updates below.
                        App.me.account?.apply {
                            this.instagramInfoModel = instagramInfoModel
                            this.instagramId = instagramInfoModel?.username
                            App.me.rxAccount.onNext(OptionalModel(this))
                        }
                        instagramInfoModel?.also {
                            updateData(instagramInfoModel)
                            // tokenExpired must be exactly false here. A null value therefore
                            // shows the review layout in updateData but does not trigger the
                            // automatic finish.
                            if (
                                instagramInfoModel.username.isNotEmpty() && instagramInfoModel.tokenExpired == false &&
                                actionType == InstagramSettingType.isOauth
                            ) {
                                instagramSettingResultKey?.apply {
                                    LiveEventBus.get(this, Boolean::class.java).post(true)
                                }
                                finish()
                            }
                        }
                    }
                    else -> {}
                }
            }
        )

        instagramSettingViewModel.instagramDisconnectLiveData.observe(
            this,
            Observer {
                when (it) {
                    is ApiResult.Loading -> showLoading()

                    is ApiResult.Error -> {
                        hideLoading()
                        it.throwable.message?.apply {
                            showMessageDialog(this)
                        }
                    }
                    is ApiResult.Success -> {
                        hideLoading()
                        // Clears the Instagram fields on the shared account and republishes it
                        // before telling the caller to reload.
                        App.me.account?.apply {
                            this.instagramInfoModel = null
                            this.instagramId = null
                            App.me.rxAccount.onNext(OptionalModel(this))
                        }
                        isReloadIGProductList = true

                        instagramSettingResultKey?.apply {
                            LiveEventBus.get(this, Boolean::class.java).post(true)
                        }
                        finish()
                    }
                    else -> {}
                }
            }
        )


    }

    /**
     * Builds a confirmation dialog from a custom layout. Confirming dismisses it and asks the view
     * model to disconnect, and the result then arrives through instagramDisconnectLiveData.
     */
    private fun openDisconnectDialog() {
        val dialog = this.let {
            MaterialDialog.Builder(this)
                .customView(R.layout.dialog_ig_disconnect, false)
                .build()
        }

        dialog.view.findViewById<TextView>(R.id.disconnectButton).setOnShakeProofClickListener {
                dialog.dismiss()
                instagramSettingViewModel.onDisconnectInstagram()
            }.addTo()

        dialog.view.findViewById<TextView>(R.id.cancelButton).setOnShakeProofClickListener {
                dialog.dismiss()
            }.addTo()

        dialog.show()
    }
}

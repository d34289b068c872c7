/*
 * Lets the user link a Google account and then opens merchant-center settings. initCommon sets up
 * GIDSignInManager with the client id and scopes from the view model's repository. The connect
 * button starts sign-in, and the result comes back in onActivityResult, which hands the account to
 * the view model. connectGoogleLiveData then shows a loader, an error dialog or the next screen.
 */
package com.garmerel.boutir.activity.google

import android.content.Intent
import android.os.Bundle
import com.google.android.gms.common.api.ApiException
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.viewModels.ConnectGoogleViewModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.manager.GIDSignInManager
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_connect_google.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class ConnectGoogleActivity : BasicActivity() {

    // view model
    private val connectGoogleViewModel: ConnectGoogleViewModel by viewModel()

    // manager
    private lateinit var googleManager: GIDSignInManager

    override fun setLayout(): Int? {
        return R.layout.activity_connect_google
    }

    /**
     * initCommon must run first because it assigns the lateinit googleManager, which the click
     * handlers, onActivityResult and onBackPressed all use.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // A null account posts nothing, while a failed sign-in throws ApiException into the
            // catch below.
            val signedInAccount = googleManager.getSignedInAccount(requestCode, resultCode, data)
            if (signedInAccount != null) {
                connectGoogleViewModel.postGoogleOauth(signedInAccount)
            }
        } catch (e: ApiException) {
            // This if governs the let below despite the comment line between them. So a dialog
            // appears for every status code except 12501, and only when the exception has a
            // localized message.
            if (e.statusCode != 12501)
            // some error
            e.localizedMessage?.let { showMessageDialog(it) }
        }
    }

    override fun onBackPressed() {
        // The toolbar back icon also routes here, so every way of leaving this screen signs out of
        // Google first.
        googleManager.signOut()
        super.onBackPressed()
    }

    // region => custom

    private fun initCommon() {
        connectGoogleButton
            .setShapeBackground(
                floatArrayOf(
                    2.toFloat(), 2.toFloat(), 2.toFloat(), 2.toFloat(),
                    2.toFloat(), 2.toFloat(), 2.toFloat(), 2.toFloat()
                )
            )

        googleManager = GIDSignInManager(this)
        // If the repository has no merchant-center model or no oauth data, setUp is skipped and
        // sign-in runs on an unconfigured manager.
        connectGoogleViewModel.temCreateAdRepository.merchantCenterModel?.oauth?.let {
            googleManager.setUp(
                it.clientId,
                it.getScopeArray()
            )
        }
    }

    private fun initEvent() {
        toolbar.leftIconView
            .setOnShakeProofClickListener {
                onBackPressed()
            }
            .addTo()

        connectGoogleButton
            .setOnShakeProofClickListener {
                googleManager.signIn()
            }
            .addTo()

        // Observed with this activity as lifecycle owner, so updates stop when the activity is
        // destroyed.
        connectGoogleViewModel.connectGoogleLiveData.observe(this) {
            when (it) {
                is Resource.Loading -> {
                    showLoading()
                }
                is Resource.Failure -> {
                    hideLoading()

                    // error
                    it.throwable.message?.let { applidedMessage ->
                        showMessageDialog(applidedMessage)
                    }
                }
                is Resource.Success -> {
                    hideLoading()

                    // success
                    startActivity<SettingMerchantCenterActivity>(
                        "SettingMCTaskKey" to it.data
                    )
                }
            }
        }
    }

    // endregion

}

/*
 * Shows the result of an FPS test and lets the user save the test's QR code image to device
 * storage. The image URL and test ID arrive as intent extras under the companion keys and are
 * copied into fields once in initCommon. Toolbar back and the save button are click streams
 * throttled to 500 ms and bound to the activity lifecycle. Saving requests storage and camera
 * permissions, downloads the image under a name derived from the test ID, and then offers to close
 * the screen.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import com.jakewharton.rxbinding4.view.clicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.downLoadImage
import com.garmerel.boutir.utils.FileUtils
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.theme.ThemeButton
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class FPSTesttingActivity : BasicActivity() {

    /**
     * An empty value means no URL was passed, and onDownLoadImage then does nothing.
     */
    private var qrCodeUrl: String = "" //QRCODEURLKEY
    /**
     * When empty, the saved image gets a timestamp name instead.
     */
    private var testId: String = "" //TESTIDKEY


    companion object {
        const val QRCODEURLKEY = "QRCODEURLKEY"
        const val TESTIDKEY = "TESTIDKEY"
        const val PAIDKEY = "PAIDKEY"
    }

    override fun setLayout() = R.layout.activity_fpstestting

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        // A missing extra leaves the empty default in place.
        intent.getStringExtra(QRCODEURLKEY)?.let { qrCodeUrl = it }
        intent.getStringExtra(TESTIDKEY)?.let { testId = it }
    }

    private fun initEvent() {
        // throttleFirst keeps the first click in each 500 ms window and drops repeats;
        // bindToLifecycle ends the subscription with the activity.
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .compose(provider.bindToLifecycle<Unit>())
            .subscribe {
                finish()
            })

        addTo(findViewById<ThemeButton>(R.id.saveImage).clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .compose(provider.bindToLifecycle<Unit>())
            .subscribe {
                onDownLoadImage()
            })

    }

    //region Save Image
    private fun onDownLoadImage() {
        if (qrCodeUrl.isEmpty()) {
            return
        }

        // requestEachCombined emits one combined result, which is granted only when all three
        // permissions are granted.
        addTo(rxPermissions.requestEachCombined(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ).subscribe { permission ->
            if (permission.granted) {
                // The app folder is prepared and temporary files are cleared before each download.
                FileUtils.initAppFileFolder(this)
                FileUtils.cleanFileWithTem()

                showLoading()
                // The format enum prints its name, so the extension is upper case: test ID "abc"
                // gives "abc.PNG".
                val fileName = "${System.currentTimeMillis()}.${Bitmap.CompressFormat.PNG}"
                var finalImageName = fileName
                // The test ID is preferred, so saving the same test again reuses one file name.
                if (testId.isNotEmpty()) {
                    finalImageName = "$testId.${Bitmap.CompressFormat.PNG}"
                }
                DataRepository.shared.downLoadImage(this, qrCodeUrl, finalImageName) { filePath, err ->
                    hideLoading()

                    if (null != err) {
                        showMessageDialog(err.message)
                        return@downLoadImage
                    }

                    // A missing path with no error ends silently; loading was already hidden
                    // above.
                    if (filePath.isNullOrEmpty()) {
                        return@downLoadImage
                    }

                    // Confirming closes the screen; declining keeps it open for another save.
                    showConfirmDialog(getString(R.string.TXT_STORE_Payment_FPS_Save_CodeImage_Dialog_Title), getString(R.string.TXT_STORE_Payment_FPS_Save_CodeImage_Dialog_Message)) {
                        if (it) {
                            finish()
                        }
                    }

                }
            } else {
                // On denial, the dialog's settings button opens this app's details page so the
                // permission can be granted by hand.
                showMessageDialog(R.string.TXT_MEMBER_Setting, R.string.TXT_APP_Cancel, R.string.TXT_APP_Msg_images_permission_android, View.OnClickListener {
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")
                        )
                    )
                })
            }
        })
    }
    //endregion
}

/*
 * Handles the banner upload menu of StoreEditActivity. Items 0 and 1 need a paid plan and camera
 * plus storage permissions, and item 2 opens StoreBannerActivity directly.
 */
package com.garmerel.boutir.activity.store

import android.Manifest
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.manager.isFreePlan
import org.jetbrains.anko.startActivity

/**
 * Holds the edit activity to reach its dialog, its permission requester and its subscription
 * tracking.
 */
class UploadBannerDialogCallback(private val activity: StoreEditActivity): MaterialDialog.ListCallback {

    override fun onSelection(dialog: MaterialDialog, itemView: View?, which: Int, text: CharSequence?) {
        when (which) {
            // Free-plan users get the dialog closed and an upgrade prompt instead of a permission
            // request.
            0 -> if (isFreePlan()) {
                activity.mDialog.dismiss()
                activity.showUpgradePlanDialog()
            } else {
                activity.addTo(activity.rxPermissions.requestEachCombined(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(BannerPermissionConsumer(activity)))
            }
            1 -> if (isFreePlan()) {
                activity.mDialog.dismiss()
                activity.showUpgradePlanDialog()
            } else {
                // Asks for the same permissions as item 0, but the result goes to the camera
                // consumer.
                activity.addTo(activity.rxPermissions.requestEachCombined(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(BannerCameraPermissionConsumer(activity)))
            }
            // Opening the banner screen has no plan or permission check.
            2 -> activity.startActivity<StoreBannerActivity>()
        }
    }
}

/*
 * On a granted permission, marks the banner as the image being picked and opens the system picker,
 * limited to image types, under request code 400. Any denial shows the activity's permission
 * dialog.
 */
package com.garmerel.boutir.activity.store

import android.content.Intent
import com.tbruyelle.rxpermissions3.Permission
import io.reactivex.rxjava3.functions.Consumer

class BannerPermissionConsumer(private val activity: StoreEditActivity) : Consumer<Permission> {
    override fun accept(t: Permission) {
        if (t.granted) {
            activity.mImagePicked = "banner"
            val pickPhotoIntent = Intent(Intent.ACTION_PICK)
            pickPhotoIntent.type = "image/*"
            activity.startActivityForResult(pickPhotoIntent, 400)
        } else if (!t.shouldShowRequestPermissionRationale) {
            activity.showPermissionDialog()
        } else {
            activity.showPermissionDialog()
        }
    }

}

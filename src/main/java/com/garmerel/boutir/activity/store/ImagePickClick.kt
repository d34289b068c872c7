/*
 * On click, requests camera and storage read/write permissions as one combined result and passes
 * it to PermissionImagePickConsumer. The subscription is handed to the activity through addTo.
 */
package com.garmerel.boutir.activity.store

import android.Manifest
import android.view.View

class ImagePickClick(private val activity: StoreEditActivity) : (View) -> Unit {

    override fun invoke(it: View) {
        activity.addTo(activity.rxPermissions.requestEachCombined(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(PermissionImagePickConsumer(activity)))
    }
}

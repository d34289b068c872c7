/*
 * On a granted combined permission, marks the profile image as being picked and asks the image
 * picker for a single image. Any denial shows the permission dialog.
 */
package com.garmerel.boutir.activity.store

import com.tbruyelle.rxpermissions3.Permission
import io.reactivex.rxjava3.functions.Consumer

internal class PermissionImagePickConsumer(private val activity: StoreEditActivity) : Consumer<Permission> {

    override fun accept(t: Permission) {
        if (t.granted) {
            activity.mImagePicked = "profile"
            // If imagePicker is null, the safe call skips picking, but the marker has already been
            // set.
            activity.imagePicker?.pickSingleImage(activity.PickSingleImageCallback())
        } else {
            activity.showPermissionDialog()
        }
    }

}

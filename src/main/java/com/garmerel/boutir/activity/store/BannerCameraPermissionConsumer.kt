/*
 * Handles the permission result for taking a banner photo with the camera. When permission is
 * granted, it marks the banner as the image being picked, creates a file for the photo and starts
 * the capture activity with request code 500, writing into that file. When permission is denied,
 * or the file can't be created, it shows the activity's permission dialog.
 */
package com.garmerel.boutir.activity.store

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.tbruyelle.rxpermissions3.Permission
import io.reactivex.rxjava3.functions.Consumer
import java.io.File
import java.io.IOException

class BannerCameraPermissionConsumer(private val activity: StoreEditActivity) : Consumer<Permission> {
    override fun accept(t: Permission) {
        if (t.granted) {
            // Set on the activity before capture starts. It stays "banner" until another consumer,
            // such as PermissionImagePickConsumer with "profile", overwrites it.
            activity.mImagePicked = "banner"
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // If no app on the device handles image capture, this whole block is skipped: nothing
            // is launched and no dialog appears.
            if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                var photoFile: File? = null
                try {
                    photoFile = activity.createImageFile()
                } catch (ex: IOException) {
                    Log.e("error", ex.toString())
                    activity.showPermissionDialog()
                }

                // photoFile is null here only when createImageFile threw, so capture never starts
                // without an output file.
                if (photoFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                    activity.startActivityForResult(takePictureIntent, 500)
                }
            }
        } else if (!t.shouldShowRequestPermissionRationale) {
            activity.showPermissionDialog()
        } else {
            activity.showPermissionDialog()
        }
    }

}

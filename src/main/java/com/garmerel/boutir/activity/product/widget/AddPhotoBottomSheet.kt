/*
 * Shows a bottom sheet of photo sources and sends each choice to an image picker, an external
 * image chooser or a video-edit screen. Results come back through the onPhotosPicked and
 * onYoutubeAdded callbacks. Construction inflates and wires everything at once, so callers set the
 * callbacks afterwards, before any tap. The host activity must forward its onActivityResult here
 * so that the picker and the two request codes get their results. setOnShowErrorListener must be
 * called before the external chooser path runs, because error reporting dereferences the listener
 * with !!.
 */
package com.garmerel.boutir.activity.product.widget

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.VideoEditActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.base.OnShowErrorMessageListener
import com.garmerel.boutir.widget.custom.ImagePicker

class AddPhotoBottomSheet(private val activity: BasicActivity) {

    companion object {
        /**
         * These request codes are passed to startActivityForResult and matched in
         * onActivityResult, where every result is also forwarded to the picker.
         */
        private const val RESULT_YOUTUBE = 103
        private const val RESULT_DROPBOX = 104
    }

    /**
     * This is taken from the dialog's content container in init so that show and dismiss can set
     * its state.
     */
    private lateinit var behavior: BottomSheetBehavior<*>
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * It is created at the end of init, so the click listeners' !! only run after it exists.
     */
    private var imagePicker: ImagePicker? = null
    /**
     * This is kept so setAddFromYoutubeOptionVisible can hide or show the option after init.
     */
    private lateinit var addFromYoutubeView: TextView

    /**
     * callback imagePicker 選擇照片回傳
     */
    var onPhotosPicked: ((List<Uri>) -> Unit)? = null

    /**
     * 選擇影片回傳, 或者是選擇cover圖
     */
    var onYoutubeAdded: ((videoUrl: String?, videoCoverUrl: String?) -> Unit)? = null

    /**
     * 選擇從 ig 加入照片時呼叫
     */
    var changeIGAddPhoto: (() -> Unit)? = null

    /**
     * error handle
     */
    private var showErrorListener: OnShowErrorMessageListener? = null

    init {
        this.init()
    }

    /**
     * It is called from the init block, so every lateinit field is set before any public method
     * can run.
     */
    private fun init() {
        bottomSheetDialog = BottomSheetDialog(activity)
        val sheetView: View =
            LayoutInflater.from(activity).inflate(R.layout.bottomsheet_add_product_photo, null)
        bottomSheetDialog.setContentView(sheetView)
        // BottomSheetBehavior.from needs the container the dialog wraps the content in, not the
        // inflated view itself.
        val parent = sheetView.parent as View
        behavior = BottomSheetBehavior.from(parent)

        val addFromIg = sheetView.findViewById<TextView>(R.id.addFromIgView)
        addFromIg.setOnClickListener {
            // This option calls its callback before dismissing; the other options dismiss first.
            changeIGAddPhoto?.invoke()
            bottomSheetDialog.dismiss()
        }
        val addFromLibrary = sheetView.findViewById<TextView>(R.id.addFromLibraryView)
        addFromLibrary.setOnClickListener {
            bottomSheetDialog.dismiss()
            imagePicker!!.pickMultipleImages(PickMultiImagesCallback())
        }
        val addFromDropbox = sheetView.findViewById<TextView>(R.id.addFromDropboxView)
        addFromDropbox.setOnClickListener {
            bottomSheetDialog.dismiss()
            showDropboxImageChooser()
        }
        val addFromCamera = sheetView.findViewById<TextView>(R.id.addFromCameraView)
        addFromCamera.setOnClickListener {
            bottomSheetDialog.dismiss()
            // This makes the same call as the library option; the chosen uris reach onPhotosPicked
            // through PickMultiImagesCallback.
            imagePicker!!.pickMultipleImages(PickMultiImagesCallback())
        }

        val addFromYoutube = sheetView.findViewById<TextView>(R.id.addFromYoutubeView)
        addFromYoutube.setOnClickListener {
            bottomSheetDialog.dismiss()
            val intent = Intent(activity, VideoEditActivity::class.java)
            // The result returns through the host activity to onActivityResult under
            // RESULT_YOUTUBE.
            activity.startActivityForResult(intent, RESULT_YOUTUBE)
        }
        this.addFromYoutubeView = addFromYoutube

        val addFromCancel = sheetView.findViewById<TextView>(R.id.cancelView)
        addFromCancel.setOnClickListener { bottomSheetDialog.dismiss() }

        imagePicker = ImagePicker.create(activity)
    }

    /**
     * It asks one package for an image through GET_CONTENT. When no activity resolves the intent,
     * it shows an error message instead.
     */
    private fun showDropboxImageChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setPackage("com.dropbox.android")
        intent.type = "image/*"
        if (intent.resolveActivity(activity.packageManager) != null) {
            // The single-image callback is set before launching so that processImage in
            // onActivityResult delivers the uri as a one-item list.
            imagePicker!!.setPickSingleImageCallback(object :
                ImagePicker.PickSingleImageCallback {
                override fun onImageReady(uri: Uri) {
                    onPhotosPicked?.invoke(listOf(uri))
                }

                override fun onCancel() {}
            })
            activity.startActivityForResult(intent, RESULT_DROPBOX)
        } else {
            showErrorListener!!.showMessage(
                activity.getString(
                    R.string.TXT_Product_Added_Dropbox_Tip
                )
            )
            Toast.makeText(activity, "Dropbox App not installed", Toast.LENGTH_LONG)
        }
    }

    fun getImagePicker(): ImagePicker? = imagePicker

    /**
     * The picker sees every result first. A cancelled result or an unknown code reaches only the
     * picker.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        imagePicker?.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RESULT_YOUTUBE && resultCode == Activity.RESULT_OK) {
            // An OK result is expected to carry an intent. Either extra may be null and is passed
            // on unchanged.
            val url = data!!.getStringExtra("YOUTUBE_URL")
            val cover = data.getStringExtra("EXTRA_YOUTUBE_THUMB")
            onYoutubeAdded?.let {
                it.invoke(url, cover)
            }
        }

        if (requestCode == RESULT_DROPBOX && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                try {
                    // Any exception here is replaced by the authorization error message, and
                    // onPhotosPicked is not called.
                    imagePicker!!.processImage(uri)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    showErrorListener!!.showMessage(activity.getString(R.string.TXT_APP_Dropbox_Authorized_Error))
                }
            }
        }
    }

    fun show() {
        bottomSheetDialog.show()
        // Forcing the expanded state right after show displays the whole option list at once.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun dismiss() {
        bottomSheetDialog.dismiss()
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    fun setAddFromYoutubeOptionVisible(visible: Boolean) {
        if (visible)
            addFromYoutubeView.visibility = View.VISIBLE
        else
            addFromYoutubeView.visibility = View.GONE
    }

    fun setOnShowErrorListener(showErrorListener: OnShowErrorMessageListener?) {
        this.showErrorListener = showErrorListener
    }

    /**
     * A cancel only logs; onPhotosPicked is not called.
     */
    private inner class PickMultiImagesCallback : ImagePicker.PickMultipleImageCallback {
        override fun onImagesReady(uris: ArrayList<Uri>) {
            onPhotosPicked?.invoke(uris)
        }

        override fun onCancel() {
            println("cancel")
        }
    }
}

/*
 * Runs the floating add button on the home screen and the menu of photo sources it opens. Tapping
 * the button toggles the menu: the screen is dimmed and blurred, the button turns, and each source
 * option widens and then fades in its label. Each option either starts the product editor with one
 * flag naming the source, or starts the parent-product filter for a result. create(HomeActivity)
 * binds every view and listener and uses the current account to choose which options are visible.
 * create(Activity) binds nothing, so on such an instance only the picker and result methods work;
 * the view-based ones throw on their uninitialized lateinit fields.
 */
package com.garmerel.boutir.activity.product.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.OnShowErrorMessageListener
import com.garmerel.boutir.activity.product.EditProductNewActivity
import com.garmerel.boutir.activity.product.ParentProductFilterNewActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ViewAnimationUtils
import com.garmerel.boutir.widget.NTextView
import com.garmerel.boutir.widget.custom.ImagePicker

import jp.wasabeef.blurry.Blurry

/**
 * The constructor is private, so instances come only from the companion's create methods.
 */
class AddProductView private constructor(private val activity: Activity) {

    private lateinit var addProductContainer: LinearLayout
    private lateinit var addPhotoOptionsLayout: LinearLayout
    private lateinit var addFromCameraView: NTextView
    private lateinit var addFromLibraryView: NTextView
    private lateinit var addFromDropboxView: NTextView
    private lateinit var addFromParent: NTextView
    private lateinit var addFromParentPink: NTextView
    private lateinit var addFromParentPurple: NTextView
    lateinit var addFromIgView: NTextView
    private lateinit var addProductFab: FloatingActionButton
    /**
     * Built once in init from the same activity that starts every intent here. Picked images come
     * back through this picker.
     */
    internal val imagePicker: ImagePicker
    /**
     * The menu's open state. Both the container's touch listener and the button's touch listener
     * read it to decide between show() and hide().
     */
    private var isShowing = false

    private var onPhotosPickedListener: OnPhotosPickedListener? = null
    private var messageListener: OnShowErrorMessageListener? = null

    init {
        imagePicker = ImagePicker.create(activity)
    }

    /**
     * Starts the product editor with a single boolean extra and picks no image itself. The key
     * strings used by these three methods must match what the editor reads.
     */
    internal fun addFromDropbox() {
        val i = Intent(activity, EditProductNewActivity::class.java)
        i.putExtra("EXTRA_SHOW_DROPBOX_CHOOSER", true)
        activity.startActivity(i)
    }

    internal fun addFromLibrary() {
        val i = Intent(activity, EditProductNewActivity::class.java)
        i.putExtra("EXTRA_SHOW_LIBRARY", true)
        activity.startActivity(i)
    }

    internal fun addFromCamera() {
        val i = Intent(activity, EditProductNewActivity::class.java)
        i.putExtra("EXTRA_SHOW_CAERMA", true)
        activity.startActivity(i)
    }

    /**
     * Position 0, 1 or 2 comes from the three parent options wired in create. The result for
     * request code 1000 goes to the host activity, because onActivityResult here handles only
     * RESULT_DROPBOX and passes the rest to imagePicker.
     */
    internal fun addFromParent(position: Int) {
        val i = Intent(activity, ParentProductFilterNewActivity::class.java)
        i.putExtra("Parent Position", position)
        activity.startActivityForResult(i, 1000)
    }

    /**
     * Shows the button only when there is an account that can upload. Otherwise the visibility is
     * left unchanged, so a button already visible stays visible.
     */
    fun showFab() {
        if (App.me.account != null) {
            App.me.account!!.let {
                if (it.canUploadItem()) {
                    addProductFab.visibility = View.VISIBLE
                }
            }
        }
    }

    fun hideFab() {
        addProductFab.visibility = View.GONE
    }

    fun show() {
        isShowing = true

        // Returning true consumes every touch that reaches the dimmed container, and the first
        // ACTION_DOWN closes the menu. The options still get their own clicks, because children
        // see touches before the container.
        addProductContainer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (isShowing) {
                    hide()
                }
            }
            true
        }

        addProductContainer.setBackgroundResource(R.color.COLOR_Dim)
        addProductFab.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.COLOR_Black))

        // blur full screen
        Blurry.with(activity).radius(25).sampling(4).onto(activity.findViewById(R.id.blurView))

        // animate rotation
        addProductFab.animate().rotation(-45f).setDuration(ROTATE_ANIM_DURATION.toLong()).start()

        // The options must be visible before their animations start. hide() makes them INVISIBLE
        // again, not GONE.
        addPhotoOptionsLayout.visibility = View.VISIBLE
        // animate options
        addFromCameraView.animate().alpha(1f).setDuration(ALPHA_ANIM_DURATION.toLong()).start()
        // Each option widens over 300 ms with its label hidden. When the widening ends, the label
        // fades in over another 300 ms, so every label is fully shown about 600 ms after show().
        ViewAnimationUtils.expandHorizontally(addFromCameraView, EXPAND_ANIM_DURATION)
            .addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    addFromCameraView.textView.alpha = 0f
                }

                override fun onAnimationEnd(animation: Animator) {
                    addFromCameraView.textView.animate().alpha(1f).setDuration(ALPHA_ANIM_DURATION.toLong()).start()
                }
            })

        ViewAnimationUtils.expandHorizontally(addFromLibraryView, EXPAND_ANIM_DURATION)
            .addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    addFromLibraryView.textView.alpha = 0f
                }

                override fun onAnimationEnd(animation: Animator) {
                    addFromLibraryView.textView.animate().alpha(1f).setDuration(ALPHA_ANIM_DURATION.toLong()).start()
                }
            })

        ViewAnimationUtils.expandHorizontally(addFromDropboxView, EXPAND_ANIM_DURATION)
            .addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    addFromDropboxView.textView.alpha = 0f
                }

                override fun onAnimationEnd(animation: Animator) {
                    addFromDropboxView.textView.animate().alpha(1f).setDuration(ALPHA_ANIM_DURATION.toLong()).start()
                }
            })

        ViewAnimationUtils.expandHorizontally(addFromIgView, EXPAND_ANIM_DURATION)
            .addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    addFromIgView.textView.alpha = 0f
                }

                override fun onAnimationEnd(animation: Animator) {
                    addFromIgView.textView.animate().alpha(1f).setDuration(ALPHA_ANIM_DURATION.toLong()).start()
                }
            })
    }

    /**
     * Undoes show() step by step. Removing the touch listener lets touches on the now transparent
     * container pass through. The widened options are only hidden, not collapsed.
     */
    fun hide() {
        isShowing = false
        addProductContainer.setOnTouchListener(null)
        Blurry.delete(activity.findViewById(R.id.blurView))
        addProductFab.animate().rotation(0f).setDuration(ROTATE_ANIM_DURATION.toLong()).start()
        addPhotoOptionsLayout.visibility = View.INVISIBLE
        addProductFab.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.COLOR_Action_Red))
        addProductContainer.setBackgroundResource(R.color.COLOR_Tran)
    }

    fun pickMultipleImagesFromLibrary() {
        // The multiple-image callback hands its URIs straight to onPhotosPickedListener.
        imagePicker.pickMultipleImages(PickMultiImageCallback())
    }

    /**
     * Asks for any image through ACTION_GET_CONTENT, limited to the named package. When no
     * activity can handle that, a tip message is shown and nothing is launched.
     */
    fun showDropboxImageChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setPackage("com.dropbox.android")
        intent.type = "image/*"
        if (intent.resolveActivity(activity.packageManager) != null) {
            // The single-image callback is set before the launch, so it is in place when the
            // result comes back through onActivityResult. Picking a single image still reaches the
            // listener as a one-element list.
            imagePicker.setPickSingleImageCallback(object : ImagePicker.PickSingleImageCallback {
                override fun onCancel() {
                }

                override fun onImageReady(photoUri: Uri) {
                    onPhotosPickedListener?.onPhotosPicked(listOf(photoUri))
                }
            })
            activity.startActivityForResult(intent, RESULT_DROPBOX)
        } else {
            messageListener!!.showMessage(activity.getString(R.string.TXT_Product_Added_Dropbox_Tip))
        }
    }

    /**
     * The host activity must forward every result here. imagePicker sees every result first,
     * whatever its request code.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        imagePicker.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RESULT_DROPBOX && resultCode == Activity.RESULT_OK && data != null) {
            // A successful result with no data URI ends the handling silently.
            val dropboxImageUri = data.data ?: return
            try {
                imagePicker.processImage(dropboxImageUri)
            } catch (e: Exception) {
                e.printStackTrace()
                messageListener!!.showMessage(activity.getString(R.string.TXT_APP_Dropbox_Authorized_Error))
            }
        }

    }

    fun setOnPhotosPickedListener(onPhotosPickedListener: OnPhotosPickedListener?) {
        this.onPhotosPickedListener = onPhotosPickedListener
    }

    fun setOnShowErrorListener(listener: OnShowErrorMessageListener?) {
        this.messageListener = listener
    }

    /**
     * Inner class, so it reaches the outer onPhotosPickedListener when the picker delivers images.
     */
    private inner class PickMultiImageCallback : ImagePicker.PickMultipleImageCallback {
        override fun onImagesReady(photoUris: ArrayList<Uri>) {
            onPhotosPickedListener!!.onPhotosPicked(photoUris)
        }

        override fun onCancel() {
            // Cancelling the picker only prints to stdout; no listener is told.
            println("onCancel")
        }
    }

    /**
     * Receives every picked URI list, whether it came from the library picker or the chooser.
     */
    interface OnPhotosPickedListener {
        fun onPhotosPicked(photoUris: List<Uri>)
    }

    companion object {

        /**
         * All durations are in milliseconds, because they are passed to setDuration.
         */
        private const val ROTATE_ANIM_DURATION = 150
        private const val EXPAND_ANIM_DURATION = 300
        private const val ALPHA_ANIM_DURATION = 300
        /**
         * The request code must differ from the activity's other codes, such as the 1000 used for
         * parent results, or onActivityResult would confuse them.
         */
        private const val RESULT_DROPBOX = 105

        @JvmStatic
        fun create(activity: HomeActivity): AddProductView {
            val view = AddProductView(activity)

            view.addProductContainer = activity.findViewById(R.id.addProductContainer)
            view.addPhotoOptionsLayout = view.addProductContainer.findViewById(R.id.addPhotoOptionsLayout)
            view.addFromCameraView = view.addProductContainer.findViewById(R.id.addFromCameraView)
            view.addFromLibraryView = view.addProductContainer.findViewById(R.id.addFromLibraryView)
            view.addFromDropboxView = view.addProductContainer.findViewById(R.id.addFromDropboxView)
            view.addFromIgView = view.addProductContainer.findViewById(R.id.addFromIgView)
            view.addProductFab = view.addProductContainer.findViewById(R.id.addProductFab)
            view.addFromParent = view.addProductContainer.findViewById(R.id.addFromParentView)
            view.addFromParentPink = view.addProductContainer.findViewById(R.id.addFromParentViewPink)
            view.addFromParentPurple = view.addProductContainer.findViewById(R.id.addFromParentViewPurple)
            // Without an account the menu is the same as for an ordinary store: the own-source
            // options are shown and the parent options are hidden.
            if(App.me.account==null) {
                view.addFromParent.visibility = View.GONE
                view.addFromParentPink.visibility = View.GONE
                view.addFromParentPurple.visibility = View.GONE
                view.addFromCameraView.visibility = View.VISIBLE
                view.addFromLibraryView.visibility = View.VISIBLE
                view.addFromDropboxView.visibility = View.VISIBLE
                view.addFromIgView.visibility = View.VISIBLE
            } else if(App.me.account!!.isChildStore) {
                view.addFromParent.visibility = View.VISIBLE
                view.addFromCameraView.visibility = View.GONE
                view.addFromLibraryView.visibility = View.GONE
                view.addFromDropboxView.visibility = View.GONE
                view.addFromIgView.visibility = View.GONE
                view.addFromParent.setText(activity.getResources().getString(R.string.TXT_ITEM_Press_here_to_add))
                // With two or more groups, the pink option is labelled with groups[1] through the
                // Add_from format and the purple one is hidden. With one group or none, both are
                // hidden. groups[0] never labels an option.
                if (App.me.account!!.groups!!.size > 1) {
                    view.addFromParentPink.setText(String.format(activity.getResources().getString(R.string.TXT_ITEM_Add_from),
                        App.me.account!!.groups!!.get(1)))
                    view.addFromParentPurple.visibility = View.GONE
                } else {
                    if (App.me.account!!.groups!!.size > 2) {
                        view.addFromParentPink.setText(String.format(activity.getResources().getString(R.string.TXT_ITEM_Add_from),
                            App.me.account!!.groups!!.get(1)))
                        view.addFromParentPurple.setText(String.format(activity.getResources().getString(R.string.TXT_ITEM_Add_from),
                            App.me.account!!.groups!!.get(2)))
                    } else {
                        view.addFromParentPink.visibility = View.GONE
                        view.addFromParentPurple.visibility = View.GONE
                    }
                }
            } else {
                view.addFromParent.visibility = View.GONE
                view.addFromParentPink.visibility = View.GONE
                view.addFromParentPurple.visibility = View.GONE
                view.addFromCameraView.visibility = View.VISIBLE
                view.addFromLibraryView.visibility = View.VISIBLE
                view.addFromDropboxView.visibility = View.VISIBLE
                view.addFromIgView.visibility = View.VISIBLE
            }
            // On ACTION_DOWN the button shrinks to 0.9 scale; on ACTION_UP it returns to full size
            // and toggles the menu. Returning true consumes the touch, so the button needs no
            // click listener.
            view.addProductFab.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    view.addProductFab.animate().scaleX(0.9f).scaleY(0.9f).setDuration(ROTATE_ANIM_DURATION.toLong())
                        .start()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    view.addProductFab.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(ROTATE_ANIM_DURATION.toLong())
                        .start()
                    if(view.isShowing)
                        view.hide()
                    else
                        view.show()
                }
                true
            }

            view.addFromCameraView.setOnClickListener { _ -> view.addFromCamera() }
            view.addFromLibraryView.setOnClickListener { _ -> view.addFromLibrary() }
            view.addFromDropboxView.setOnClickListener { _ -> view.addFromDropbox() }
            // Positions 0, 1 and 2 match the plain, pink and purple parent options, and the pink
            // and purple labels come from groups[1] and groups[2].
            view.addFromParent.setOnClickListener { _-> view.addFromParent(0) }
            view.addFromParentPink.setOnClickListener { _-> view.addFromParent(1) }
            view.addFromParentPurple.setOnClickListener { _-> view.addFromParent(2) }

            return view
        }

        /**
         * Binds no views or listeners. On this instance, calling show(), hide(), showFab() or
         * hideFab() throws because their lateinit fields are uninitialized.
         */
        fun create(activity: Activity): AddProductView {
            return AddProductView(activity)
        }
    }
}

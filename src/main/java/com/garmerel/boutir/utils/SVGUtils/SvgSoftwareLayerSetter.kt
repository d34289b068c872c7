/*
 * Glide request listener for PictureDrawable loads. It sets the target view's layer type to match
 * the outcome, then passes the outcome to an optional GlideToVectorYouListener. On success the
 * view uses a software layer. On failure the layer type goes back to none.
 */
package com.garmerel.boutir.utils.SVGUtils

import android.graphics.drawable.PictureDrawable
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target

class SvgSoftwareLayerSetter(val listener: GlideToVectorYouListener? = null): RequestListener<PictureDrawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<PictureDrawable>?,
        isFirstResource: Boolean
    ): Boolean {
        // Assumes the request was loaded into an ImageView-backed target, so the cast needs that
        // target type.
        val view = (target as ImageViewTarget<*>).view
        view.setLayerType(View.LAYER_TYPE_NONE, null)
        listener?.onLoadFailed()
        // Returning false lets Glide go on with its normal handling, so the target still shows its
        // error drawable.
        return false
    }

    override fun onResourceReady(
        resource: PictureDrawable?,
        model: Any?,
        target: Target<PictureDrawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        val view = (target as ImageViewTarget<*>).view
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        listener?.onResourceReady()
        // Returning false lets Glide still hand the drawable to the target.
        return false
    }

}

package com.garmerel.boutir.utils.SVGUtils

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Entry point for SVG requests. It hands back Glide's own RequestManager and registers nothing,
 * so an SVG decoder (with SvgDrawableTransformCoder to turn SVG into PictureDrawable) must be
 * registered with Glide for as(PictureDrawable::class.java) requests to decode.
 */
object GlideApp {
    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)
}

/*
 * Turns a decoded SVG into a PictureDrawable that Glide can display. The SVG is drawn once into a
 * Picture, and that recorded picture is wrapped in a drawable and returned as a plain resource.
 */
package com.garmerel.boutir.utils.SVGUtils

import android.graphics.drawable.PictureDrawable
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder
import com.caverock.androidsvg.SVG

class SvgDrawableTransformCoder: ResourceTranscoder<SVG, PictureDrawable> {

    override fun transcode(
        toTranscode: Resource<SVG>,
        options: Options
    ): Resource<PictureDrawable> {
        val svg = toTranscode.get()
        // The options argument is not used; the picture is rendered with renderToPicture's default
        // sizing.
        val picture = svg.renderToPicture()
        val drawable = PictureDrawable(picture)
        return SimpleResource(drawable)
    }
}

/*
 * Callbacks that SvgSoftwareLayerSetter fires after an image load fails or succeeds.
 */
package com.garmerel.boutir.utils.SVGUtils

interface GlideToVectorYouListener {
    fun onLoadFailed()

    fun onResourceReady()
}

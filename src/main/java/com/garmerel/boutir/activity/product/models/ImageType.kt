/*
 * Marks an image as either a YouTube entry or a normal image.
 */
package com.garmerel.boutir.activity.product.models

enum class ImageType {
    YOUTUBE, NORMAL
}

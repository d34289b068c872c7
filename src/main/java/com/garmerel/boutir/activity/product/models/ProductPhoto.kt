/*
 * Describes one gallery item, either a plain photo or a YouTube video whose thumbnail sits in
 * photoUrl; the two factories set the fields for each kind.
 */
package com.garmerel.boutir.activity.product.models

data class ProductPhoto(
	var photoId: String = "",
	var imageType: ImageType = ImageType.NORMAL,
	var photoUrl: String = "",
	var youtubeUrl: String = "",
	var isVideo: Boolean = false
) {
	companion object {
		fun fromProductPhoto(photoId: String, photoUrl: String? = null): ProductPhoto {
			return ProductPhoto(
				photoId = photoId,
				imageType = ImageType.NORMAL,
				photoUrl = photoUrl ?: "",
				youtubeUrl = "",
				isVideo = false
			)
		}

		fun fromProductVideo(youtubeThumb: String, youtubeUrl: String): ProductPhoto {
			return ProductPhoto(
				photoId = "",
				imageType = ImageType.YOUTUBE,
				photoUrl = youtubeThumb,
				youtubeUrl = youtubeUrl,
				isVideo = true
			)
		}
	}
}

package com.garmerel.boutir.activity.order

import android.os.Bundle
import android.widget.ImageView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.utils.ImageUtils

/**
 * Shows one image full screen: a bank-transfer receipt or a photo of the order, whose address
 * OrderDetailsActivity passes as EXTRA_IMAGE_URL.
 */
class PhotoActivity : BasicActivity() {

    companion object {
        const val EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL"
    }

    override fun setLayout(): Int = R.layout.activity_photo

    override fun onBindView(savedInstanceState: Bundle?) {
        needBackButton = true
        intent.getStringExtra(EXTRA_IMAGE_URL)?.let { url ->
            ImageUtils.load(url, findViewById<ImageView>(R.id.photoView), ImageUtils.ImageType.fullSize)
        }
    }
}

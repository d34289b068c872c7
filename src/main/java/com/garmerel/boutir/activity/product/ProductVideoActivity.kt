package com.garmerel.boutir.activity.product

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.utils.ImageUtils
import kotlinx.android.synthetic.main.activity_product_video.*

/**
 * Shows a product's YouTube video: its cover (EXTRA_VIDEO_THUMB), and a tap plays the video
 * (EXTRA_IMAGE_URL, the video's address) in the YouTube app or the browser.
 */
class ProductVideoActivity : BasicActivity() {

    override fun setLayout(): Int = R.layout.activity_product_video

    override fun onBindView(savedInstanceState: Bundle?) {
        val videoUrl = intent.getStringExtra("EXTRA_IMAGE_URL").orEmpty()
        val thumbUrl = intent.getStringExtra("EXTRA_VIDEO_THUMB").orEmpty()
        if (thumbUrl.isNotEmpty()) {
            ImageUtils.load(thumbUrl, videoCoverView)
        }
        playView.setOnClickListener {
            if (videoUrl.isNotEmpty()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)))
            }
        }
        closeView.setOnClickListener { finish() }
    }
}

/*
 * Pages through a product's photos with a ViewPager whose adapter inflates one image page per
 * address. The pager starts on the photo named by EXTRA_IMAGE_URL. The description and share views
 * are shown or hidden from the boolean extras, and the share button sends the address of whichever
 * page is current.
 */
package com.garmerel.boutir.activity.product

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.widget.BasePagerAdapter
import com.garmerel.boutir.utils.ImageUtils
import kotlinx.android.synthetic.main.activity_product_photo.*

/**
 * Shows a product's photos full screen. Extras: EXTRA_IMAGE_URL (the photo shown first),
 * EXTRA_IMAGE_URLS (all photos of the product, to swipe through), EXTRA_CAN_SHARE (a share
 * button, default on), EXTRA_IS_SHOWN_DESCRIPTOIN with EXTRA_IMAGE_DESCRIPTION (the product's
 * description under the photo).
 */
class ProductPhotoActivity : BasicActivity() {

    override fun setLayout(): Int = R.layout.activity_product_photo

    override fun onBindView(savedInstanceState: Bundle?) {
        val imageUrl = intent.getStringExtra("EXTRA_IMAGE_URL").orEmpty()
        // When the list extra is missing, is not a list, or is empty, the pager falls back to the
        // single photo. An empty EXTRA_IMAGE_URL then gives one page with an empty address.
        @Suppress("UNCHECKED_CAST")
        val imageUrls = (intent.getSerializableExtra("EXTRA_IMAGE_URLS") as? List<String>)
            ?.takeIf { it.isNotEmpty() } ?: listOf(imageUrl)

        // Each page inflates view_simple_image and loads the address at its own position.
        photoViewPager.adapter = object : BasePagerAdapter(this) {
            override fun getCount(): Int = imageUrls.size
            override fun getLayoutId(position: Int): Int = R.layout.view_simple_image
            override fun onViewCreated(view: View, position: Int) {
                ImageUtils.load(imageUrls[position], view.findViewById<ImageView>(R.id.imageView))
            }
        }
        // indexOf gives -1 when the first photo is not in the list, so coerceAtLeast(0) starts at
        // the first page. For example, with urls [a, b, c] and imageUrl b, the pager opens on page
        // 1.
        photoViewPager.currentItem = imageUrls.indexOf(imageUrl).coerceAtLeast(0)

        if (intent.getBooleanExtra("EXTRA_IS_SHOWN_DESCRIPTOIN", false)) {
            descriptionView.text = intent.getStringExtra("EXTRA_IMAGE_DESCRIPTION").orEmpty()
            descriptionView.visibility = View.VISIBLE
        } else {
            descriptionView.visibility = View.GONE
        }

        shareView.visibility = if (intent.getBooleanExtra("EXTRA_CAN_SHARE", true)) View.VISIBLE else View.GONE
        shareView.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            // Shares the page showing at the time of the tap, not the photo that was opened first.
            shareIntent.putExtra(Intent.EXTRA_TEXT, imageUrls[photoViewPager.currentItem])
            // A null chooser title leaves the system's default title.
            startActivity(Intent.createChooser(shareIntent, null))
        }
        closeView.setOnClickListener { finish() }
    }
}

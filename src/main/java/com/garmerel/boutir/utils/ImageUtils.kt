/*
 * Loads remote images into an ImageView through Glide. A url whose last dot-separated part is
 * "svg" goes to a PictureDrawable request, and any other url goes to a request that carries the
 * stored access token as a header. ImageType chooses a size suffix that is appended to the url
 * before that request is built. Load listeners hide the view on failure when asked, and show it
 * again on success. loadBitmap downloads a bitmap off the main thread, writes it to a JPEG file
 * with createImageFile and emits that file's Uri.
 */
package com.garmerel.boutir.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.LogManager
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.util.ImageTools
import com.garmerel.boutir.util.Ran
import com.garmerel.boutir.utils.SVGUtils.GlideApp

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    enum class ImageType {
        raw,
        rawNoTransform,
        thumbnail,
        fitScreen,
        fullSize
    }

    /**
     * @param isHiddenWhenFailed : hidden image if load failed
     */
    fun loadImage(url: String, imageView: ImageView, type: ImageType = ImageType.raw, isHiddenWhenFailed: Boolean = false) {
        // Only the text after the last dot is compared, and the match is case-sensitive. For
        // example, "a/b.svg" routes to loadSVG, but "a/b.svg?x=1" (last part "svg?x=1") and
        // "a/b.SVG" both go to load.
        val array = url.split(".")
        if (array.last() == "svg") {
            loadSVG(url, imageView, isHiddenWhenFailed)
        } else {
            load(url, imageView, type, isHiddenWhenFailed)
        }
    }

    /**
     * A null or empty url clears imageView, and hides it when isHiddenWhenFailed.
     */
    fun load(url: String?, imageView: ImageView, type: ImageType = ImageType.raw, isHiddenWhenFailed: Boolean = false, isCircle: Boolean = false) {
        // The parameter is shadowed by a non-null var so that size suffixes can be appended. A
        // null or empty url returns here, after clearImage, and no request is started.
        var url: String = if (url.isNullOrEmpty()) {
            clearImage(imageView, isHiddenWhenFailed)
            return
        } else {
            url
        }
        when (type) {
            ImageType.thumbnail -> {
                url += "=s270"
            }

            ImageType.fitScreen -> {
                val height = App.me.resources.displayMetrics.heightPixels
                url += "=s${height}"
            }

            ImageType.fullSize -> {
                url += "=s0"
            }

            // This branch starts its own request without the token header. Execution then
            // continues to the header request below, which targets the same ImageView.
            ImageType.rawNoTransform -> {
                Glide.with(imageView.context)
                    .load(url)
                    .apply(RequestOptions().dontTransform())
                    .into(imageView)
            }

            else -> {
            }
        }
        LogManager.shared.info("Load Image: ${url}")
        // The token is read from preferences on every call, so the header carries whatever token
        // is stored at that moment.
        val token = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
        val header: GlideUrl = GlideUrl(
            url, LazyHeaders.Builder()
                .addHeader("X-Boutir-Access-Token", token)
                .build()
        )
        // When isCircle is false, an empty RequestOptions is applied, so the only option this
        // request gets is the circle crop.
        Glide.with(imageView.context)
            .load(header)
            .apply(if (isCircle) RequestOptions.circleCropTransform() else RequestOptions())
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    if (isHiddenWhenFailed) {
                        imageView.visibility = View.GONE
                    }
                    // Returning false lets Glide go on with its normal failure handling on the
                    // target, so this listener only adds the visibility change.
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // A view hidden by an earlier failure or by clearImage is made visible again
                    // once an image arrives. This matters when the same view is reused for several
                    // urls.
                    if (imageView.visibility == View.GONE) {
                        imageView.visibility = View.VISIBLE
                    }
                    return false
                }
            })
            .into(imageView)
    }

    /**
     * A null or empty url shows placeholder, and hides imageView when isHiddenWhenFailed.
     */
    fun load(url: String?, imageView: ImageView, placeholder: Int, type: ImageType = ImageType.raw, isHiddenWhenFailed: Boolean = false) {
        // This overload works like the one above, with a placeholder resource added. It has no
        // circle-crop option.
        var url: String = if (url.isNullOrEmpty()) {
            clearImage(imageView, isHiddenWhenFailed)
            // clearImage has just set a null drawable, so the placeholder is set afterwards to
            // leave it showing. The view may still be GONE if isHiddenWhenFailed is true.
            imageView.setImageResource(placeholder)
            return
        } else {
            url
        }
        when (type) {
            ImageType.thumbnail -> {
                url += "=s270"
            }

            ImageType.fitScreen -> {
                val height = App.me.resources.displayMetrics.heightPixels
                url += "=s${height}"
            }

            ImageType.fullSize -> {
                url += "=s0"
            }

            ImageType.rawNoTransform -> {
                Glide.with(imageView.context)
                    .load(url)
                    .apply(RequestOptions().dontTransform())
                    .into(imageView)
            }

            else -> {
            }
        }
        LogManager.shared.info("Load Image: ${url}")
        val token = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
        val header = GlideUrl(
            url, LazyHeaders.Builder()
                .addHeader("X-Boutir-Access-Token", token)
                .build()
        )
        // The placeholder set further down in this chain is shown while the request is pending.
        Glide.with(imageView.context)
            .load(header)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    if (isHiddenWhenFailed) {
                        imageView.visibility = View.GONE
                    }
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    if (imageView.visibility == View.GONE) {
                        imageView.visibility = View.VISIBLE
                    }
                    return false
                }
            })
            .placeholder(placeholder)
            .into(imageView)
    }

    /**
     * Clearing the view's Glide request first keeps a pending load from putting its image into the
     * view after it has been emptied.
     */
    private fun clearImage(imageView: ImageView, isHiddenWhenFailed: Boolean) {
        Glide.with(imageView.context).clear(imageView)
        imageView.setImageDrawable(null)
        if (isHiddenWhenFailed) {
            imageView.visibility = View.GONE
        }
    }

    /**
     * The request goes through GlideApp decoded as a PictureDrawable. It adds no access-token
     * header and no size suffix, and the listener handles visibility the same way as in load.
     */
    fun loadSVG(url: String, imageView: ImageView, isHiddenWhenFailed: Boolean = false) {
        val svTarget = GlideApp
            .with(imageView.context)
            .`as`(PictureDrawable::class.java)
        svTarget.load(Uri.parse(url))
            .listener(object : RequestListener<PictureDrawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<PictureDrawable>?, isFirstResource: Boolean): Boolean {
                    if (isHiddenWhenFailed) {
                        imageView.visibility = View.GONE
                    }
                    return false
                }

                override fun onResourceReady(resource: PictureDrawable?, model: Any?, target: Target<PictureDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    if (imageView.visibility == View.GONE) {
                        imageView.visibility = View.VISIBLE
                    }
                    return false
                }
            })
            .into(imageView)
    }

    /**
     * get() blocks until the image has been downloaded. subscribeOn(io) keeps that wait off the
     * main thread, and results are delivered on the main thread. The bitmap is requested at width
     * by height, 480 by 640 by default, and disk caching is turned off for it.
     */
    fun loadBitmap(url: String, width: Int = 480, height: Int = 640): Observable<Uri> {
        return Observable.create<Uri> { emitter ->
            // We download image and save to a file
            Glide.with(Toolbox.appContext)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .addListener(object : RequestListener<Bitmap?> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>?, isFirstResource: Boolean): Boolean {
                        // The failure is passed to the subscriber as an error, so it gets no Uri.
                        emitter.onError(BTThrowable("load image failed"))
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // When the resource is null, the Observable completes without emitting
                        // anything. Otherwise it emits exactly one Uri before completing.
                        resource?.let {
                            val file = createImageFile(it)
                            val uri = FileUtils.getFileUri(file.absolutePath)
                            emitter.onNext(uri)
                        }
                        emitter.onComplete()
                        return false
                    }
                })
                .submit(width, height)
                .get()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun oncleanMemroy(context: Context) {
        // Glide's memory cache is cleared. Glide requires this call to be made on the main thread.
        Glide.get(context).clearMemory();
    }

    fun onTrimMemory(context: Context, level: Int) {
        // level is passed to Glide unchanged, so callers should pass the value they received in a
        // memory-trim callback.
        Glide.get(context).trimMemory(level)
    }

    /**
     * The bitmap is saved at quality 100 under a random name in the share_photos folder of the app
     * file directory. The returned Uri comes from ImageTools.
     */
    fun bitmapToUri(bitmap: Bitmap): Uri {
        return ImageTools.saveToFile(
            /*bitmap = */
            bitmap,
            /*folderFile = */File(App.me.appFileDir, "share_photos"),
            /*filename = */Ran.ranStr(),
            /*compression = */100
        )
    }

    fun createImageFile(bitmap: Bitmap): File {
        val storageDir = Toolbox.appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The file gets a random prefix and the suffix ".JPEG", taken from the enum constant's
        // name. If getExternalFilesDir returns null, File.createTempFile uses the system temp
        // directory instead.
        val image = File.createTempFile(
            Ran.ranStr(),  /* prefix */
            "." + Bitmap.CompressFormat.JPEG.name,  /* suffix */
            storageDir /* directory */
        )
        val output = FileOutputStream(image)
        // The bitmap is written at maximum JPEG quality. The stream is flushed and closed before
        // the file is returned, so the file is complete when its Uri is built.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
        output.flush()
        output.close()
        return image
    }
}

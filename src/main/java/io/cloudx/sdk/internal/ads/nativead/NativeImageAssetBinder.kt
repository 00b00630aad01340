/*
 * Puts a native ad image into an ImageView in one of three ways: from a drawable directly, from a
 * local uri through setImageURI, or by downloading an http or https uri. The view's tag holds the
 * uri of a pending download. bind sets or clears that tag, and the coroutine started by fetchInto
 * checks it before setting the bitmap, so only the latest bind for a view takes effect. The
 * network call and the decode run in the IO context through the shared HTTP client, and the result
 * is applied back in the main scope.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView

import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext

import kotlinx.coroutines.launch

import okhttp3.Request

/**
 * Binds a native image asset into an [ImageView]: its drawable if it has one, else its uri.
 * Remote (http/https) uris, as the SDK's own native ads carry, are fetched in the background and
 * set once decoded, unless the view was bound to another image meanwhile.
 */
internal object NativeImageAssetBinder {

    private val logger = CXLogger.forComponent("NativeImageAssetBinder")
    /**
     * Shared by every fetch; fetchInto leaves it only for the network call and decode inside
     * withIOContext.
     */
    private val scope = ThreadUtils.createMainScope("NativeImageAssetBinder")

    /** Returns false when there is no view or nothing to show in it. */
    fun bind(imageView: ImageView?, image: CloudXNativeAdImage?): Boolean {
        if (imageView == null || image == null) return false
        image.drawable?.let {
            // Clearing the tag means a download still running for this view no longer matches, so
            // its bitmap is dropped.
            imageView.tag = null
            imageView.setImageDrawable(it)
            return true
        }
        val uri = image.uri ?: return false
        val scheme = uri.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") {
            // Emptied first so the previous image does not stay visible during the download; true
            // is returned even though the download may still fail.
            imageView.setImageDrawable(null)
            // The tag marks which image the view waits for; a later bind replaces it.
            imageView.tag = uri
            fetchInto(imageView, uri)
            return true
        }
        imageView.tag = null
        imageView.setImageURI(uri)
        // Success is judged by whether the view ended up with a drawable after setImageURI.
        return imageView.drawable != null
    }

    private fun fetchInto(imageView: ImageView, uri: Uri) {
        val client = CloudXHttpClient.instance(imageView.context)
        scope.launch {
            val bitmap = try {
                withIOContext {
                    // A non-successful response or a body that does not decode yields null; use
                    // closes the response in every case.
                    client.newCall(Request.Builder().url(uri.toString()).build()).execute().use { response ->
                        if (!response.isSuccessful) null
                        else response.body?.byteStream()?.let(BitmapFactory::decodeStream)
                    }
                }
            } catch (e: Exception) {
                logger.w("Image fetch failed for $uri: ${e.message}")
                null
            }
            // If bind ran again for this view with another image meanwhile, the tag differs and
            // this bitmap is discarded.
            if (bitmap != null && imageView.tag == uri) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}

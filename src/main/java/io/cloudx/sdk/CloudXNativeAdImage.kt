/*
 * Holds a native ad image as an optional drawable and/or URI.
 */
package io.cloudx.sdk

import android.graphics.drawable.Drawable
import android.net.Uri

class CloudXNativeAdImage(val drawable: Drawable? = null, val uri: Uri? = null)

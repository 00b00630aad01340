@file:JvmName("CloudXAdSizeKt")

package io.cloudx.sdk

/**
 * Maps a fixed-size format to its intrinsic inline size in dp. Any other format resolves to
 * [CloudXAdSize.ZERO].
 */
internal fun CloudXAdFormat.defaultAdSize(): CloudXAdSize =
    when (name) {
        "BANNER" -> CloudXAdSize(320, 50)
        "MREC" -> CloudXAdSize(300, 250)
        else -> CloudXAdSize.ZERO
    }

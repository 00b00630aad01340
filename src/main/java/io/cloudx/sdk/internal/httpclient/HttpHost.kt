package io.cloudx.sdk.internal.httpclient

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Host of this http(s) URL, or null when it is not one. */
internal fun String.toHttpHostOrNull(): String? = toHttpUrlOrNull()?.host

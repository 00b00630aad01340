@file:JvmName("FillSourceNotifierKt")

package io.cloudx.sdk.internal.ads.coordinator

import android.annotation.SuppressLint

/**
 * Reads the `debug.cloudx.fillsource` flag: SystemProperties first, then
 * System.getProperty as a fallback. Enabled when the value is "1".
 */
@SuppressLint("PrivateApi")
fun readFillSourceDebugFlag(): Boolean {
    // Any reflection failure yields null and falls back to the JVM property; a blank
    // SystemProperties value is not null, so it does not fall back.
    val v: String? = runCatching {
        val cls = Class.forName("android.os.SystemProperties")
        val getter = cls.getMethod("get", String::class.java, String::class.java)
        getter.invoke(null, "debug.cloudx.fillsource", "") as? String
    }.getOrNull() ?: System.getProperty("debug.cloudx.fillsource")
    // Only the exact value "1" enables the flag; "true" or " 1" do not.
    return v == "1"
}

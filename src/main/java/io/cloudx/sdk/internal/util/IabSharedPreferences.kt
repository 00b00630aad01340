package io.cloudx.sdk.internal.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's default SharedPreferences (`<package>_preferences`), where consent management
 * platforms store the IAB strings (`IABTCF_*`, `IABGPP_*`, `IABUSPrivacy_String`).
 */
internal fun Context.createIabSharedPreferences(): SharedPreferences =
    applicationContext.getSharedPreferences("${packageName}_preferences", Context.MODE_PRIVATE)

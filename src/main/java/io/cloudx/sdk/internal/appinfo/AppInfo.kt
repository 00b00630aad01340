package io.cloudx.sdk.internal.appinfo

/**
 * Internal data class representing application information.
 *
 * This class holds basic information about the app, including the package name,
 * app version, and version code. It is used internally by [AppInfoProvider] to store
 * and return app-related data.
 */
internal data class AppInfo(
    val packageName: String,
    val appVersion: String,
    val versionCode: String
)

package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File
import org.json.JSONObject

private const val CACHE_DIR = "cloudx_config_cache_dir"

private const val CACHE_FILE = "cloudx_config_cache"

/**
 * Stores the last successful config JSON body, keyed by appKey + sdkVersion.
 * The cache is single-entry: a newer write overwrites any older one.
 */
internal class ConfigCacheStore(private val dir: File) {

    private val logger = CXLogger.forComponent("ConfigCacheStore")

    private val file: File
        get() = File(dir, CACHE_FILE)

    /**
     * Returns the cached raw JSON, only if [appKey] and [sdkVersion] both match what was stored.
     * On mismatch or parse failure, wipes the cache and returns null.
     */
    fun read(appKey: String, sdkVersion: String): String? {
        // A missing file is a plain miss and is left alone; only a mismatched or unreadable file
        // gets wiped.
        if (!file.exists()) return null
        return try {
            val root = JSONObject(file.readText())
            if (root.optString(KEY_APP_KEY) != appKey) {
                wipe()
                return null
            }
            // Any change of SDK version drops the old entry, so a body from one SDK version is
            // never handed to another.
            if (root.optString(KEY_SDK_VERSION) != sdkVersion) {
                wipe()
                return null
            }
            // An absent or empty body counts as a miss but is not wiped.
            root.optString(KEY_BODY).takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            logger.w("Failed to read config cache; wiping and treating as miss", throwable = e)
            wipe()
            null
        }
    }

    fun write(appKey: String, sdkVersion: String, rawJson: String) {
        // Creating the directory sits outside the try, so a failure here reaches the caller
        // instead of being logged.
        ensureDir()
        try {
            val root = JSONObject().apply {
                put(KEY_APP_KEY, appKey)
                put(KEY_SDK_VERSION, sdkVersion)
                put(KEY_BODY, rawJson)
            }
            // The whole entry is rewritten in one file, so a later write replaces the earlier app
            // key, version and body together.
            file.writeText(root.toString())
        } catch (e: Exception) {
            logger.w("Failed to write config cache", throwable = e)
        }
    }

    fun wipe() {
        try {
            file.delete()
        } catch (e: Exception) {
            logger.w("Failed to wipe config cache", throwable = e)
        }
    }

    private fun ensureDir() {
        if (!dir.exists()) dir.mkdirs()
    }

    companion object {
        private const val KEY_APP_KEY = "appKey"
        private const val KEY_SDK_VERSION = "sdkVersion"
        private const val KEY_BODY = "body"

        /**
         * Both calls to instance share this one store, whichever context they pass.
         */
        private val singleton = ContextSingleton { context ->
            // `noBackupFilesDir` excludes the cache from Android automatic backup.
            // Use the application context so the singleton does not pin an
            // Activity/Service for the lifetime of the SDK.
            ConfigCacheStore(File(context.applicationContext.noBackupFilesDir, CACHE_DIR))
        }

        fun instance(context: Context): ConfigCacheStore = singleton.get(context)
    }
}

package io.cloudx.sdk

/**
 * CloudX SDK initialization configuration. Can be constructed using [builder].
 *
 * The class indicates the SDK that the calling app is using an official or forked plugin.
 *
 * @property appKey The initialization key from the CloudX dashboard. Required for
 *                  `CloudX.initialize(CloudXInitializationConfiguration, CloudXInitializationListener)`
 * @property pluginVersion SDK plugin version indicates that the SDK is used through the official or
 *                         custom forked plugin. Null if the SDK is a pure Android implementation with no plugins.
 */
public class CloudXInitializationConfiguration private constructor(
    public val appKey: String,
    public val pluginVersion: String?,
) {
    /**
     * CloudX SDK initialization configuration builder.
     *
     * @param appKey The initialization key from the CloudX dashboard.
     */
    public class Builder(private val appKey: String) {

        /**
         * Stays null unless setPluginVersion is called, which marks a pure Android integration
         * with no plugin.
         */
        private var pluginVersion: String? = null

        /**
         * Specifies the SDK plugin version. Use null if the SDK is used through a Native Android app and not through a plugin.
         *
         * @param pluginVersion Unified plugin version.
         * @return Builder object
         */
        public fun setPluginVersion(pluginVersion: String): Builder = apply {
            // Takes a non-null value and cannot clear it again, so a builder that once set a
            // version always builds with that version.
            this.pluginVersion = pluginVersion
        }

        /**
         * Builds a new instance of [CloudXInitializationConfiguration].
         *
         * @return Configuration object.
         */
        public fun build(): CloudXInitializationConfiguration = CloudXInitializationConfiguration(
            appKey, pluginVersion
        )
    }

    /**
     * Lets Java callers write CloudXInitializationConfiguration.builder(key) without going through
     * Companion. The private constructor makes this builder the only way to create an instance.
     */
    public companion object {

        /**
         * Constructs a new instance of [Builder] with the given [appKey].
         *
         * @param appKey SDK initialization key.
         */
        @JvmStatic
        public fun builder(appKey: String): Builder = Builder(appKey)
    }
}

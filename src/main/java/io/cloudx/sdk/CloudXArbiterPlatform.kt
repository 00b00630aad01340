package io.cloudx.sdk

/**
 * Known platform names. Some platforms may return these names, but custom values can be used.
 */
public abstract class CloudXArbiterPlatform protected constructor() {

    /**
     * The platform name.
     */
    public abstract val name: String

    /**
     * Equality rests on the name alone, so a custom instance with name "ADMOB" equals ADMOB even
     * though it is a different object.
     */
    override fun equals(other: Any?): Boolean =
        other is CloudXArbiterPlatform && other.name == name

    /**
     * Hashes the same name that equals compares, keeping equal platforms in the same hash bucket.
     */
    override fun hashCode(): Int =
        name.hashCode()

    override fun toString(): String =
        name

    /**
     * Known platform names. Some platforms may return these names, but custom values can be used.
     */
    public companion object {

        /**
         * CloudX.
         */
        @JvmStatic
        public val CLOUDX: CloudXArbiterPlatform = of("CLOUDX")

        /**
         * LevelPlay.
         */
        @JvmStatic
        public val LEVELPLAY: CloudXArbiterPlatform = of("LEVELPLAY")

        /**
         * PubMatic.
         */
        @JvmStatic
        public val PUBMATIC: CloudXArbiterPlatform = of("PUBMATIC")

        /**
         * AdMob.
         */
        @JvmStatic
        public val ADMOB: CloudXArbiterPlatform = of("ADMOB")

        /**
         * Google Ad Manager.
         */
        @JvmStatic
        public val GAM: CloudXArbiterPlatform = of("GAM")

        /**
         * Custom platform.
         */
        @JvmStatic
        public val CUSTOM: CloudXArbiterPlatform = of("CUSTOM")

        /**
         * No platform.
         */
        @JvmStatic
        public val NONE: CloudXArbiterPlatform = of("NONE")

        /**
         * The name is stored exactly as given, with no case change, so "admob" and "ADMOB" are
         * different platforms.
         */
        private fun of(platformName: String) = object : CloudXArbiterPlatform() {
            override val name: String = platformName
        }
    }
}

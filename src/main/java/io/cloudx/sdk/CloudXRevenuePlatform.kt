package io.cloudx.sdk

/**
 * Monetization platform / ad server identity for revenue data.
 * Predefined values cover common platforms; [custom] creates a platform with any other name.
 */
public abstract class CloudXRevenuePlatform protected constructor() {
    public abstract val name: String

    /**
     * Equality goes by name only, so a custom platform named "AdMob" equals ADMOB. These overrides
     * are final so no subclass can break that rule.
     */
    final override fun equals(other: Any?): Boolean =
        other is CloudXRevenuePlatform && other.name == name

    final override fun hashCode(): Int = name.hashCode()

    final override fun toString(): String = name

    public companion object {
        @JvmStatic
        public val ADMOB: CloudXRevenuePlatform = of("AdMob")
        @JvmStatic
        public val GAM: CloudXRevenuePlatform = of("GAM")
        @JvmStatic
        public val INMOBI: CloudXRevenuePlatform = of("InMobi")
        @JvmStatic
        public val TOPON: CloudXRevenuePlatform = of("TopOn")

        /** Trims leading/trailing whitespace before wrapping the string in a new instance. */
        @JvmStatic
        public fun custom(name: String): CloudXRevenuePlatform = of(name.trim())

        /**
         * Each call makes a new anonymous instance; identity comparison (===) can differ even when
         * equals is true.
         */
        private fun of(label: String): CloudXRevenuePlatform =
            object : CloudXRevenuePlatform() {
                override val name: String = label
            }
    }
}

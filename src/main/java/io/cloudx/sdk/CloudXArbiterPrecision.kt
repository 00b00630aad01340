package io.cloudx.sdk

/**
 * Known precision names. Some platforms may return these names, but custom values can be used.
 */
public abstract class CloudXArbiterPrecision protected constructor() {

    /**
     * The precision name. Stored in uppercase.
     */
    public abstract val name: String

    /**
     * Names are uppercased on creation, so of("exact") equals EXACT.
     */
    override fun equals(other: Any?): Boolean =
        other is CloudXArbiterPrecision && other.name == name

    override fun hashCode(): Int =
        name.hashCode()

    override fun toString(): String =
        name

    /**
     * Known precision names.
     * Some platforms may return these names, but custom values can be used.
     */
    public companion object {

        /**
         * Publisher defined
         */
        @JvmStatic
        public val PUBLISHER_DEFINED: CloudXArbiterPrecision = of("PUBLISHER_DEFINED")

        /**
         * Exact
         */
        @JvmStatic
        public val EXACT: CloudXArbiterPrecision = of("EXACT")

        /**
         * Estimated
         */
        @JvmStatic
        public val ESTIMATED: CloudXArbiterPrecision = of("ESTIMATED")

        /**
         * Undefined
         */
        @JvmStatic
        public val UNDEFINED: CloudXArbiterPrecision = of("UNDEFINED")

        /**
         * Creates a precision with the given name. The name is stored in uppercase.
         */
        @JvmStatic
        public fun of(name: String): CloudXArbiterPrecision {
            // The parameter is copied to a local first because inside the anonymous object `name`
            // would refer to the overriding property itself.
            val rawName = name
            return object : CloudXArbiterPrecision() {
                /**
                 * Uppercasing uses the invariant locale, so the result does not depend on the
                 * device language.
                 */
                override val name: String = rawName.uppercase()
            }
        }
    }
}

/*
 * Represents revenue precision as a name-keyed value: equals, hashCode and toString use only the
 * name, so any two instances with the same label are interchangeable. The companion exposes four
 * predefined values.
 */
package io.cloudx.sdk

/**
 * Precision of the revenue value.
 */
public abstract class CloudXRevenuePrecision protected constructor() {
    public abstract val name: String

    final override fun equals(other: Any?): Boolean =
        other is CloudXRevenuePrecision && other.name == name

    final override fun hashCode(): Int = name.hashCode()

    final override fun toString(): String = name

    public companion object {
        @JvmStatic
        public val EXACT: CloudXRevenuePrecision = of("exact")
        @JvmStatic
        public val ESTIMATED: CloudXRevenuePrecision = of("estimated")
        @JvmStatic
        public val PUBLISHER_DEFINED: CloudXRevenuePrecision = of("publisher_defined")
        @JvmStatic
        public val UNDEFINED: CloudXRevenuePrecision = of("undefined")

        /**
         * Each call wraps the label in a fresh anonymous subclass, so it is the name-based
         * equality that makes separately created instances with one label compare equal.
         */
        private fun of(label: String): CloudXRevenuePrecision =
            object : CloudXRevenuePrecision() {
                override val name: String = label
            }
    }
}

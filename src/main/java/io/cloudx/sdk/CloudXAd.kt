package io.cloudx.sdk

/**
 * Implementers must supply the properties below; the last three have defaults, so overriding
 * them is optional.
 */
interface CloudXAd {
    val adFormat: CloudXAdFormat
    val adUnitId: String
    /**
     * Nullable, so an ad may carry no placement.
     */
    val placement: String?
    val networkName: String
    val networkPlacement: String?
    val revenue: Double
    /** Returns the revenue precision. Defaults to "estimated". */
    val revenuePrecision: String get() = "estimated"
    /** Returns additional key-value pairs for this ad. Defaults to an empty map. */
    val adValues: Map<String, String> get() = emptyMap()
    /** Returns native ad assets, or null by default. */
    val nativeAd: CloudXNativeAd? get() = null
}

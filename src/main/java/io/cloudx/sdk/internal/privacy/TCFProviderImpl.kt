package io.cloudx.sdk.internal.privacy

/**
 * Shared preference key names; they must match the stored keys exactly.
 */
const val IABTCF_gdprApplies = "IABTCF_gdprApplies"
const val IABTCF_TCString = "IABTCF_TCString"

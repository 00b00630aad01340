package io.cloudx.sdk.internal.privacy

/**
 * Key read for the US Privacy string; must match the stored key exactly.
 */
const val IABUSPrivacy_String = "IABUSPrivacy_String"

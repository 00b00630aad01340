package io.cloudx.sdk.internal.nefta

/**
 * Response received from Nefta for the initialization request.
 *
 * @param nuid A Nefta User ID
 */
data class CXNeftaInitResponse(
    val nuid: String,
)

/*
 * Returns the given flag unchanged, as a suspend extension on MraidAdActivity.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal suspend fun MraidAdActivity.booleanPassThroughOnCreate(value: Boolean): Boolean = value

package io.cloudx.sdk.internal.renderer.mraid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gates MRAID `creativeReady` dispatch: it may fire once the renderer is
 * prepared and the initial position has been sent, and only once until reset.
 */
internal class CreativeReadyGate {

    /** True after the renderer has been prepared. */
    private var rendererPrepared: Boolean = false

    /**
     * Exposed as a StateFlow so observers can react when creativeReady is sent or reset.
     */
    private val _creativeReadySent = MutableStateFlow(false)

    /** Observable creativeReady gate state. */
    val creativeReadySent: StateFlow<Boolean> = _creativeReadySent.asStateFlow()

    /** Records that the renderer has been prepared. */
    fun markRendererPrepared() {
        rendererPrepared = true
    }

    /**
     * Returns `true` when it is safe to fire `creativeReady` — renderer is prepared,
     * the initial position has been sent, and the event has not already been dispatched.
     */
    fun canFire(hasSentInitialPosition: Boolean): Boolean =
        rendererPrepared && hasSentInitialPosition && !_creativeReadySent.value

    /** Records that `creativeReady` has been dispatched. */
    fun markCreativeReadySent() {
        _creativeReadySent.value = true
    }

    /** Reset state. */
    fun reset() {
        // After reset, creativeReady may fire again once preparation and the initial position are
        // recorded anew.
        rendererPrepared = false
        _creativeReadySent.value = false
    }
}

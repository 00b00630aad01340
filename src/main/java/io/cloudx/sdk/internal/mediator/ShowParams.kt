/*
 * Value holder for the activity, optional placement and optional custom data that
 * CloudXMediatorShowParams requires.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import io.cloudx.sdk.mediator.CloudXMediatorShowParams

internal data class ShowParams(
    override val activity: Activity,
    override val placement: String?,
    override val customData: String?,
) : CloudXMediatorShowParams

/*
 * Read-only ad description handed to listeners: format, mediator ad unit id, network, optional
 * placements and creative id, and revenue.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXAdFormat

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorAdInfo {

    val adFormat: CloudXAdFormat

    val mediatorAdUnitId: String

    val placement: String?

    val networkName: String

    val networkPlacement: String?

    val creativeId: String?

    val revenue: Double

    /**
     * Kept as a string beside the revenue number.
     */
    val revenuePrecision: String
}

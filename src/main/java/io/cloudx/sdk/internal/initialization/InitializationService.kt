package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toBidRequestString

/**
 * True only when the AppLovin waterfall bidder is present and some mediator name matches
 * AppLovin's bid-request string, ignoring case and surrounding whitespace; an empty mediator list
 * gives false.
 */
internal fun shouldExcludeAppLovinWaterfall(
    bidderNetworks: Set<AdNetwork>,
    mediatorNames: Iterable<String>
): Boolean =
    AdNetwork.AppLovinWaterfall in bidderNetworks &&
        mediatorNames.any {
            it
                .trim()
                .equals(
                    AdNetwork.AppLovin.toBidRequestString(),
                    ignoreCase = true
                )
        }

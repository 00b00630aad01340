/*
 * Holds a list of arbiter bids that can only be created through Builder, whose constructors take a
 * list or varargs and copy the bids given.
 */
package io.cloudx.sdk

public class CloudXArbiterConfiguration private constructor(
    public val bids: List<CloudXArbiterBid>
) {

    public class Builder(bids: List<CloudXArbiterBid>) {

        private val bids = bids.toList()

        public constructor(vararg bids: CloudXArbiterBid) : this(bids.toList())

        /**
         * Copies again, so each configuration built gets its own list.
         */
        public fun build(): CloudXArbiterConfiguration = CloudXArbiterConfiguration(bids.toList())
    }

    public companion object {

        @JvmStatic
        public fun builder(bids: List<CloudXArbiterBid>): Builder = Builder(bids)

        @JvmStatic
        public fun builder(vararg bids: CloudXArbiterBid): Builder = Builder(*bids)
    }
}

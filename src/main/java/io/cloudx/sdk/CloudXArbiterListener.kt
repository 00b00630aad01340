/*
 * Single-method callback for a CloudXArbiterResult; being a fun interface, it accepts a lambda.
 */
package io.cloudx.sdk

public fun interface CloudXArbiterListener {

    public fun onCompleted(result: CloudXArbiterResult)
}

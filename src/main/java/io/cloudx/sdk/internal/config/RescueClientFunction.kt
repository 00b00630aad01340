/*
 * Wraps a bound rescueClientFor call as a one-argument function object carrying reflective
 * metadata: owner, name and JVM signature. Invoking it passes the base client to the bound rescue
 * instance.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.httpclient.InitDnsRescue
import kotlin.jvm.internal.FunctionReferenceImpl
import okhttp3.OkHttpClient

/**
 * Function reference to [InitDnsRescue.rescueClientFor], bound to [rescue].
 */
internal class RescueClientFunction(
    private val rescue: InitDnsRescue,
) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ rescue,
    /* owner = */ InitDnsRescue::class.java,
    /* name = */ "rescueClientFor",
    /* signature = */ "rescueClientFor(Lokhttp3/OkHttpClient;)Lokhttp3/OkHttpClient;",
    0
), Function1<OkHttpClient, OkHttpClient> {
    override fun invoke(p1: OkHttpClient): OkHttpClient = rescue.rescueClientFor(p1)
}

/*
 * Resolves a hostname through the platform DNS resolver with caching bypassed, turning its
 * asynchronous callback into a blocking call. The callback records either the address list (plus
 * the rcode when the list is empty) or the error, then releases a one-shot latch that the caller
 * waits on. An interrupt or a timeout cancels the query and throws its own exception, and an empty
 * or failed answer becomes UnknownHostException.
 */
package io.cloudx.sdk.internal.httpclient

import android.annotation.SuppressLint
import android.net.DnsResolver
import android.os.Build
import android.os.CancellationSignal

import androidx.annotation.RequiresApi

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * [HostResolver] backed by [android.net.DnsResolver], querying the default network with both
 * cache lookup and cache store disabled so each answer is fresh. Blocks the caller for at most
 * [timeoutMs].
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class CacheBypassHostResolver(
    private val timeoutMs: Long = 5000
) : HostResolver {

    @SuppressLint("WrongConstant") // combined query flags
    override fun resolve(hostname: String): List<InetAddress> {
        val latch = CountDownLatch(1)
        val answer = AtomicReference<List<InetAddress>?>()
        val emptyAnswerRcode = AtomicReference<Int?>()
        val failure = AtomicReference<Throwable?>()
        val cancel = CancellationSignal()
        // A null network selects the default network, and the inline executor runs the callback on
        // the resolver's thread, so the atomics carry the result back to the waiting caller.
        DnsResolver.getInstance().query(
            null,
            hostname,
            DnsResolver.FLAG_NO_CACHE_LOOKUP or DnsResolver.FLAG_NO_CACHE_STORE,
            Executor { it.run() },
            cancel,
            object : DnsResolver.Callback<List<InetAddress>> {
                override fun onAnswer(addresses: List<InetAddress>, rcode: Int) {
                    answer.set(addresses)
                    if (addresses.isEmpty()) emptyAnswerRcode.set(rcode)
                    latch.countDown()
                }

                override fun onError(error: DnsResolver.DnsException) {
                    failure.set(error)
                    latch.countDown()
                }
            }
        )
        val completed = try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restore the interrupt flag so code further up the stack still sees it, and cancel
            // the query before throwing.
            Thread.currentThread().interrupt()
            cancel.cancel()
            throw DnsUnavailableException("Cache-bypass DNS interrupted for $hostname").apply { initCause(e) }
        }
        if (!completed) {
            cancel.cancel()
            throw DnsTimeoutException("Cache-bypass DNS timed out after ${timeoutMs}ms for $hostname")
        }
        // Only a non-empty list is returned; an empty answer falls through so it can be reported
        // with its rcode.
        answer.get()?.takeIf { it.isNotEmpty() }?.let { return it }
        // No usable answer: report the resolver error, or the rcode of an empty answer.
        val detail = when {
            failure.get() != null -> ": ${failure.get()}"
            emptyAnswerRcode.get() != null -> " (empty answer, rcode=${emptyAnswerRcode.get()})"
            else -> " (empty answer)"
        }
        // The resolver error, if any, is attached as the cause.
        throw UnknownHostException("Cache-bypass DNS could not resolve $hostname$detail")
            .apply { failure.get()?.let { initCause(it) } }
    }
}

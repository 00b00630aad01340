/*
 * Builds an OkHttp Dns that tries resolvers in a fixed order, filters each answer through
 * usableAnswers, and returns the first list that is not empty. The companion assembles the default
 * ladder: a system rung that throws while the boot quarantine is active, plus a cache-bypass rung
 * on API 29 and later.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.os.Build
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * [Dns] asking each rung in order and taking the first usable answer ([usableAnswers]: sinkhole
 * addresses dropped); fails with the last rung's error when none answers.
 */
internal class CloudXResilientDns(private val rungs: List<ResolverRung>) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        var lastError: Throwable? = null
        for (rung in rungs) {
            // A throw from a rung is caught into the result, so one failing rung never stops the
            // next rung from being tried.
            val result = resolveCatching { rung.resolver.resolve(hostname) }
            val answers = result.getOrNull()?.usableAnswers(hostname)
            if (!answers.isNullOrEmpty()) return answers
            // A success with no usable addresses becomes a synthetic UnknownHostException that
            // names the rung.
            lastError = result.exceptionOrNull()
                ?: UnknownHostException("${rung.name} gave no usable answer for $hostname")
        }
        // An UnknownHostException is rethrown as it is. Any other throwable becomes the cause of a
        // generic one, and an empty rung list throws the generic message with no cause.
        throw (lastError as? UnknownHostException)
            ?: UnknownHostException("No resolver answered for $hostname").apply { lastError?.let(::initCause) }
    }

    companion object {
        /** The platform resolver. */
        fun systemResolver(): HostResolver = HostResolver { hostname -> Dns.SYSTEM.lookup(hostname) }

        /**
         * System DNS first, cache-bypass DNS (API 29+) second; while the system resolver is
         * quarantined for this boot ([ResolverQuarantine]) it is skipped.
         */
        fun forContext(context: Context): CloudXResilientDns {
            val quarantine = ResolverQuarantine.create(context)
            val system = systemResolver()
            val rungs = buildList {
                add(
                    ResolverRung("system", HostResolver { hostname ->
                        if (quarantine.isActive()) throw DnsUnavailableException("System resolver quarantined")
                        system.resolve(hostname)
                    })
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    add(ResolverRung("cacheBypass", CacheBypassHostResolver()))
                }
            }
            return CloudXResilientDns(rungs)
        }
    }
}

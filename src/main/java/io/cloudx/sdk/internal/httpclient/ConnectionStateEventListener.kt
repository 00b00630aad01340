/*
 * Wraps another OkHttp EventListener and fills in the CXConnectionState tag on a request,
 * recording whether the call opened a new connection or reused a pooled one. Only connectStart and
 * connectionAcquired touch that state; every other event goes to inner unchanged. The factory
 * wraps each listener the inner factory creates, so every call gets its own decorator.
 * ConnectionStateInterceptor reads the same tag object from the request, so the two share the
 * state through it.
 */
package io.cloudx.sdk.internal.httpclient

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Resolves each call's [CXConnectionState]: a connect attempt marks a fresh connection, an
 * acquired connection without one is a pooled (reused) connection. Every event is passed on to
 * [inner].
 */
internal class ConnectionStateEventListener(private val inner: EventListener) : EventListener() {

    /**
     * Requests without the tag return null and skip all the bookkeeping.
     */
    private fun Call.connectionState(): CXConnectionState? = request().tag(CXConnectionState::class.java)

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        // For a fresh connection OkHttp reports connectStart before connectionAcquired, so true is
        // set first and then kept.
        call.connectionState()?.newConnection = true
        inner.connectStart(call, inetSocketAddress, proxy)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        // Only an unset state becomes false. A call that connected already holds true, while a
        // pooled connection arrives here with null, giving false.
        call.connectionState()?.let { state -> if (state.newConnection == null) state.newConnection = false }
        inner.connectionAcquired(call, connection)
    }

    /**
     * Every remaining event is delegated without change, so inner sees the full event sequence
     * exactly as OkHttp reports it.
     */
    override fun callStart(call: Call) = inner.callStart(call)
    override fun proxySelectStart(call: Call, url: HttpUrl) = inner.proxySelectStart(call, url)
    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) = inner.proxySelectEnd(call, url, proxies)
    override fun dnsStart(call: Call, domainName: String) = inner.dnsStart(call, domainName)
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) =
        inner.dnsEnd(call, domainName, inetAddressList)
    override fun secureConnectStart(call: Call) = inner.secureConnectStart(call)
    override fun secureConnectEnd(call: Call, handshake: Handshake?) = inner.secureConnectEnd(call, handshake)
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        inner.connectEnd(call, inetSocketAddress, proxy, protocol)
    /**
     * A failed connect does not reset newConnection, so a failed attempt followed by another route
     * still reads as a new connection.
     */
    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) = inner.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
    /**
     * Release leaves the state as it is, so the value still records what was acquired for the
     * call.
     */
    override fun connectionReleased(call: Call, connection: Connection) = inner.connectionReleased(call, connection)
    override fun requestHeadersStart(call: Call) = inner.requestHeadersStart(call)
    override fun requestHeadersEnd(call: Call, request: Request) = inner.requestHeadersEnd(call, request)
    override fun requestBodyStart(call: Call) = inner.requestBodyStart(call)
    override fun requestBodyEnd(call: Call, byteCount: Long) = inner.requestBodyEnd(call, byteCount)
    override fun requestFailed(call: Call, ioe: IOException) = inner.requestFailed(call, ioe)
    override fun responseHeadersStart(call: Call) = inner.responseHeadersStart(call)
    override fun responseHeadersEnd(call: Call, response: Response) = inner.responseHeadersEnd(call, response)
    override fun responseBodyStart(call: Call) = inner.responseBodyStart(call)
    override fun responseBodyEnd(call: Call, byteCount: Long) = inner.responseBodyEnd(call, byteCount)
    override fun responseFailed(call: Call, ioe: IOException) = inner.responseFailed(call, ioe)
    override fun callEnd(call: Call) = inner.callEnd(call)
    override fun callFailed(call: Call, ioe: IOException) = inner.callFailed(call, ioe)
    override fun canceled(call: Call) = inner.canceled(call)
    override fun satisfactionFailure(call: Call, response: Response) = inner.satisfactionFailure(call, response)
    override fun cacheHit(call: Call, response: Response) = inner.cacheHit(call, response)
    override fun cacheMiss(call: Call) = inner.cacheMiss(call)
    override fun cacheConditionalHit(call: Call, cachedResponse: Response) = inner.cacheConditionalHit(call, cachedResponse)

    companion object {
        // inner.create(call) runs once per call, and the listener it returns is wrapped for that
        // call only.
        fun factory(inner: Factory): Factory = Factory { call -> ConnectionStateEventListener(inner.create(call)) }
    }
}

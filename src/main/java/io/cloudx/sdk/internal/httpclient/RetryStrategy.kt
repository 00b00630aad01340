/*
 * Runs an OkHttp request on the IO context with optional retries. RetryStrategy sets the number of
 * attempts and the shape of the backoff. executeWithRetry returns any non-retryable response, or
 * the response of the final attempt. After a retryable status or a non-timeout I/O error, it waits
 * in delayBeforeRetry, where calculateDelay prefers a parsed Retry-After over the strategy's own
 * delay. Each attempt goes through executeCall, which ties the blocking call to coroutine
 * cancellation.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CLOUDX_DEFAULT_RETRY_MS
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

sealed class RetryStrategy {

    abstract val maxAttempts: Int

    /**
     * Constant delay of [delayMs] with [randomizationMs] of randomization.
     */
    data class Constant(
        val maxRetries: Int,
        val delayMs: Long = CLOUDX_DEFAULT_RETRY_MS,
        val randomizationMs: Long = 1_000L,
    ) : RetryStrategy() {

        /**
         * Retries come on top of the first attempt, so maxRetries 2 gives 3 attempts.
         */
        override val maxAttempts: Int get() = maxRetries + 1

        init {
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }
    }

    /**
     * Exponential backoff starting at [baseDelayMs], capped by [maxDelayMs].
     */
    data class Exponential(
        val maxRetries: Int,
        val baseDelayMs: Long = 1_000L,
        val maxDelayMs: Long = 30_000L,
    ) : RetryStrategy() {

        override val maxAttempts: Int get() = maxRetries + 1

        init {
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }
    }

    object None : RetryStrategy() {
        override val maxAttempts: Int get() = 1
    }
}

private val logger = CXLogger.forComponent("HttpRetry")

// Upper bound for a server-supplied Retry-After delay.
private const val MAX_RETRY_AFTER_MS = 30_000L

// Exponential delay gets random jitter of up to a tenth of itself.
private const val EXPONENTIAL_JITTER_DIVISOR = 10

suspend fun OkHttpClient.executeWithRetry(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
): Response = withIOContext {
    var lastException: IOException? = null

    // The last response is returned even when its status is retryable, so the loop only ends
    // without returning when the final attempt threw, and by then lastException is set.
    repeat(retry.maxAttempts) { attempt ->
        val isLastAttempt = attempt == retry.maxAttempts - 1

        try {
            val response = executeCall(this@executeWithRetry, request, timeoutMs)

            if (!shouldRetry(response.code) || isLastAttempt) {
                return@withIOContext response
            }

            // shouldRetry guarantees a 5xx/429/408 here.
            val responseCode = response.code
            // Retry-After has to be read before close releases the response.
            val retryAfterMs = parseRetryAfter(response)
            response.close()
            delayBeforeRetry(
                strategy = retry,
                attempt = attempt,
                responseCode = responseCode,
                retryAfterMs = retryAfterMs,
            )

        } catch (e: InterruptedIOException) {
            // Timeouts and interruptions (including SocketTimeoutException) are not retried.
            throw e
        } catch (e: IOException) {
            // Other I/O failures are retried.
            lastException = e
            // No wait follows the final failure; the loop ends and that exception is rethrown.
            if (!isLastAttempt) {
                delayBeforeRetry(strategy = retry, attempt = attempt)
            }
        }
    }

    if (retry.maxAttempts > 1) {
        logger.w("Request failed after ${retry.maxAttempts} attempts")
    }

    throw lastException!!
}

private suspend fun executeCall(
    client: OkHttpClient,
    request: Request,
    timeoutMs: Long?,
): Response {
    // The timeout set on the call covers the whole call, not a single connect or read.
    val call: Call = client.newCall(request.withFreshConnectionState())
    // Optional per-call deadline.
    timeoutMs?.let { call.timeout().timeout(it, TimeUnit.MILLISECONDS) }

    return coroutineScope {
        // execute blocks, so it runs in a child coroutine that the await below can abandon when
        // the caller is cancelled.
        val execution = async { call.execute() }
        try {
            execution.await()
        } catch (e: CancellationException) {
            // Cancel the underlying call.
            call.cancel()
            // Eagerly close the orphaned Response if execute() completes after cancellation.
            execution.invokeOnCompletion { cause ->
                if (cause == null) runCatching { execution.getCompleted().close() }
            }
            throw e
        }
    }
}

private suspend fun delayBeforeRetry(
    strategy: RetryStrategy,
    attempt: Int,
    responseCode: Int? = null,
    retryAfterMs: Long? = null,
) {
    var delayMs = calculateDelay(strategy, attempt, retryAfterMs)

    val reason = if (responseCode != null) "HTTP $responseCode" else "error"
    // attempt is zero-based and names the attempt that just failed, so attempt 0 of a 3-attempt
    // strategy logs Attempt 2/3.
    logger.d("Attempt ${attempt + 2}/${strategy.maxAttempts} after $reason, waiting ${delayMs}ms")
    delay(delayMs)
}

// Server errors (5xx), rate limiting (429) and request timeout (408) are retried.
private fun shouldRetry(statusCode: Int): Boolean =
    statusCode in 500..599 || statusCode == 429 || statusCode == 408

private fun calculateDelay(
    strategy: RetryStrategy,
    attempt: Int,
    retryAfterMs: Long? = null,
): Long {
    // Retry-After takes priority over every strategy and also replaces its jitter.
    if (retryAfterMs != null) {
        return retryAfterMs
    }

    return when (strategy) {
        is RetryStrategy.None -> 0L
        is RetryStrategy.Constant -> {
            // Random.nextLong(bound) needs a positive bound, hence the check. Example: delayMs
            // 2_000 with randomizationMs 1_000 waits between 2_000 and 2_999 ms.
            val jitter = if (strategy.randomizationMs > 0) {
                Random.nextLong(strategy.randomizationMs)
            } else {
                0L
            }
            strategy.delayMs + jitter
        }
        is RetryStrategy.Exponential -> {
            // Example: baseDelayMs 1_000 at attempt 3 gives 8_000, while at attempt 5 the 32_000
            // is capped to maxDelayMs 30_000.
            val exponentialDelay = minOf(
                strategy.baseDelayMs * 2.0.pow(attempt).toLong(),
                strategy.maxDelayMs
            )
            // The +1 makes the bound inclusive and keeps it positive when the delay is under 10
            // ms. For example, 8_000 gets jitter of 0 to 800, giving 8_000 to 8_800 ms.
            val randomJitter = Random.nextLong(exponentialDelay / EXPONENTIAL_JITTER_DIVISOR + 1)
            exponentialDelay + randomJitter
        }
    }
}

// Reads Retry-After as seconds and converts it to milliseconds, capped at MAX_RETRY_AFTER_MS.
private fun parseRetryAfter(response: Response): Long? {
    val header = response.header("Retry-After") ?: return null
    // Only whole seconds parse; an HTTP-date or a fractional value yields null, and the strategy
    // delay is used instead. Example: 5 becomes 5_000 ms, and 120 is capped to 30_000.
    val millis = header.toLongOrNull()
        ?.let { (it * 1000).coerceAtMost(MAX_RETRY_AFTER_MS) }
    if (millis != null) logger.d("Using Retry-After header: ${header}s")
    else logger.d("Ignoring unparseable Retry-After: $header")
    return millis
}

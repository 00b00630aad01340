/*
 * Stores at most one crash payload in shared preferences and sends it later through the event
 * tracker. cacheCrash writes the payload synchronously under one key, replacing any earlier one;
 * sendPendingCrash reads it, deletes it, encrypts it with values derived from accountId and hands
 * it off. create opens the private preferences file.
 */
package io.cloudx.sdk.internal.tracker.crash

import android.content.Context
import android.content.SharedPreferences

import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.EventType
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.XorEncryption
import io.cloudx.sdk.internal.util.randomUUID

internal class CrashTracker(
    private val accountId: String,
    private val eventTracker: EventTracker,
    private val payloadBuilder: PayloadBuilder,
    private val prefs: SharedPreferences
) {

    /**
     * Cache a crash to disk for later transmission.
     */
    fun cacheCrash(errorMessage: String, stackTrace: String) {
        val eventId = randomUUID()
        val payload = payloadBuilder.buildCrashPayload(eventId, errorMessage, stackTrace)

        // Use commit() to ensure a synchronous write
        prefs.edit().putString(KEY_PENDING_CRASH, payload).commit()
    }

    /**
     * Send the pending crash, if one was cached earlier.
     */
    fun sendPendingCrash() {
        // Returns without sending when no crash has been cached.
        val payload = prefs.getString(KEY_PENDING_CRASH, null) ?: return

        // The key is removed before the hand-off, so a stored payload is sent at most once even if
        // sending later fails.
        prefs.edit().remove(KEY_PENDING_CRASH).apply()

        // Both the secret and the campaign id are derived only from accountId.
        val secret = XorEncryption.generateXorSecret(accountId)
        val campaignId = XorEncryption.generateCampaignIdBase64(accountId)
        val encryptedPayload = XorEncryption.encrypt(payload, secret)

        eventTracker.trackEventAsync(encryptedPayload, campaignId, EventType.SDK_CRASH)
    }

    companion object {
        private const val PREFS_NAME = "cloudx_crash_store"
        private const val KEY_PENDING_CRASH = "pending_crash_v2"

        fun create(
            context: Context,
            accountId: String,
            eventTracker: EventTracker,
            payloadBuilder: PayloadBuilder
        ): CrashTracker {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return CrashTracker(accountId, eventTracker, payloadBuilder, prefs)
        }
    }
}

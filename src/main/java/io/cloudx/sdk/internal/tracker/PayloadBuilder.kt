package io.cloudx.sdk.internal.tracker

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.escapeSemicolons

/**
 * Builds SDK-specific payloads for init, errors, crashes, and metrics.
 *
 * The base payload is produced once by the tracking field resolver, with the event id left as a placeholder.
 */
internal class PayloadBuilder private constructor(
    private val basePayload: String
) {

    /**
     * Build SDK initialization payload.
     */
    fun buildSdkInitPayload(eventId: String): String {
        // Every "{eventId}" occurrence in the template is replaced, not just the first, so the id
        // lands in each field the resolver put the placeholder into.
        return basePayload.replace("{eventId}", eventId)
    }

    /**
     * Build error payload.
     */
    fun buildErrorPayload(
        eventId: String,
        errorMessage: String,
        errorDetails: String
    ): String {
        val builder = StringBuilder()
        builder.append(basePayload.replace("{eventId}", eventId))

        // Error-specific fields
        builder.append(";")
        // Fields are joined with ';', so a ';' inside the message would shift every later field by
        // one; escaping keeps the field count fixed.
        builder.append(errorMessage.escapeSemicolons())

        builder.append(";")
        // An empty string still adds a separator, so the payload always ends with exactly two
        // extra fields after the base.
        builder.append(errorDetails.escapeSemicolons())

        return builder.toString()
    }

    /**
     * Build crash payload.
     */
    fun buildCrashPayload(
        eventId: String,
        errorMessage: String,
        errorDetails: String
    ): String {
        // Crash payload has the same layout as the error payload
        return buildErrorPayload(eventId, errorMessage, errorDetails)
    }

    /**
     * Build metric payload.
     */
    fun buildMetricPayload(
        eventId: String,
        metricName: String,
        metricData: String
    ): String {
        val builder = StringBuilder()
        builder.append(basePayload.replace("{eventId}", eventId))

        // Metric-specific fields
        builder.append(";")
        builder.append(metricName.escapeSemicolons())

        builder.append(";")
        builder.append(metricData.escapeSemicolons())

        return builder.toString()
    }

    companion object {
        /**
         * This literal must match the one used by the build methods, or the stored template keeps
         * the placeholder and no event id is ever substituted.
         */
        private const val PLACEHOLDER_EVENT_ID = "{eventId}"

        /**
         * Create a PayloadBuilder with collected device data (async initialization).
         */
        suspend fun create(
            context: Context,
            country: String,
            trackingFieldResolver: TrackingFieldResolver
        ): PayloadBuilder {
            // Collect data from providers (to build legacy snapshot)
            val deviceInfo = DeviceInfoProvider.instance(context).getDeviceInfo()
            val advertisingIdProvider = AdvertisingIdProvider.instance(context)
            val advertisingIdData = advertisingIdProvider.getAdvertisingId()

            // Create legacy snapshot
            val legacySnapshot = LegacyTrackerSnapshot(
                eventId = PLACEHOLDER_EVENT_ID,
                accessToken = "",
                deviceModel = deviceInfo.model,
                deviceOs = deviceInfo.os,
                deviceOsVersion = deviceInfo.osVersion,
                deviceCarrier = country,
                bundle = null,
                advertisingId = advertisingIdData.advertisingId
            )

            // The snapshot is registered under the placeholder id so that buildPayload below,
            // called with the same id, can find it.
            trackingFieldResolver.setLegacyTrackerSnapshot(PLACEHOLDER_EVENT_ID, legacySnapshot)

            // Build payload template (using resolver pattern)
            val templatePayload = trackingFieldResolver.buildPayload(
                trackEventId = PLACEHOLDER_EVENT_ID
            )

            // Drop the snapshot once the template is built
            trackingFieldResolver.clearLegacyTrackerSnapshot(PLACEHOLDER_EVENT_ID)

            // The template is built once here; later events only substitute the id, so device data
            // and the advertising id stay as they were at creation.
            return PayloadBuilder(
                basePayload = templatePayload
            )
        }
    }
}

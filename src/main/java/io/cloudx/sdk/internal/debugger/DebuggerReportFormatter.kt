package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.debugger.ui.buildPrivacyRows
import io.cloudx.sdk.internal.debugger.ui.buildTestModeRow
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Converts a [DebuggerSnapshot] into a plain-text report. Each section is
 * appended in a fixed order. Pure: no I/O, snapshot facts only.
 */
internal object DebuggerReportFormatter {

    /**
     * The time comes in as a parameter rather than from the clock, so the same snapshot and millis
     * always produce the same text.
     */
    fun format(snapshot: DebuggerSnapshot, generatedAtMillis: Long): String = buildString {
        appendLine("CloudX Mediation Debugger report")
        appendLine("Generated: ${utc(generatedAtMillis)}")

        appInfoSection(snapshot)
        cloudxSection(snapshot)
        privacySection(snapshot)

        // An empty bucket prints no header at all, unlike AD UNITS, which prints "None". The order
        // of these calls fixes the section order.
        networkSection(
            this,
            "INCOMPLETE SDK INTEGRATIONS",
            snapshot.networksIn(DebuggerSnapshot.Bucket.Incomplete),
        )
        networkSection(
            this,
            "COMPLETED SDK INTEGRATIONS",
            snapshot.networksIn(DebuggerSnapshot.Bucket.Complete),
        )
        networkSection(
            this,
            "MISSING SDK INTEGRATIONS",
            snapshot.networksIn(DebuggerSnapshot.Bucket.Missing),
        )
        networkSection(
            this,
            "NON-CONFIGURED SDK INTEGRATIONS",
            snapshot.networksIn(DebuggerSnapshot.Bucket.NotConfigured),
        )

        // Ad units listed as `name (id): FORMAT`, sorted by name; the header
        // carries the count.
        section("AD UNITS (${snapshot.adUnits.size})")
        if (snapshot.adUnits.isEmpty()) {
            appendLine("  None")
        } else {
            // Sorting by name keeps the output independent of list order. Units with equal names
            // keep their snapshot order.
            for (adUnit in snapshot.adUnits.sortedBy { it.name }) {
                appendLine("  ${adUnit.name} (${adUnit.id}): ${adUnit.formatLabel()}")
            }
        }
    }

    private fun StringBuilder.appInfoSection(snapshot: DebuggerSnapshot) {
        section("APP INFO")
        // A missing or blank package name renders the "-" placeholder via [line].
        line("Package Name", snapshot.appInfo?.packageName?.takeIf { it.isNotBlank() })
        line("App Version", snapshot.appInfo?.versionLabel())
        line("OS", "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})")
        line("Device", "${snapshot.device.manufacturer} ${snapshot.device.model}")
        line("Account", "${snapshot.accountName} (${snapshot.accountId})")
    }

    private fun StringBuilder.cloudxSection(snapshot: DebuggerSnapshot) {
        section("CLOUDX")
        line("SDK Version", snapshot.sdkVersion)
        line("Plugin Version", snapshot.pluginVersion ?: "None")
        line("Initialization Status", "Initialized")
        // This uses the on-screen row builder so title and value match the UI. The no-op lambda
        // only satisfies the click parameter.
        val testModeRow = buildTestModeRow(snapshot) { /* click action not used in the report */ }
        line(testModeRow.title, testModeRow.value)
        line("Verbose Logging On", snapshot.verboseLogging.toString())
    }

    private fun StringBuilder.privacySection(snapshot: DebuggerSnapshot) {
        section("PRIVACY")
        // Built via the shared row builder so the report matches the on-screen rows.
        val onClick: () -> Unit = { /* click action not used in the report */ }
        for (row in buildPrivacyRows(snapshot, onClick)) {
            line(row.title, row.value)
            // A subtitle goes on its own line with a four-space indent, below its title and value.
            row.subtitle?.let { appendLine("    $it") }
        }
    }

    /**
     * Every append goes through builder. format passes its own builder, so the receiver and
     * builder are the same object.
     */
    private fun StringBuilder.networkSection(
        builder: StringBuilder,
        title: String,
        networks: List<DebuggerSnapshot.NetworkRow>,
    ) {
        if (networks.isEmpty()) return
        builder.section(title)
        for (row in networks) {
            // The network display name headers each row.
            builder.appendLine("  ${row.network.networkName}")
            if (row.isBuiltInRenderer) {
                // Built-in renderers have no SDK/adapter versions to report.
                builder.appendLine("    Built-in renderer")
            } else {
                // The title's two leading spaces add to the two that line adds, nesting it under
                // the network name. Null metadata prints "-".
                builder.line("  Network SDK Version", row.metadata?.networkSdkVersion)
                builder.line("  Adapter Version", row.metadata?.adapterVersion)
            }
            builder.line("  Initialization Status", row.initStatus.label())
            builder.line("  Configured", row.configured.toString())
            // This line is omitted when reason is null, which happens only for a Complete row with
            // Compatible or null compatibility.
            row.reason()?.let { builder.appendLine("    $it") }
            if (row.formats.isNotEmpty()) {
                builder.line(
                    "  Supported Formats",
                    row.formats.sortedBy { it.name }.joinToString(", ") { it.label() },
                )
            }
        }
    }

    /**
     * The one-line cause a network row shows when that network is not fully
     * working. Null for a completed network.
     */
    private fun DebuggerSnapshot.NetworkRow.reason(): String? = when (val c = compatibility) {
        // Compatibility problems take precedence, so an incompatible adapter reports that cause
        // whatever bucket it is in.
        AdapterCompatibility.NoMetadataProvider ->
            "No MetadataProvider (adapter too old)"
        is AdapterCompatibility.AdapterApiVersionMismatch ->
            "Adapter API ${c.adapterApiVersion} does not match SDK ${c.sdkAdapterApiVersion}"
        is AdapterCompatibility.MinimumSdkNotMet ->
            "Requires CloudX SDK >= ${c.requiredSdkVersion} (current ${c.currentSdkVersion})"
        AdapterCompatibility.Compatible, null -> when (bucket) {
            DebuggerSnapshot.Bucket.Missing ->
                "Configured on server but no adapter in the app"
            DebuggerSnapshot.Bucket.NotConfigured -> sharedAdapterWith
                ?.let { "Served by the same adapter as ${it.networkName}" }
                ?: "Adapter in the app but not in the server config"
            // A null incompleteReason falls back to the initializer-missing text.
            DebuggerSnapshot.Bucket.Incomplete -> when (incompleteReason) {
                DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing,
                null,
                -> "Initializer class not found"
                DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed ->
                    "Initialization failed"
                DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats ->
                    "Initializer loaded but no ad format factory was found"
            }
            DebuggerSnapshot.Bucket.Complete -> null
        }
    }

    /** Appends a section title preceded by a blank separator line. */
    private fun StringBuilder.section(title: String) {
        // The blank line also separates the first section from the Generated line.
        appendLine()
        appendLine(title)
    }

    /**
     * Appends `  <title>: <value>`, or the [UNKNOWN] placeholder when the value is
     * null.
     */
    private fun StringBuilder.line(title: String, value: String?) {
        appendLine("  $title: ${value ?: UNKNOWN}")
    }

    /** `yyyy-MM-dd HH:mm:ss 'UTC'` timestamp in the UTC time zone. */
    private fun utc(millis: Long): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device locale.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date(millis))
    }

    /** Placeholder shown for any unknown value. */
    private const val UNKNOWN = "-"
}

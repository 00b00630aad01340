/*
 * Builds the debugger's detail screen for one ad network. A key read from the launching intent
 * picks the matching row out of the snapshot, and both the title and the row list come from that
 * match. rows lays out three sections: integration metadata, status checks from statusRows, and
 * supported formats. Each section is a header followed by detail rows, each tagged with an
 * optional Ok, Warning or Error status.
 */
package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.debugger.label
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterInitStatus

// Detail screen for a single ad network, picked by the key passed in EXTRA_NETWORK_KEY.
internal class DebuggerNetworkDetailActivity : DebuggerListActivity() {

    /**
     * Read from the intent on every access rather than cached; it is null when the launcher put no
     * extra under EXTRA_NETWORK_KEY.
     */
    private val networkKey: String? get() = intent.getStringExtra(EXTRA_NETWORK_KEY)

    /**
     * Falls back to "Network" when there is no snapshot yet or no network row has the requested
     * key.
     */
    override fun screenTitle(snapshot: DebuggerSnapshot?): String =
        snapshot?.networks?.firstOrNull { it.network.debuggerKey() == networkKey }?.network?.networkName ?: "Network"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        // A key that matches no row gets a single centered message in place of all three sections.
        val row = snapshot.networks.firstOrNull { it.network.debuggerKey() == networkKey }
            ?: return listOf(DebuggerRow.Centered("This network is no longer part of this session."))

        return buildList {
            add(section("INTEGRATION"))
            add(detail("Network SDK Version", row.metadata?.networkSdkVersion))
            add(detail("Adapter Version", row.metadata?.adapterVersion))
            add(detail("Minimum CloudX SDK", row.metadata?.minimumSdkVersion))
            // The API version is not a String, so it is converted here; a null version stays null
            // and is passed to detail as no value.
            add(detail("Adapter API Version", row.metadata?.adapterApiVersion?.toString()))
            add(detail("Configured", row.configured.yesNo()))
            add(
                detail(
                    "Initialization Status",
                    row.initStatus.label(),
                    when (row.initStatus) {
                        // A still-running initialization shows as a warning, while NotStarted gets
                        // no status tag at all.
                        AdapterInitStatus.Ready -> DebuggerRow.Status.Ok
                        AdapterInitStatus.Initializing -> DebuggerRow.Status.Warning
                        AdapterInitStatus.Failed -> DebuggerRow.Status.Error
                        AdapterInitStatus.NotStarted -> null
                    },
                ),
            )

            add(section("STATUS"))
            addAll(statusRows(row))

            if (row.formats.isNotEmpty()) {
                add(section("SUPPORTED FORMATS"))
                // Formats are sorted by name so the list order does not depend on the snapshot's
                // order; each one is shown as Ok with no value.
                row.formats.sortedBy { it.name }.forEach {
                    add(detail(it.label(), null, DebuggerRow.Status.Ok))
                }
            }
        }
    }

    // Adapter presence first, then compatibility, then the bucket's problem, if any.
    private fun statusRows(row: DebuggerSnapshot.NetworkRow): List<DebuggerRow> = buildList {
        // Built-in renderers can lack adapter metadata legitimately, so null metadata counts as a
        // missing adapter only for networks that are not built in.
        val adapterMissing = row.metadata == null && !row.isBuiltInRenderer
        add(
            detail(
                if (adapterMissing) "Adapter Missing" else "Adapter Found",
                null,
                if (adapterMissing) DebuggerRow.Status.Error else DebuggerRow.Status.Ok,
            ),
        )
        // A null compatibility adds no compatibility row.
        when (val compatibility = row.compatibility) {
            AdapterCompatibility.Compatible -> add(
                detail("Compatible with this SDK", null, DebuggerRow.Status.Ok),
            )
            is AdapterCompatibility.AdapterApiVersionMismatch -> add(
                detail(
                    "Adapter API ${compatibility.adapterApiVersion} does not match SDK ${compatibility.sdkAdapterApiVersion}",
                    null,
                    DebuggerRow.Status.Error,
                ),
            )
            is AdapterCompatibility.MinimumSdkNotMet -> add(
                detail(
                    "Requires CloudX SDK >= ${compatibility.requiredSdkVersion} (current ${compatibility.currentSdkVersion})",
                    null,
                    DebuggerRow.Status.Error,
                ),
            )
            AdapterCompatibility.NoMetadataProvider -> add(
                detail("No MetadataProvider (adapter too old)", null, DebuggerRow.Status.Error),
            )
            null -> Unit
        }
        // The bucket adds at most one more row; Complete adds nothing.
        when (row.bucket) {
            DebuggerSnapshot.Bucket.Missing -> add(
                detail("Configured on server but no adapter in the app", null, DebuggerRow.Status.Error),
            )
            // With a shared adapter, the status follows this row's init state. Failed gives
            // Warning. Ready with an empty format list gives Warning, and Ready with formats gives
            // Ok. Initializing or NotStarted gives no tag. Without a shared adapter the row is a
            // plain warning.
            DebuggerSnapshot.Bucket.NotConfigured -> add(
                row.sharedAdapterWith?.let { served ->
                    // Name the linked network, and warn when that one failed to start.
                    val status = when (row.initStatus) {
                        AdapterInitStatus.Failed -> DebuggerRow.Status.Warning
                        AdapterInitStatus.Ready -> if (row.formats.isEmpty()) DebuggerRow.Status.Warning else DebuggerRow.Status.Ok
                        AdapterInitStatus.Initializing, AdapterInitStatus.NotStarted -> null
                    }
                    detail("Served by the same adapter as ${served.networkName}", null, status)
                } ?: detail("Adapter in the app but not in the server config", null, DebuggerRow.Status.Warning),
            )
            DebuggerSnapshot.Bucket.Incomplete -> {
                // Only compatible adapters get a reason row here; an incompatible one already got
                // an Error row above, and a null compatibility also skips this.
                if (row.compatibility?.isCompatible == true) {
                    add(
                        detail(
                            when (row.incompleteReason) {
                                DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed -> "Initialization failed"
                                DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats ->
                                    "Initializer loaded but no ad format factory was found"
                                // A null reason is reported the same way as a missing initializer
                                // class.
                                DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing,
                                null -> "Initializer class not found"
                            },
                            null,
                            DebuggerRow.Status.Error,
                        ),
                    )
                }
            }
            DebuggerSnapshot.Bucket.Complete -> Unit
        }
    }

    companion object {
        /**
         * The intent extra name; whoever starts this screen must store the network's debuggerKey
         * under it, or no row will match.
         */
        const val EXTRA_NETWORK_KEY = "io.cloudx.sdk.debugger.NETWORK_KEY"
    }
}

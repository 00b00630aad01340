// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.cloudxio), which no
// registry serves. It keeps only the members the SDK calls and records state in memory; it measures nothing.
package com.iab.omid.library.cloudxio.adsession

class Partner private constructor(val name: String, val version: String) {
    companion object {
        @JvmStatic
        fun createPartner(name: String, version: String): Partner {
            require(name.isNotBlank() && version.isNotBlank()) { "Partner name and version are required" }
            return Partner(name, version)
        }
    }
}

package io.cloudx.sdk.internal.config

import org.json.JSONException
import org.json.JSONObject

/**
 * Parses the CloudX config extension off a response body.
 *
 * The supported location is `ext.cloudx.config`.
 *
 * Returns [EnvelopeParse.Absent] if the body is not JSON or the config block is not present,
 * and [EnvelopeParse.Malformed] (with a short cause) when the block is present but its
 * revision, resolved config or payload cannot be decoded.
 */
internal fun parseConfigEnvelope(body: String): EnvelopeParse {
    val root = try {
        JSONObject(body)
    } catch (e: JSONException) {
        // A non-JSON body means no config was sent, not a malformed one.
        return EnvelopeParse.Absent
    }
    val ext = root.optJSONObject("ext") ?: return EnvelopeParse.Absent
    val cx = ext.optJSONObject("cloudx") ?: return EnvelopeParse.Absent
    // opt is used instead of optJSONObject so that a present but non-object value is reported as
    // Malformed rather than Absent.
    val cfg = cx.opt("config") ?: return EnvelopeParse.Absent
    val cfgObj = (cfg as? JSONObject) ?: return EnvelopeParse.Malformed("config_not_object")
    val revision = ConfigRevision.fromJson(cfgObj.optJSONObject("revision"))
        ?: return EnvelopeParse.Malformed("revision")
    val resolved = cfgObj.optJSONObject("resolvedConfig")
        ?: return EnvelopeParse.Malformed("resolved_config")
    // The payload and revision are copied into the resolved-config object that is returned.
    val payload = cfgObj.opt("configPayload") as? String
        ?: return EnvelopeParse.Malformed("config_payload")
    // An empty or whitespace-only payload is rejected the same as a missing one.
    if (payload.isBlank()) return EnvelopeParse.Malformed("config_payload")
    // This mutates the parsed object, so the returned string carries the payload and revision
    // alongside the resolved config.
    resolved.put("configPayload", payload)
    resolved.put("configRevision", revision.toJson())
    return EnvelopeParse.Present(revision, resolved.toString())
}

/*
 * Turns the mediation JSON into two results: the top-level `mediators` list becomes a list of
 * `Config.Mediator`, and a per-ad-unit `loadPlan` becomes a `Config.LoadPlan` made of ordered
 * groups plus an optional post-bid entry. The private helpers check shape and values, and on bad
 * input they throw `InvalidMediatorConfigException` through `invalidMediatorConfig`. Each public
 * parser catches any exception, logs it and returns null, so one bad field drops the whole
 * section. Call `parseMediators` first and pass its result to `parseLoadPlan`, because every
 * load-plan entry must name a mediator from that list.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.toBundle
import org.json.JSONArray
import org.json.JSONObject

private const val COMPONENT = "MediatorConfigParser"
private const val FIELD_MEDIATORS = "mediators"
private const val FIELD_MEDIATOR_NAME = "mediatorName"
private const val FIELD_MEDIATOR_DISPLAY_NAME = "mediatorDisplayName"
private const val FIELD_INIT_DATA = "initData"
private const val FIELD_HARD_INIT_TIMEOUT_MS = "hardInitTimeoutMs"
private const val FIELD_LOAD_PLAN = "loadPlan"
private const val FIELD_GROUPS = "groups"
private const val FIELD_POST_BID = "postBid"
private const val FIELD_AD_UNIT_DATA = "adUnitData"
private const val FIELD_TIMEOUT_MS = "timeoutMs"
private const val APPLOVIN_MEDIATOR_NAME = "applovin"
/**
 * Names must begin with a lowercase letter, followed only by lowercase letters or digits;
 * "applovin" and "net2" pass, while "AppLovin", "2net", "my_net" and "" are rejected.
 */
private val MEDIATOR_NAME_PATTERN = Regex("^[a-z][a-z0-9]*$")

/**
 * Top-level `mediators`. Absent or null yields an empty list. The AppLovin
 * mediator entry is optional here and required later by a valid
 * `loadPlan.postBid`. A malformed shape is dropped wholesale and yields null.
 */
internal fun JSONObject.parseMediators(): List<Config.Mediator>? {
    // A missing or null field gives an empty list, which is valid and different from the null
    // returned for a malformed field; `parseLoadPlan` accepts the first and rejects every plan
    // after the second.
    if (!has(FIELD_MEDIATORS) || isNull(FIELD_MEDIATORS)) return emptyList()
    return try {
        val mediatorsArray = requireArray(FIELD_MEDIATORS)
        val mediators = ArrayList<Config.Mediator>()

        for (index in 0 until mediatorsArray.length()) {
            val mediatorObject = mediatorsArray.requireObject(index, FIELD_MEDIATORS)
            val mediatorName = mediatorObject.requireMediatorName("$FIELD_MEDIATORS[$index]")
            // A repeated name fails the whole list, not only the later entry, so two entries both
            // named "applovin" leave no mediators at all.
            if (mediators.any { it.mediatorName == mediatorName }) {
                invalidMediatorConfig("duplicate mediator '$mediatorName'")
            }
            mediators.add(
                Config.Mediator(
                    mediatorName = mediatorName,
                    initData = mediatorObject.optionalObject(FIELD_INIT_DATA).toBundle(),
                    hardInitTimeoutMs = mediatorObject.optionalPositiveLong(FIELD_HARD_INIT_TIMEOUT_MS, "$FIELD_MEDIATORS[$index]"),
                )
            )
        }

        if (mediators.isNotEmpty()) {
            CXLogger.d(COMPONENT, "Parsed mediators: ${mediators.joinToString { it.mediatorName }}")
        }
        mediators
    } catch (e: Exception) {
        // Catches `InvalidMediatorConfigException`s as well as any other
        // failure raised while parsing.
        CXLogger.e(COMPONENT, "Ignoring mediator configuration: ${e.message ?: e.javaClass.simpleName}")
        null
    }
}

/**
 * Per-ad-unit jsonConfig blob. Returns a [Config.LoadPlan] when `loadPlan`
 * validates; null when it is absent or malformed.
 */
internal fun JSONObject.parseLoadPlan(adUnitId: String, parsedMediators: List<Config.Mediator>?): Config.LoadPlan? {
    // An absent plan returns null quietly, while a malformed one also returns null but logs an
    // error.
    if (!has(FIELD_LOAD_PLAN) || isNull(FIELD_LOAD_PLAN)) return null
    return try {
        // A null list means the top-level section failed, so any plan for this ad unit is
        // rejected, even one that is well formed itself.
        val configuredMediators = parsedMediators ?: invalidMediatorConfig("top-level mediator configuration is invalid")
        val loadPlanObject = requireObject(FIELD_LOAD_PLAN)
        val groupsArray = loadPlanObject.requireArray(FIELD_GROUPS, "$FIELD_LOAD_PLAN.$FIELD_GROUPS")
        // Both the plan and each of its groups must hold at least one entry, so a validated plan
        // always has something to attempt.
        if (groupsArray.length() == 0) {
            invalidMediatorConfig("$FIELD_LOAD_PLAN.$FIELD_GROUPS is empty")
        }

        val groups = ArrayList<Config.LoadGroup>()
        for (groupIndex in 0 until groupsArray.length()) {
            val groupPath = "$FIELD_LOAD_PLAN.$FIELD_GROUPS[$groupIndex]"
            val groupObject = groupsArray.requireObject(groupIndex, "$FIELD_LOAD_PLAN.$FIELD_GROUPS")
            val groupMediatorsArray = groupObject.requireArray("mediators", "$groupPath.mediators")
            if (groupMediatorsArray.length() == 0) {
                invalidMediatorConfig("$groupPath.mediators is empty")
            }

            val groupMediators = ArrayList<Config.LoadGroupMediator>()
            for (mediatorIndex in 0 until groupMediatorsArray.length()) {
                val mediatorPath = "$groupPath.mediators[$mediatorIndex]"
                val mediatorObject = groupMediatorsArray.requireObject(mediatorIndex, "$groupPath.mediators")
                val entry = mediatorObject.parseMediatorEntry(mediatorPath, configuredMediators)
                groupMediators.add(
                    Config.LoadGroupMediator(
                        mediatorName = entry.mediatorName,
                        mediatorDisplayName = entry.mediatorDisplayName,
                        mediatorExtras = entry.mediatorExtras,
                        timeoutMs = entry.timeoutMs,
                    )
                )
            }
            groups.add(Config.LoadGroup(groupMediators))
        }

        // `postBid` is optional, but when present it must name the AppLovin mediator, and that
        // mediator must also be declared at top level, because `parseMediatorEntry` checks it
        // first.
        val postBid = if (loadPlanObject.has(FIELD_POST_BID) && !loadPlanObject.isNull(FIELD_POST_BID)) {
            val postBidPath = "$FIELD_LOAD_PLAN.$FIELD_POST_BID"
            val entry = loadPlanObject.requireObject(FIELD_POST_BID).parseMediatorEntry(postBidPath, configuredMediators)
            if (entry.mediatorName != APPLOVIN_MEDIATOR_NAME) {
                invalidMediatorConfig("$postBidPath must reference '$APPLOVIN_MEDIATOR_NAME'")
            }
            Config.PostBid(
                mediatorName = entry.mediatorName,
                mediatorDisplayName = entry.mediatorDisplayName,
                mediatorExtras = entry.mediatorExtras,
                timeoutMs = entry.timeoutMs,
            )
        } else {
            null
        }

        val loadPlan = Config.LoadPlan(groups = groups, postBid = postBid)
        // This counts only group entries, not the post-bid entry; groups [[a,b],[c]] give
        // attempts=3.
        val attemptCount = loadPlan.groups.sumOf { it.mediators.size }
        CXLogger.d(
            COMPONENT,
            "Parsed load plan for ad unit '$adUnitId': groups=${loadPlan.groups.size}, attempts=$attemptCount, postBid=${loadPlan.postBid?.mediatorName ?: "none"}"
        )
        loadPlan
    } catch (e: Exception) {
        // Catches `InvalidMediatorConfigException`s as well as any other
        // failure raised while parsing.
        CXLogger.e(COMPONENT, "Ignoring loadPlan for ad unit '$adUnitId': ${e.message ?: e.javaClass.simpleName}")
        null
    }
}

private data class ParsedMediatorEntry(
    val mediatorName: String,
    val mediatorDisplayName: String,
    val mediatorExtras: Bundle,
    val timeoutMs: Long?,
)

/**
 * Checks the name's format and that it is declared, then requires a display name, turns optional
 * `adUnitData` into extras (empty when absent), and reads an optional positive `timeoutMs`.
 */
private fun JSONObject.parseMediatorEntry(
    path: String,
    mediators: List<Config.Mediator>,
): ParsedMediatorEntry {
    val mediatorName = requireMediatorName(path)
    if (mediators.none { it.mediatorName == mediatorName }) {
        invalidMediatorConfig("$path references undefined mediator '$mediatorName'")
    }
    return ParsedMediatorEntry(
        mediatorName = mediatorName,
        mediatorDisplayName = requireMediatorDisplayName(path),
        mediatorExtras = optionalObject(FIELD_AD_UNIT_DATA).toBundle(),
        timeoutMs = optionalPositiveLong(FIELD_TIMEOUT_MS, path),
    )
}

/**
 * By default the error path equals the field name, which suits top-level fields; nested callers
 * pass a dotted path such as "loadPlan.groups".
 */
private fun JSONObject.requireArray(field: String, path: String = field): JSONArray =
    (opt(field) as? JSONArray) ?: invalidMediatorConfig("$path must be an array")

/**
 * `opt` gives null for a missing key, so the safe cast fails in the same way for a missing field
 * and for one of the wrong type.
 */
private fun JSONObject.requireObject(field: String): JSONObject =
    (opt(field) as? JSONObject) ?: invalidMediatorConfig("$field must be an object")

private fun JSONArray.requireObject(index: Int, path: String): JSONObject =
    (opt(index) as? JSONObject) ?: invalidMediatorConfig("$path[$index] must be an object")

private fun JSONObject.requireMediatorName(path: String): String {
    val mediatorName = (opt(FIELD_MEDIATOR_NAME) as? String)
        ?: invalidMediatorConfig("$path.$FIELD_MEDIATOR_NAME must be a string")
    if (!MEDIATOR_NAME_PATTERN.matches(mediatorName)) {
        invalidMediatorConfig("$path.$FIELD_MEDIATOR_NAME must be a lowercase package-safe identifier")
    }
    return mediatorName
}

private fun JSONObject.requireMediatorDisplayName(path: String): String {
    return (opt(FIELD_MEDIATOR_DISPLAY_NAME) as? String)
        ?: invalidMediatorConfig("$path.$FIELD_MEDIATOR_DISPLAY_NAME must be a string")
}

/**
 * Missing or null gives a new empty object, but any value that is not an object, such as a string,
 * is an error.
 */
private fun JSONObject.optionalObject(field: String): JSONObject {
    if (!has(field) || isNull(field)) return JSONObject()
    return (opt(field) as? JSONObject) ?: invalidMediatorConfig("$field must be an object or null")
}

/**
 * Only whole JSON numbers parsed as Int or Long pass; a string "1500" fails the type check, and 0
 * or -5 fail the sign check.
 */
private fun JSONObject.optionalPositiveLong(field: String, path: String): Long? {
    if (!has(field) || isNull(field)) return null
    val value = when (val rawValue = opt(field)) {
        is Int -> rawValue.toLong()
        is Long -> rawValue
        else -> invalidMediatorConfig("$path.$field must be an integer or null")
    }
    if (value <= 0L) {
        invalidMediatorConfig("$path.$field must be positive")
    }
    return value
}

/**
 * Returning `Nothing` lets callers use this after `?:` and lets the compiler treat the code that
 * follows as unreachable.
 */
private fun invalidMediatorConfig(message: String): Nothing = throw InvalidMediatorConfigException(message)

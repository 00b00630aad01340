/*
 * Room entity for one cached tracking event row, keyed by its string id, with every field stored
 * as text.
 */
package io.cloudx.sdk.internal.db.imptracking

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_tracking_events_table")
internal data class CachedTrackingEvents(
    @PrimaryKey val id: String,
    val encoded: String,
    val campaignId: String,
    val eventValue: String,
    val eventName: String,
    val type: String
)

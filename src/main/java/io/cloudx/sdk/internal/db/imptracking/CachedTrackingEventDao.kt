/*
 * Room access for cached tracking events: insert overwrites any row with the same id, getAll reads
 * every row, and delete removes one row by id.
 */
package io.cloudx.sdk.internal.db.imptracking

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface CachedTrackingEventDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: CachedTrackingEvents)

    @Query("SELECT * FROM cached_tracking_events_table")
    suspend fun getAll(): List<CachedTrackingEvents>

    @Query("DELETE FROM cached_tracking_events_table WHERE id = :id")
    suspend fun delete(id: String)
}

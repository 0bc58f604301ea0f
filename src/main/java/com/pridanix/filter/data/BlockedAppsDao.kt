/*
 * Room queries over the app blocklist: a newest-first stream for display, a one-shot snapshot,
 * keyed insert and delete, and a membership check by package name.
 */
package com.pridanix.filter.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BlockedAppsDao {
    @Query("SELECT * FROM blocked_apps ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<BlockedAppEntity>>

    @Query("SELECT * FROM blocked_apps")
    suspend fun getAll(): List<BlockedAppEntity>

    /**
     * Re-adding a package replaces its row, refreshing the label and addedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(app: BlockedAppEntity)

    @Query("DELETE FROM blocked_apps WHERE packageName = :pkg")
    suspend fun deleteByPackage(pkg: String)

    @Query("SELECT EXISTS(SELECT 1 FROM blocked_apps WHERE packageName = :pkg)")
    suspend fun isPackageBlocked(pkg: String): Boolean
}

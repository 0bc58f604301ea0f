/*
 * Room queries that record block events, stream the newest ones and wipe the log.
 */
package com.pridanix.filter.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BlockLogsDao {
    /**
     * The 200 cap applies only to what is emitted; older rows stay stored until clearAll.
     */
    @Query("SELECT * FROM block_logs ORDER BY timestamp DESC LIMIT 200")
    fun observeRecentLogs(): Flow<List<BlockLogEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: BlockLogEntity)

    @Query("DELETE FROM block_logs")
    suspend fun clearAll()
}

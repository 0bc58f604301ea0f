/*
 * Room queries for time-limited whitelist entries: a membership check against the current time and
 * removal of expired rows.
 */
package com.pridanix.filter.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TemporaryWhitelistDao {
    /**
     * An entry expires exactly at expiresAt: strict > here and <= in purgeExpired split every row
     * between the two.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM temporary_whitelist WHERE urlOrKey = :key AND expiresAt > :now)")
    suspend fun isWhitelisted(key: String, now: Long = System.currentTimeMillis()): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWhitelist(entry: TemporaryWhitelistEntity)

    @Query("DELETE FROM temporary_whitelist WHERE expiresAt <= :now")
    suspend fun purgeExpired(now: Long = System.currentTimeMillis())
}

/*
 * Room queries over the keyword blocklist: a newest-first stream, a snapshot, single and bulk
 * insert, delete by id or exact text, and a row count.
 */
package com.pridanix.filter.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BlockedKeywordsDao {
    @Query("SELECT * FROM blocked_keywords ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<BlockedKeywordEntity>>

    @Query("SELECT * FROM blocked_keywords")
    suspend fun getAll(): List<BlockedKeywordEntity>

    /**
     * REPLACE conflicts only on id, so rows passed with id 0 get new ids and the same keyword text
     * can be stored twice.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(keyword: BlockedKeywordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(keywords: List<BlockedKeywordEntity>)

    @Query("DELETE FROM blocked_keywords WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Removes every row with exactly this text, duplicates included.
     */
    @Query("DELETE FROM blocked_keywords WHERE keyword = :keyword")
    suspend fun deleteByKeyword(keyword: String)

    @Query("SELECT COUNT(*) FROM blocked_keywords")
    suspend fun count(): Int
}

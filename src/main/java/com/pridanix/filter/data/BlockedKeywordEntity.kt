package com.pridanix.filter.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is generated, so the same keyword can be stored twice.
 */
@Entity(tableName = "blocked_keywords")
data class BlockedKeywordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val keyword: String,
    val isDomain: Boolean = false,
    val addedAt: Long = System.currentTimeMillis()
)

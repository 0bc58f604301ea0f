/*
 * Room table row for one blocked target, with its trigger reason, inference time and a
 * creation-time timestamp default.
 */
package com.pridanix.filter.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "block_logs")
data class BlockLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val targetAppOrUrl: String,
    val triggerReason: String,
    val inferenceTimeMs: Long = 0L
)

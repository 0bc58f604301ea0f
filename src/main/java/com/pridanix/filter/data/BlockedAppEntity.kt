package com.pridanix.filter.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** User-controlled app blocklist entry. */
@Entity(tableName = "blocked_apps")
data class BlockedAppEntity(
    @PrimaryKey val packageName: String,
    val appLabel: String,
    val addedAt: Long = System.currentTimeMillis()
)

package com.pridanix.filter.data

import androidx.room.Entity

/**
 * One row per key. A later insert overwrites the previous expiry, even a longer one.
 */
@Entity(tableName = "temporary_whitelist")
data class TemporaryWhitelistEntity(
    @androidx.room.PrimaryKey val urlOrKey: String, // URL or other whitelist key
    val expiresAt: Long // Epoch millis
)

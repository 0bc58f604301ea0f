/*
 * Builds one shared Room database for the process and fills its keyword table with defaults.
 * getInstance creates the database with the builder, stores it in the volatile INSTANCE field and
 * starts a seeding coroutine. A creation callback starts a second seed when the database file is
 * first created. Each seed runs inside a transaction through seedDefaultKeywords. That method
 * deletes two keywords, then inserts every default whose normalized text is not already stored.
 * Callers get the instance back at once and do not wait for either seed to finish.
 */
package com.pridanix.filter.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Room stores the four entities listed here in one database file. Because the builder uses
 * fallbackToDestructiveMigration, raising the version without a matching migration drops every
 * table, user data included. The seed then refills only the default keywords.
 */
@Database(
    entities = [
        BlockedAppEntity::class,
        BlockedKeywordEntity::class,
        TemporaryWhitelistEntity::class,
        BlockLogEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class PridaNixDatabase : RoomDatabase() {

    /**
     * Room generates these accessors. They and seedDefaultKeywords are the only way this class
     * touches the tables.
     */
    abstract fun blockedAppsDao(): BlockedAppsDao
    abstract fun blockedKeywordsDao(): BlockedKeywordsDao
    abstract fun temporaryWhitelistDao(): TemporaryWhitelistDao
    abstract fun blockLogsDao(): BlockLogsDao

    companion object {
        /**
         * Volatile makes a stored instance visible to other threads on the lock-free first read in
         * getInstance.
         */
        @Volatile
        private var INSTANCE: PridaNixDatabase? = null

        /**
         * Uses double-checked locking. The first read skips the lock once INSTANCE is set, and the
         * lock makes sure only one thread ever builds the database.
         */
        fun getInstance(context: Context): PridaNixDatabase {
            return INSTANCE ?: synchronized(this) {
                // The lock is taken again here because another thread may have built the instance
                // while this one waited. Since let and synchronized are inline, this return exits
                // getInstance directly with the existing instance.
                INSTANCE?.let { return it }
                // The application context is passed instead of the caller's context, so the
                // singleton does not hold on to an activity or service. The file name fixes which
                // database file is reused between runs.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    PridaNixDatabase::class.java,
                    "pridanix_db"
                )
                .fallbackToDestructiveMigration()
                .addCallback(object : RoomDatabase.Callback() {
                    // Room calls this only when it creates the database file, not when it opens an
                    // existing one. On later starts only the seed at the end of getInstance runs.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        // The instance is looked up through getInstance rather than captured,
                        // because the builder's result does not exist yet when this callback
                        // object is made. The work runs on the IO dispatcher so the thread that
                        // opens the database is not blocked.
                        CoroutineScope(Dispatchers.IO).launch {
                            val database = getInstance(context)
                            database.withTransaction { seedDefaultKeywords(database) }
                        }
                    }
                })
                .build()
                // INSTANCE is stored before the seed is launched, so any thread calling
                // getInstance gets this same object during the seed.
                INSTANCE = instance
                // Seeds on every process's first getInstance, not just on a fresh install. A
                // default keyword the user deleted comes back on the next start. On a fresh
                // install this and onCreate both seed. Each seed is one transaction, so the second
                // runs after the first and its existing-keyword check skips what the first added.
                CoroutineScope(Dispatchers.IO).launch {
                    instance.withTransaction { seedDefaultKeywords(instance) }
                }
                // The synchronized block evaluates to this value, which becomes getInstance's
                // result on the first call.
                instance
            }
        }

        /**
         * Both callers run this inside withTransaction. That keeps the read of existing keywords
         * and the insert together, so a concurrent seed cannot slip between them and add the same
         * rows twice.
         */
        private suspend fun seedDefaultKeywords(db: PridaNixDatabase) {
            val dao = db.blockedKeywordsDao()
            
            // Remove these keywords if they exist in the user's DB
            dao.deleteByKeyword("זנות")
            dao.deleteByKeyword("תוכן למבוגרים")

            // Stored keywords are normalized by lowercasing and trimming. For example, a user
            // entry of " PornHub.com " becomes "pornhub.com" and blocks the default of that name
            // from being added again. Lowercasing leaves the Hebrew entries unchanged.
            val existing = dao.getAll().map { it.keyword.lowercase().trim() }.toSet()
            
            // Entries with isDomain = true are full host names, and all the others are plain words
            // or phrases. Spelling variants such as "lace-bra" and "lace bra" are listed
            // separately because the existence check compares exact normalized text.
            val defaultKeywords = listOf(
                // Major domains
                BlockedKeywordEntity(keyword = "pornhub.com", isDomain = true),
                BlockedKeywordEntity(keyword = "xvideos.com", isDomain = true),
                BlockedKeywordEntity(keyword = "xnxx.com", isDomain = true),
                BlockedKeywordEntity(keyword = "onlyfans.com", isDomain = true),
                BlockedKeywordEntity(keyword = "redtube.com", isDomain = true),
                BlockedKeywordEntity(keyword = "youporn.com", isDomain = true),
                BlockedKeywordEntity(keyword = "xhamster.com", isDomain = true),
                BlockedKeywordEntity(keyword = "chaturbate.com", isDomain = true),
                BlockedKeywordEntity(keyword = "stripchat.com", isDomain = true),
                BlockedKeywordEntity(keyword = "brazzers.com", isDomain = true),

                // Core English keywords
                BlockedKeywordEntity(keyword = "porn", isDomain = false),
                BlockedKeywordEntity(keyword = "sex", isDomain = false),
                BlockedKeywordEntity(keyword = "topless", isDomain = false),
                BlockedKeywordEntity(keyword = "orgasm", isDomain = false),
                BlockedKeywordEntity(keyword = "masturbate", isDomain = false),
                BlockedKeywordEntity(keyword = "xxx", isDomain = false),
                BlockedKeywordEntity(keyword = "nsfw", isDomain = false),
                BlockedKeywordEntity(keyword = "hentai", isDomain = false),
                BlockedKeywordEntity(keyword = "nude", isDomain = false),
                BlockedKeywordEntity(keyword = "nudegirls", isDomain = false),
                BlockedKeywordEntity(keyword = "naked", isDomain = false),
                BlockedKeywordEntity(keyword = "thong", isDomain = false),
                BlockedKeywordEntity(keyword = "g-string", isDomain = false),
                BlockedKeywordEntity(keyword = "bikini", isDomain = false),
                BlockedKeywordEntity(keyword = "lingerie", isDomain = false),
                BlockedKeywordEntity(keyword = "lace-bra", isDomain = false),
                BlockedKeywordEntity(keyword = "lace bra", isDomain = false),
                BlockedKeywordEntity(keyword = "sheer bra", isDomain = false),
                BlockedKeywordEntity(keyword = "transparent bra", isDomain = false),
                BlockedKeywordEntity(keyword = "see-through", isDomain = false),
                BlockedKeywordEntity(keyword = "see through bra", isDomain = false),
                BlockedKeywordEntity(keyword = "panties", isDomain = false),
                BlockedKeywordEntity(keyword = "underboob", isDomain = false),
                BlockedKeywordEntity(keyword = "sideboob", isDomain = false),
                BlockedKeywordEntity(keyword = "cameltoe", isDomain = false),
                BlockedKeywordEntity(keyword = "cleavage", isDomain = false),
                BlockedKeywordEntity(keyword = "striptease", isDomain = false),
                BlockedKeywordEntity(keyword = "lap dance", isDomain = false),
                BlockedKeywordEntity(keyword = "belly dance", isDomain = false),
                BlockedKeywordEntity(keyword = "tongue kiss", isDomain = false),
                BlockedKeywordEntity(keyword = "tonguekiss", isDomain = false),
                BlockedKeywordEntity(keyword = "french kiss", isDomain = false),
                BlockedKeywordEntity(keyword = "girls kissing", isDomain = false),
                BlockedKeywordEntity(keyword = "women kiss", isDomain = false),
                BlockedKeywordEntity(keyword = "lesbian", isDomain = false),
                BlockedKeywordEntity(keyword = "making out", isDomain = false),
                BlockedKeywordEntity(keyword = "make out", isDomain = false),
                BlockedKeywordEntity(keyword = "only femz", isDomain = false),
                BlockedKeywordEntity(keyword = "onlyfemz", isDomain = false),
                BlockedKeywordEntity(keyword = "twerk", isDomain = false),
                BlockedKeywordEntity(keyword = "boobs", isDomain = false),
                BlockedKeywordEntity(keyword = "booty", isDomain = false),
                BlockedKeywordEntity(keyword = "erotic", isDomain = false),
                BlockedKeywordEntity(keyword = "sensual", isDomain = false),
                BlockedKeywordEntity(keyword = "stripper", isDomain = false),
                BlockedKeywordEntity(keyword = "camgirl", isDomain = false),

                // Hebrew Keywords
                BlockedKeywordEntity(keyword = "סקס", isDomain = false),
                BlockedKeywordEntity(keyword = "יחסי מין", isDomain = false),
                BlockedKeywordEntity(keyword = "אורגזמה", isDomain = false),
                BlockedKeywordEntity(keyword = "אוננות", isDomain = false),
                BlockedKeywordEntity(keyword = "חזה חשוף", isDomain = false),
                BlockedKeywordEntity(keyword = "בלי חזיה", isDomain = false),
                BlockedKeywordEntity(keyword = "בלי חזייה", isDomain = false),
                BlockedKeywordEntity(keyword = "ללא חזיה", isDomain = false),
                BlockedKeywordEntity(keyword = "ללא חזייה", isDomain = false),
                BlockedKeywordEntity(keyword = "טופלס", isDomain = false),
                BlockedKeywordEntity(keyword = "פורנו", isDomain = false),
                BlockedKeywordEntity(keyword = "סרטים כחולים", isDomain = false),
                BlockedKeywordEntity(keyword = "עירום", isDomain = false),
                BlockedKeywordEntity(keyword = "עירומות", isDomain = false),
                BlockedKeywordEntity(keyword = "חוטיני", isDomain = false),
                BlockedKeywordEntity(keyword = "בחוטיני", isDomain = false),
                BlockedKeywordEntity(keyword = "ביקיני", isDomain = false),
                BlockedKeywordEntity(keyword = "בביקיני", isDomain = false),
                BlockedKeywordEntity(keyword = "הלבשה תחתונה", isDomain = false),
                BlockedKeywordEntity(keyword = "חזיה שקופה", isDomain = false),
                BlockedKeywordEntity(keyword = "חזייה שקופה", isDomain = false),
                BlockedKeywordEntity(keyword = "בחזיה", isDomain = false),
                BlockedKeywordEntity(keyword = "בתחתונים", isDomain = false),
                BlockedKeywordEntity(keyword = "בגד גוף חשוף", isDomain = false),
                BlockedKeywordEntity(keyword = "ריקוד בטן", isDomain = false),
                BlockedKeywordEntity(keyword = "נשיקה צרפתית", isDomain = false),
                BlockedKeywordEntity(keyword = "מתנשקות", isDomain = false),
                BlockedKeywordEntity(keyword = "מתנשקים", isDomain = false),
                BlockedKeywordEntity(keyword = "נשים מתנשקות", isDomain = false),
                BlockedKeywordEntity(keyword = "בנות מתנשקות", isDomain = false),
                BlockedKeywordEntity(keyword = "נשיקות בפה", isDomain = false),
                BlockedKeywordEntity(keyword = "לסביות", isDomain = false),
                BlockedKeywordEntity(keyword = "אירוטי", isDomain = false),
                BlockedKeywordEntity(keyword = "סקסיות", isDomain = false),
                BlockedKeywordEntity(keyword = "חשפנות", isDomain = false)
            )

            // Defaults are normalized the same way as the stored keywords. The entity that gets
            // inserted still keeps its keyword exactly as written in the list.
            val toInsert = defaultKeywords.filter {
                val cleanKey = it.keyword.lowercase().trim()
                !existing.contains(cleanKey)
            }
            
            // Once every default already exists, for example on any start after the first,
            // toInsert is empty and no write is made.
            if (toInsert.isNotEmpty()) {
                dao.insertAll(toInsert)
            }
        }
    }
}

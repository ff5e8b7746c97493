/*
 * Declares the Room database over six entity tables at schema version 4 and builds it with a chain
 * of migrations. When an older file is opened, Room runs the migrations whose from/to versions
 * link the stored version to 4, in order. A version-1 database therefore goes through 1→2, 2→3 and
 * 3→4 in turn. Room generates each abstract DAO accessor, and all of them work against this one
 * database instance. Callers get an instance through create.
 */
package br.com.torrevia.iptv.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must be raised together with a matching Migration whenever an entity's schema
 * changes, because Room throws on open when no migration path reaches this version. exportSchema
 * writes each version's schema to a JSON file at build time.
 */
@Database(
    entities = [
        CategoryEntity::class,
        CatalogItemEntity::class,
        EpgEntity::class,
        WatchProgressEntity::class,
        SeriesEpisodeEntity::class,
        FavoriteEntity::class
    ],
    version = 4,
    exportSchema = true
)
abstract class TorreViaDatabase : RoomDatabase() {

    abstract fun categoryDao(): CategoryDao
    abstract fun catalogDao(): CatalogDao
    abstract fun epgDao(): EpgDao
    abstract fun progressDao(): ProgressDao
    abstract fun seriesEpisodeDao(): SeriesEpisodeDao
    abstract fun favoriteDao(): FavoriteDao

    companion object {
        /**
         * Every added column is NOT NULL with a DEFAULT, because SQLite rejects adding a NOT NULL
         * column without one. For example, a progress row saved under version 1 reads back with
         * contentId '', seasonNumber '0' and completed 0.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN contentId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN categoryId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN containerExt TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN seriesId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN seriesTitle TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN seasonNumber TEXT NOT NULL DEFAULT '0'")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN episodeNumber TEXT NOT NULL DEFAULT '0'")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN isAdult INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN completed INTEGER NOT NULL DEFAULT 0")
                // Index names follow Room's index_<table>_<columns> pattern so that Room's schema
                // check after migration matches the indices declared on the entity.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_watch_progress_updatedAt ON watch_progress(updatedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_watch_progress_contentType_contentId ON watch_progress(contentType, contentId)")
                // Column names, types, nullability and the primary key must match
                // SeriesEpisodeEntity exactly, or Room's validation after migrating fails and the
                // database won't open.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS series_episodes (
                        `key` TEXT NOT NULL,
                        `id` TEXT NOT NULL,
                        `seriesId` TEXT NOT NULL,
                        `seriesTitle` TEXT NOT NULL,
                        `seasonNumber` INTEGER NOT NULL,
                        `episodeNumber` INTEGER NOT NULL,
                        `title` TEXT NOT NULL,
                        `poster` TEXT NOT NULL,
                        `containerExt` TEXT NOT NULL,
                        `plot` TEXT NOT NULL,
                        `rating` TEXT NOT NULL,
                        `releaseDate` TEXT NOT NULL,
                        `durationText` TEXT NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`key`)
                    )"""
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_series_episodes_seriesId_seasonNumber_episodeNumber ON series_episodes(seriesId, seasonNumber, episodeNumber)")
                // This must match FavoriteEntity column for column. contentKey alone is the
                // primary key, so inserting a second row with the same key conflicts.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS favorites (
                    `contentKey` TEXT NOT NULL,
                    `contentType` TEXT NOT NULL,
                    `contentId` TEXT NOT NULL,
                    `title` TEXT NOT NULL,
                    `poster` TEXT NOT NULL,
                    `categoryId` TEXT NOT NULL,
                    `containerExt` TEXT NOT NULL,
                    `isAdult` INTEGER NOT NULL,
                    `updatedAt` INTEGER NOT NULL,
                    PRIMARY KEY(`contentKey`)
                )"""
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_favorites_updatedAt ON favorites(updatedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_favorites_contentType_contentId ON favorites(contentType, contentId)")
            }
        }

        /**
         * This step only adds indexes and changes no data. A composite index serves lookups that
         * filter on its leading columns, starting with type.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE INDEX IF NOT EXISTS index_catalog_items_type_categoryId_title ON catalog_items(type, categoryId, title)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_catalog_items_type_id ON catalog_items(type, id)")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The defaults give existing catalog rows valid values for the new NOT NULL
                // columns: '' for the text columns and 0 for the flag and version columns.
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN originalTitle TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN genre TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN productionCountries TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN specialFlags INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN classificationVersion INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * The application context keeps the database from holding a reference to an Activity. Each
         * call builds a new instance, so callers should create it once and reuse it.
         */
        fun create(context: Context, databaseName: String = "torrevia.db"): TorreViaDatabase {
            return Room.databaseBuilder(context.applicationContext, TorreViaDatabase::class.java, databaseName)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                .build()
        }
    }
}

/*
 * Defines the Room database for the IPTV catalog through a single concrete subclass of
 * TorreViaDatabase covering six tables: categories, catalog_items, watch_progress,
 * series_episodes, favorites and epg. The open delegate creates those tables and their indexes in
 * a new file and stamps it with an identity hash. On every open it starts the invalidation
 * tracker, and on validation it rebuilds the expected shape of each table to compare against the
 * live file. DAO implementations are built lazily and shared per database instance. The same six
 * table names recur in create, drop, validation, invalidation tracking and clearing, so the lists
 * must be changed together.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Concrete database whose hooks Room calls while opening, validating, tracking and clearing the
 * file; the DAO accessors at the end are what callers use.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks")
public class TorreViaDatabase_Impl : TorreViaDatabase() {
  /**
   * Each DAO field uses Kotlin's lazy, whose default mode is synchronized. The DAO object is
   * therefore built on the first call to its accessor and then reused for the life of this
   * database instance, even if two threads ask at once.
   */
  private val _categoryDao: Lazy<CategoryDao> = lazy {
    CategoryDao_Impl(this)
  }

  /**
   * Same lazy pattern; backs catalogDao(), which serves the catalog_items table defined below.
   */
  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  /**
   * Backs progressDao(); the matching table is watch_progress, whose primary key is contentKey.
   */
  private val _progressDao: Lazy<ProgressDao> = lazy {
    ProgressDao_Impl(this)
  }

  /**
   * Backs seriesEpisodeDao() over series_episodes.
   */
  private val _seriesEpisodeDao: Lazy<SeriesEpisodeDao> = lazy {
    SeriesEpisodeDao_Impl(this)
  }

  /**
   * Backs favoriteDao() over favorites.
   */
  private val _favoriteDao: Lazy<FavoriteDao> = lazy {
    FavoriteDao_Impl(this)
  }

  /**
   * Backs epgDao() over epg, whose key is the pair channelId and startMs.
   */
  private val _epgDao: Lazy<EpgDao> = lazy {
    EpgDao_Impl(this)
  }

  /**
   * Builds the delegate that Room drives when it opens the file. Room calls createAllTables for a
   * fresh file, onValidateSchema to check an existing or migrated file, and onOpen once the
   * connection is ready.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version handed to Room. The first hash must be identical to
    // the one inserted into room_master_table in createAllTables, because the stored value is
    // compared with it when an existing file is opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "299563869faabde3443d27bf61175fc7", "9893b5aa032b3d86836cfa813ae12c86") {
      // Runs on a new, empty file. Each statement uses IF NOT EXISTS, so re-running it over tables
      // that already exist leaves them unchanged.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only key is unique here; id is a plain column, so two rows may share an id as long as
        // their keys differ.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // Composite index with type first. It serves lookups filtered by type and ordered by
        // sortOrder, and it must keep the same name and column order as the Index expected in
        // validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_categories_type_sortOrder` ON `categories` (`type`, `sortOrder`)")
        // The last five columns carry DEFAULT clauses, so an insert that omits them stores an
        // empty string or 0 instead of failing the NOT NULL rule. These defaults must match,
        // character for character, the default strings passed to TableInfo.Column in validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_items` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `backdrop` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `rating` TEXT NOT NULL, `releaseYear` TEXT NOT NULL, `channelNumber` INTEGER NOT NULL, `epgChannelId` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `originalTitle` TEXT NOT NULL DEFAULT '', `genre` TEXT NOT NULL DEFAULT '', `productionCountries` TEXT NOT NULL DEFAULT '', `specialFlags` INTEGER NOT NULL DEFAULT 0, `classificationVersion` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`key`))")
        // Four indexes all lead with type. The second one extends the first with title, so both
        // must be listed in validation or the comparison fails.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_type_categoryId` ON `catalog_items` (`type`, `categoryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_type_categoryId_title` ON `catalog_items` (`type`, `categoryId`, `title`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_type_id` ON `catalog_items` (`type`, `id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_type_updatedAt` ON `catalog_items` (`type`, `updatedAt`)")
        // Its primary key is contentKey, not key. Here seasonNumber and episodeNumber are TEXT
        // with a default of '0', while series_episodes stores the same-named columns as INTEGER,
        // so values compared across the two tables are of different SQLite types.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watch_progress` (`contentKey` TEXT NOT NULL, `contentType` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `contentId` TEXT NOT NULL DEFAULT '', `categoryId` TEXT NOT NULL DEFAULT '', `containerExt` TEXT NOT NULL DEFAULT '', `seriesId` TEXT NOT NULL DEFAULT '', `seriesTitle` TEXT NOT NULL DEFAULT '', `seasonNumber` TEXT NOT NULL DEFAULT '0', `episodeNumber` TEXT NOT NULL DEFAULT '0', `isAdult` INTEGER NOT NULL DEFAULT 0, `completed` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`contentKey`))")
        // Single-column index on updatedAt, declared ascending.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_progress_updatedAt` ON `watch_progress` (`updatedAt`)")
        // Lets a row be found by contentType plus contentId without knowing contentKey.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_progress_contentType_contentId` ON `watch_progress` (`contentType`, `contentId`)")
        // Episode rows carry seriesId and seriesTitle as plain columns; no foreign key ties them
        // to catalog_items.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series_episodes` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `seriesId` TEXT NOT NULL, `seriesTitle` TEXT NOT NULL, `seasonNumber` INTEGER NOT NULL, `episodeNumber` INTEGER NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `plot` TEXT NOT NULL, `rating` TEXT NOT NULL, `releaseDate` TEXT NOT NULL, `durationText` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // Ordered by series, then season, then episode, so episodes of one series can be read in
        // playing order from the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_episodes_seriesId_seasonNumber_episodeNumber` ON `series_episodes` (`seriesId`, `seasonNumber`, `episodeNumber`)")
        // Unlike watch_progress, none of these columns has a DEFAULT, so every insert must supply
        // all nine values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`contentKey` TEXT NOT NULL, `contentType` TEXT NOT NULL, `contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `isAdult` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`contentKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_updatedAt` ON `favorites` (`updatedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_contentType_contentId` ON `favorites` (`contentType`, `contentId`)")
        // Composite primary key: one row per channel per start time. For example, a second
        // programme with channelId "a" and startMs 1000 collides with the first one instead of
        // being stored beside it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epg` (`channelId` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, PRIMARY KEY(`channelId`, `startMs`))")
        // The first two columns repeat the primary key order, and endMs is appended as a third
        // index column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_channelId_startMs_endMs` ON `epg` (`channelId`, `startMs`, `endMs`)")
        // Bookkeeping table holding the identity hash that later opens compare against.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row, so a rerun overwrites the hash
        // instead of adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '299563869faabde3443d27bf61175fc7')")
      }

      // Drops only the six entity tables; room_master_table is left in place and is overwritten by
      // the next createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_items`")
        connection.execSQL("DROP TABLE IF EXISTS `watch_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `series_episodes`")
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `epg`")
      }

      // No extra work after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts invalidation tracking on the live connection. Without this step, observers
      // registered through the tracker would not be told when the six tables change.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step, clearing Room's FTS sync triggers so they cannot fire
      // while tables are being rewritten.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra work after migrations finish.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, builds the expected TableInfo, reads the actual one from the
      // connection and compares the two. It returns at the first mismatch, so a failure in
      // categories hides any later problem in epg. The returned message carries the table name,
      // its entity class and both descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQLite type, not-null flag, position in the primary key
        // (0 when not part of it, 1 for the first key column), default value and origin. Here key
        // is primary-key position 1.
        _columnsCategories.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("id", TableInfo.Column("id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // An empty expected set means the live table must also have no foreign keys; adding one in
        // the DDL without adding it here makes validation fail.
        val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        // The name, uniqueness flag, column list and per-column orders must all match the CREATE
        // INDEX statement in createAllTables.
        _indicesCategories.add(TableInfo.Index("index_categories_type_sortOrder", false,
            listOf("type", "sortOrder"), listOf("ASC", "ASC")))
        val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories,
            _foreignKeysCategories, _indicesCategories)
        // Reads columns, foreign keys and indexes for the named table from the open connection, so
        // the comparison is against the file as it really is.
        val _existingCategories: TableInfo = read(connection, "categories")
        // TableInfo equality covers columns, foreign keys and indices. Any difference in type,
        // nullability, key position, default or index definition yields a failed result.
        if (!_infoCategories.equals(_existingCategories)) {
          // The failure text is laid out with trimMargin, so the leading bars are stripped and
          // each line starts flush left with the expected and found descriptions.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |categories(br.com.torrevia.iptv.core.database.CategoryEntity).
              | Expected:
              |${_infoCategories}
              | Found:
              |${_existingCategories}
              """.trimMargin())
        }
        val _columnsCatalogItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatalogItems.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("id", TableInfo.Column("id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("poster", TableInfo.Column("poster", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("backdrop", TableInfo.Column("backdrop", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("containerExt", TableInfo.Column("containerExt", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("rating", TableInfo.Column("rating", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("releaseYear", TableInfo.Column("releaseYear", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("channelNumber", TableInfo.Column("channelNumber", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("epgChannelId", TableInfo.Column("epgChannelId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The default is given as SQL text, so "''" stands for an empty string literal and must
        // match the DEFAULT clause in the CREATE TABLE.
        _columnsCatalogItems.put("originalTitle", TableInfo.Column("originalTitle", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("genre", TableInfo.Column("genre", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("productionCountries", TableInfo.Column("productionCountries",
            "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        // Numeric defaults are written unquoted, as "0", matching DEFAULT 0 in the DDL.
        _columnsCatalogItems.put("specialFlags", TableInfo.Column("specialFlags", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("classificationVersion",
            TableInfo.Column("classificationVersion", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_type_categoryId", false,
            listOf("type", "categoryId"), listOf("ASC", "ASC")))
        // This three-column index is expected in addition to the two-column one above.
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_type_categoryId_title", false,
            listOf("type", "categoryId", "title"), listOf("ASC", "ASC", "ASC")))
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_type_id", false,
            listOf("type", "id"), listOf("ASC", "ASC")))
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_type_updatedAt", false,
            listOf("type", "updatedAt"), listOf("ASC", "ASC")))
        val _infoCatalogItems: TableInfo = TableInfo("catalog_items", _columnsCatalogItems,
            _foreignKeysCatalogItems, _indicesCatalogItems)
        val _existingCatalogItems: TableInfo = read(connection, "catalog_items")
        if (!_infoCatalogItems.equals(_existingCatalogItems)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |catalog_items(br.com.torrevia.iptv.core.database.CatalogItemEntity).
              | Expected:
              |${_infoCatalogItems}
              | Found:
              |${_existingCatalogItems}
              """.trimMargin())
        }
        val _columnsWatchProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The key column here is contentKey, primary-key position 1.
        _columnsWatchProgress.put("contentKey", TableInfo.Column("contentKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("poster", TableInfo.Column("poster", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("contentId", TableInfo.Column("contentId", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("containerExt", TableInfo.Column("containerExt", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("seriesId", TableInfo.Column("seriesId", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("seriesTitle", TableInfo.Column("seriesTitle", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        // "'0'" is a quoted text default, matching TEXT DEFAULT '0'. An unquoted "0" would
        // describe a different default and fail the comparison.
        _columnsWatchProgress.put("seasonNumber", TableInfo.Column("seasonNumber", "TEXT", true, 0,
            "'0'", TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("episodeNumber", TableInfo.Column("episodeNumber", "TEXT", true, 0,
            "'0'", TableInfo.CREATED_FROM_ENTITY))
        // Flag-like columns such as isAdult and completed are INTEGER with default 0.
        _columnsWatchProgress.put("isAdult", TableInfo.Column("isAdult", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchProgress.put("completed", TableInfo.Column("completed", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWatchProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWatchProgress.add(TableInfo.Index("index_watch_progress_updatedAt", false,
            listOf("updatedAt"), listOf("ASC")))
        _indicesWatchProgress.add(TableInfo.Index("index_watch_progress_contentType_contentId",
            false, listOf("contentType", "contentId"), listOf("ASC", "ASC")))
        val _infoWatchProgress: TableInfo = TableInfo("watch_progress", _columnsWatchProgress,
            _foreignKeysWatchProgress, _indicesWatchProgress)
        val _existingWatchProgress: TableInfo = read(connection, "watch_progress")
        if (!_infoWatchProgress.equals(_existingWatchProgress)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |watch_progress(br.com.torrevia.iptv.core.database.WatchProgressEntity).
              | Expected:
              |${_infoWatchProgress}
              | Found:
              |${_existingWatchProgress}
              """.trimMargin())
        }
        val _columnsSeriesEpisodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeriesEpisodes.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("id", TableInfo.Column("id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("seriesId", TableInfo.Column("seriesId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("seriesTitle", TableInfo.Column("seriesTitle", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Season and episode are INTEGER in this table, unlike the TEXT columns of the same names
        // in watch_progress.
        _columnsSeriesEpisodes.put("seasonNumber", TableInfo.Column("seasonNumber", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("episodeNumber", TableInfo.Column("episodeNumber", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("poster", TableInfo.Column("poster", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("containerExt", TableInfo.Column("containerExt", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("plot", TableInfo.Column("plot", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("rating", TableInfo.Column("rating", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("releaseDate", TableInfo.Column("releaseDate", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("durationText", TableInfo.Column("durationText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeriesEpisodes.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeriesEpisodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeriesEpisodes: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index columns are listed in the same order as the CREATE INDEX statement; reordering
        // them changes the index and breaks equality.
        _indicesSeriesEpisodes.add(TableInfo.Index("index_series_episodes_seriesId_seasonNumber_episodeNumber",
            false, listOf("seriesId", "seasonNumber", "episodeNumber"), listOf("ASC", "ASC", "ASC")))
        val _infoSeriesEpisodes: TableInfo = TableInfo("series_episodes", _columnsSeriesEpisodes,
            _foreignKeysSeriesEpisodes, _indicesSeriesEpisodes)
        val _existingSeriesEpisodes: TableInfo = read(connection, "series_episodes")
        if (!_infoSeriesEpisodes.equals(_existingSeriesEpisodes)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |series_episodes(br.com.torrevia.iptv.core.database.SeriesEpisodeEntity).
              | Expected:
              |${_infoSeriesEpisodes}
              | Found:
              |${_existingSeriesEpisodes}
              """.trimMargin())
        }
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavorites.put("contentKey", TableInfo.Column("contentKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("contentId", TableInfo.Column("contentId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("poster", TableInfo.Column("poster", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("containerExt", TableInfo.Column("containerExt", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // In favorites, isAdult has no default (null), whereas the watch_progress column of the
        // same name defaults to 0.
        _columnsFavorites.put("isAdult", TableInfo.Column("isAdult", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorites.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFavorites.add(TableInfo.Index("index_favorites_updatedAt", false,
            listOf("updatedAt"), listOf("ASC")))
        _indicesFavorites.add(TableInfo.Index("index_favorites_contentType_contentId", false,
            listOf("contentType", "contentId"), listOf("ASC", "ASC")))
        val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites,
            _foreignKeysFavorites, _indicesFavorites)
        val _existingFavorites: TableInfo = read(connection, "favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |favorites(br.com.torrevia.iptv.core.database.FavoriteEntity).
              | Expected:
              |${_infoFavorites}
              | Found:
              |${_existingFavorites}
              """.trimMargin())
        }
        val _columnsEpg: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // channelId is primary-key position 1.
        _columnsEpg.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // startMs is position 2, which records the (channelId, startMs) order of the composite
        // primary key. Swapping the two positions would describe a different key and fail
        // validation.
        _columnsEpg.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpg.put("endMs", TableInfo.Column("endMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpg.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpg.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpg: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpg: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEpg.add(TableInfo.Index("index_epg_channelId_startMs_endMs", false,
            listOf("channelId", "startMs", "endMs"), listOf("ASC", "ASC", "ASC")))
        // The last table checked.
        val _infoEpg: TableInfo = TableInfo("epg", _columnsEpg, _foreignKeysEpg, _indicesEpg)
        val _existingEpg: TableInfo = read(connection, "epg")
        if (!_infoEpg.equals(_existingEpg)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |epg(br.com.torrevia.iptv.core.database.EpgEntity).
              | Expected:
              |${_infoEpg}
              | Found:
              |${_existingEpg}
              """.trimMargin())
        }
        // Reached only when all six tables matched their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Registers the six tables for change tracking. Both maps are empty, meaning no shadow tables
   * and no views are declared. A table added to the schema must also be listed here, or changes to
   * it go unreported.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "categories", "catalog_items",
        "watch_progress", "series_episodes", "favorites", "epg")
  }

  /**
   * Empties all six tables through Room's performClear. Its first argument is false, and none of
   * the expected table descriptions above declares a foreign key.
   */
  public override fun clearAllTables() {
    super.performClear(false, "categories", "catalog_items", "watch_progress", "series_episodes",
        "favorites", "epg")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * that the needed converters are available.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CategoryDao::class, CategoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProgressDao::class, ProgressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SeriesEpisodeDao::class, SeriesEpisodeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDao::class, FavoriteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EpgDao::class, EpgDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this database supplies no automatic migrations.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the value of its lazy field, so repeated calls on the same database
   * return the same DAO object.
   */
  public override fun categoryDao(): CategoryDao = _categoryDao.value

  public override fun catalogDao(): CatalogDao = _catalogDao.value

  public override fun progressDao(): ProgressDao = _progressDao.value

  public override fun seriesEpisodeDao(): SeriesEpisodeDao = _seriesEpisodeDao.value

  public override fun favoriteDao(): FavoriteDao = _favoriteDao.value

  public override fun epgDao(): EpgDao = _epgDao.value
}

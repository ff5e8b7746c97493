/*
 * Persists and reads watch-progress rows in the watch_progress table through Room, turning each
 * WatchProgressEntity to and from a sixteen-column row. Writes go through one shared insert
 * adapter that replaces any row with the same key. Reads prepare a statement, look up every column
 * index by name, step through the result and build entities, closing the statement in a finally
 * block. The two observe methods return Flows that Room runs again whenever watch_progress
 * changes, so upsert, deleteLiveRows and clearAll all cause fresh emissions to their collectors.
 * None of the methods needs to be called before another; the constructor sets up all shared state.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "DEPRECATION", "DuplicatedCode", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "REDUNDANT_PROJECTION", "RedundantVisibilityModifier", "RemoveRedundantBackticks", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
public class ProgressDao_Impl(
  __db: RoomDatabase,
) : ProgressDao {
  /**
   * Database that every read, write and Flow in this class runs against; set once in the
   * constructor and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Reused by upsert for every write, so the SQL text and binding order are defined in one place.
   */
  private val __insertAdapterOfWatchProgressEntity: EntityInsertAdapter<WatchProgressEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWatchProgressEntity = object : EntityInsertAdapter<WatchProgressEntity>() {
      // INSERT OR REPLACE makes a second write with an existing key overwrite the stored row
      // instead of failing on the constraint. The sixteen columns listed here must stay in the
      // same order as the bind indices below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `watch_progress` (`contentKey`,`contentType`,`title`,`poster`,`positionMs`,`durationMs`,`updatedAt`,`contentId`,`categoryId`,`containerExt`,`seriesId`,`seriesTitle`,`seasonNumber`,`episodeNumber`,`isAdult`,`completed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions are 1-based and follow the column list in createQuery. Adding a column
      // means changing the SQL, this method and every read path together.
      protected override fun bind(statement: SQLiteStatement, entity: WatchProgressEntity) {
        statement.bindText(1, entity.contentKey)
        statement.bindText(2, entity.contentType)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.poster)
        statement.bindLong(5, entity.positionMs)
        statement.bindLong(6, entity.durationMs)
        statement.bindLong(7, entity.updatedAt)
        statement.bindText(8, entity.contentId)
        statement.bindText(9, entity.categoryId)
        statement.bindText(10, entity.containerExt)
        statement.bindText(11, entity.seriesId)
        statement.bindText(12, entity.seriesTitle)
        statement.bindText(13, entity.seasonNumber)
        statement.bindText(14, entity.episodeNumber)
        // Booleans are stored as 1 or 0. The read paths treat any nonzero value as true.
        val _tmp: Int = if (entity.isAdult) 1 else 0
        statement.bindLong(15, _tmp.toLong())
        val _tmp_1: Int = if (entity.completed) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
      }
    }
  }

  public override suspend fun upsert(row: WatchProgressEntity) {
    // Runs as a write (read-only false) inside a transaction (third argument true) and suspends
    // the caller until the insert finishes.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfWatchProgressEntity.insert(_connection, row)
    }
  }

  public override suspend fun find(key: String): WatchProgressEntity? {
    // LIMIT 1 stops after the first match, so the result is a single row or nothing.
    val _sql: String = "SELECT * FROM watch_progress WHERE contentKey=? LIMIT 1"
    // Read-only and outside a transaction, because this is a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Looks up each column position by name, so the order of columns in the table does not
        // matter. It throws if the schema has lost a column that the entity still expects.
        val _columnIndexOfContentKey: Int = getColumnIndexOrThrow(_stmt, "contentKey")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfIsAdult: Int = getColumnIndexOrThrow(_stmt, "isAdult")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _result: WatchProgressEntity?
        if (_stmt.step()) {
          val _tmpContentKey: String
          _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: String
          _tmpSeasonNumber = _stmt.getText(_columnIndexOfSeasonNumber)
          val _tmpEpisodeNumber: String
          _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber)
          val _tmpIsAdult: Boolean
          val _tmp: Int
          // The value is read as a long, narrowed to Int and compared with zero. For example, 1
          // gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsAdult).toInt()
          _tmpIsAdult = _tmp != 0
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          // The arguments are passed by position, so they must match the order of
          // WatchProgressEntity's constructor parameters.
          _result = WatchProgressEntity(_tmpContentKey,_tmpContentType,_tmpTitle,_tmpPoster,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAt,_tmpContentId,_tmpCategoryId,_tmpContainerExt,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpIsAdult,_tmpCompleted)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed even if binding, column lookup or mapping throws, so a failed
        // read does not leave a prepared statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stored rows whose key is in keys. Keys with no row are left out, and a key listed
   * twice still matches its row only once, because IN tests membership. There is no ORDER BY, so
   * the result order does not follow the order of keys.
   */
  public override suspend fun findAll(keys: List<String>): List<WatchProgressEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM watch_progress WHERE contentKey IN (")
    val _inputSize: Int = keys.size
    // Adds one "?" per key, separated by commas. For example, three keys give "IN (?,?,?)", which
    // is why the SQL has to be built again for each call.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds keys in list order to positions 1 through n, matching the placeholders added
        // above.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfContentKey: Int = getColumnIndexOrThrow(_stmt, "contentKey")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfIsAdult: Int = getColumnIndexOrThrow(_stmt, "isAdult")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _result: MutableList<WatchProgressEntity> = mutableListOf()
        // Loops until step returns false, adding one entity per matching row. An unmatched input
        // gives an empty list, not null.
        while (_stmt.step()) {
          val _item_1: WatchProgressEntity
          val _tmpContentKey: String
          _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: String
          _tmpSeasonNumber = _stmt.getText(_columnIndexOfSeasonNumber)
          val _tmpEpisodeNumber: String
          _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber)
          val _tmpIsAdult: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdult).toInt()
          _tmpIsAdult = _tmp != 0
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          _item_1 = WatchProgressEntity(_tmpContentKey,_tmpContentType,_tmpTitle,_tmpPoster,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAt,_tmpContentId,_tmpCategoryId,_tmpContainerExt,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpIsAdult,_tmpCompleted)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows qualify only if they are a movie or an episode, have a key without the live: prefix, are
   * not completed and not adult, and have a position past 10000. Where a positive duration is
   * known, they must also be more than 30000 short of the end. For example, with durationMs
   * 3600000, a positionMs of 60000 qualifies, while 3580000 does not because it is not below
   * 3570000. With durationMs 0 or less, only the 10000 lower bound applies.
   */
  public override fun observeContinueWatchingCandidates(): Flow<List<WatchProgressEntity>> {
    // SQLite's LIKE ignores ASCII case by default, so keys starting with "LIVE:" are excluded as
    // well. Rows come newest first by updatedAt.
    val _sql: String =
        "SELECT * FROM watch_progress WHERE contentType IN ('movie','episode') AND contentKey NOT LIKE 'live:%' AND completed=0 AND isAdult=0 AND positionMs > 10000 AND (durationMs <= 0 OR positionMs < durationMs - 30000) ORDER BY updatedAt DESC"
    // Watches the watch_progress table, so any upsert or delete on it runs this query again and
    // emits the new list. The false argument means the query runs without a transaction.
    return createFlow(__db, false, arrayOf("watch_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // This query has no parameters, so nothing is bound before the column indexes are looked
        // up.
        val _columnIndexOfContentKey: Int = getColumnIndexOrThrow(_stmt, "contentKey")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfIsAdult: Int = getColumnIndexOrThrow(_stmt, "isAdult")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _result: MutableList<WatchProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchProgressEntity
          val _tmpContentKey: String
          _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: String
          _tmpSeasonNumber = _stmt.getText(_columnIndexOfSeasonNumber)
          val _tmpEpisodeNumber: String
          _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber)
          val _tmpIsAdult: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdult).toInt()
          _tmpIsAdult = _tmp != 0
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          _item = WatchProgressEntity(_tmpContentKey,_tmpContentType,_tmpTitle,_tmpPoster,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAt,_tmpContentId,_tmpCategoryId,_tmpContainerExt,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpIsAdult,_tmpCompleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike the continue-watching query, this keeps completed rows and rows at any position,
   * filtering only by content type, the live: key prefix and isAdult. It returns the newest limit
   * rows by updatedAt.
   */
  public override fun observeHistory(limit: Int): Flow<List<WatchProgressEntity>> {
    val _sql: String =
        "SELECT * FROM watch_progress WHERE contentType IN ('movie','episode') AND contentKey NOT LIKE 'live:%' AND isAdult=0 ORDER BY updatedAt DESC LIMIT ?"
    // Registered on the same table as the continue-watching Flow, so both re-emit after the same
    // writes.
    return createFlow(__db, false, arrayOf("watch_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the row cap into the LIMIT placeholder. In SQLite a negative LIMIT removes the
        // cap, and 0 returns no rows.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfContentKey: Int = getColumnIndexOrThrow(_stmt, "contentKey")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfIsAdult: Int = getColumnIndexOrThrow(_stmt, "isAdult")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _result: MutableList<WatchProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchProgressEntity
          val _tmpContentKey: String
          _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: String
          _tmpSeasonNumber = _stmt.getText(_columnIndexOfSeasonNumber)
          val _tmpEpisodeNumber: String
          _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber)
          val _tmpIsAdult: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdult).toInt()
          _tmpIsAdult = _tmp != 0
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          _item = WatchProgressEntity(_tmpContentKey,_tmpContentType,_tmpTitle,_tmpPoster,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAt,_tmpContentId,_tmpCategoryId,_tmpContainerExt,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpIsAdult,_tmpCompleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteLiveRows() {
    // Deletes a row if either test matches, so a row marked live is removed even if its key lacks
    // the prefix, and the reverse also holds. Like the read filters, the LIKE match ignores ASCII
    // case.
    val _sql: String = "DELETE FROM watch_progress WHERE contentType='live' OR contentKey LIKE 'live:%'"
    // Runs as a write inside a transaction. Observers of watch_progress see the rows disappear on
    // their next emission.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE returns no rows, so one step runs the whole statement. Its return value is not
        // needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll() {
    // Removes every row with no filter. Both observe Flows then emit empty lists.
    val _sql: String = "DELETE FROM watch_progress"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because no type converters are used. Booleans are converted inline
     * with 1/0 in bind and != 0 in the read paths.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements SeriesEpisodeDao on a RoomDatabase: it stores SeriesEpisodeEntity rows in the
 * series_episodes table and reads them back by series, by a list of keys, or as a live Flow for
 * one season. Each operation prepares a SQLiteStatement on a connection that performSuspending or
 * createFlow hands in. It binds parameters by 1-based index, steps through the rows, and closes
 * the statement in a finally block. Reads look up columns by name and pass the values to the
 * SeriesEpisodeEntity constructor in a fixed positional order. Writes use INSERT OR REPLACE, and
 * observeSeason re-emits whenever series_episodes changes.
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

@Suppress("KotlinRedundantDiagnosticSuppress", "MayBeConstant", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "UnnecessaryOptInAnnotation")
public class SeriesEpisodeDao_Impl(
  private val __db: RoomDatabase,
) : SeriesEpisodeDao {
  /**
   * One adapter instance is shared by every upsertAll call. The placeholder positions in
   * createQuery and the indices used in bind must stay in the same column order.
   */
  private val insertAdapterOfSeriesEpisodeEntity: EntityInsertAdapter<SeriesEpisodeEntity> =
      object : EntityInsertAdapter<SeriesEpisodeEntity>() {
        // There are fourteen columns and fourteen placeholders. OR REPLACE means an incoming row
        // that conflicts with a stored row on a unique or primary key removes the stored row
        // before the insert, so re-saving an episode overwrites it instead of failing.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `series_episodes` (`key`,`id`,`seriesId`,`seriesTitle`,`seasonNumber`,`episodeNumber`,`title`,`poster`,`containerExt`,`plot`,`rating`,`releaseDate`,`durationText`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Placeholder n receives the n-th column named in createQuery: key is 1 and updatedAt is
        // 14. Adding or reordering a column means changing both places together.
        protected override fun bind(statement: SQLiteStatement, entity: SeriesEpisodeEntity) {
          statement.bindText(1, entity.key)
          statement.bindText(2, entity.id)
          statement.bindText(3, entity.seriesId)
          statement.bindText(4, entity.seriesTitle)
          // SQLite integers bind as 64-bit values, so the Int season and episode numbers are
          // widened with toLong; this loses nothing.
          statement.bindLong(5, entity.seasonNumber.toLong())
          statement.bindLong(6, entity.episodeNumber.toLong())
          statement.bindText(7, entity.title)
          statement.bindText(8, entity.poster)
          statement.bindText(9, entity.containerExt)
          statement.bindText(10, entity.plot)
          statement.bindText(11, entity.rating)
          statement.bindText(12, entity.releaseDate)
          statement.bindText(13, entity.durationText)
          statement.bindLong(14, entity.updatedAt)
        }
      }

  /**
   * The arguments false and true ask for a writable connection inside a transaction. All rows of
   * the batch are inserted together, and a failure part way rolls back the whole batch. An empty
   * list writes nothing.
   */
  public override suspend fun upsertAll(rows: List<SeriesEpisodeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfSeriesEpisodeEntity.insert(_connection, rows)
  }

  public override suspend fun bySeries(seriesId: String): List<SeriesEpisodeEntity> {
    // Sorting by season and then by episode puts season 1 episode 10 before season 2 episode 1.
    val _sql: String = "SELECT * FROM series_episodes WHERE seriesId=? ORDER BY seasonNumber, episodeNumber"
    // The true and false arguments ask for a read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, seriesId)
        // Column positions are resolved once, before the row loop, and are then reused for every
        // row. getColumnIndexOrThrow throws if the result set lacks a named column, so a schema
        // that drops a field fails here rather than producing a half-filled entity.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfPlot: Int = getColumnIndexOrThrow(_stmt, "plot")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SeriesEpisodeEntity> = mutableListOf()
        // step returns true once for each result row. A series with no stored episodes leaves the
        // loop at once and returns an empty list.
        while (_stmt.step()) {
          val _item: SeriesEpisodeEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: Int
          // SQLite hands back a Long, and toInt keeps only the low 32 bits. Values outside the Int
          // range would therefore come back altered.
          _tmpSeasonNumber = _stmt.getLong(_columnIndexOfSeasonNumber).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpPlot: String
          _tmpPlot = _stmt.getText(_columnIndexOfPlot)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDurationText: String
          _tmpDurationText = _stmt.getText(_columnIndexOfDurationText)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The arguments are positional, so their order must match the parameter order of the
          // SeriesEpisodeEntity constructor. Swapping two String fields there would compile but
          // mix up the data.
          _item = SeriesEpisodeEntity(_tmpKey,_tmpId,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpTitle,_tmpPoster,_tmpContainerExt,_tmpPlot,_tmpRating,_tmpReleaseDate,_tmpDurationText,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the native statement even when binding or mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on every call because the number of placeholders depends on the list size.
   * For example, 3 keys produce "key IN (?,?,?)".
   */
  public override suspend fun findByKeys(keys: List<String>): List<SeriesEpisodeEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM series_episodes WHERE key IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // There is no ORDER BY, so rows come back in whatever order SQLite produces and not in the
    // order of keys. A key repeated in the list still matches its row only once.
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Keys are bound in list order starting at index 1. This lines each key up with the
        // placeholder that appendPlaceholders wrote in the same position.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfPlot: Int = getColumnIndexOrThrow(_stmt, "plot")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SeriesEpisodeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SeriesEpisodeEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: Int
          _tmpSeasonNumber = _stmt.getLong(_columnIndexOfSeasonNumber).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpPlot: String
          _tmpPlot = _stmt.getText(_columnIndexOfPlot)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDurationText: String
          _tmpDurationText = _stmt.getText(_columnIndexOfDurationText)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 = SeriesEpisodeEntity(_tmpKey,_tmpId,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpTitle,_tmpPoster,_tmpContainerExt,_tmpPlot,_tmpRating,_tmpReleaseDate,_tmpDurationText,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This method is not suspending. createFlow runs the query when the Flow is collected and runs
   * it again each time the table named in the array is modified, so collectors get a fresh,
   * complete list after every change to series_episodes.
   */
  public override fun observeSeason(seriesId: String, season: Int): Flow<List<SeriesEpisodeEntity>> {
    val _sql: String = "SELECT * FROM series_episodes WHERE seriesId=? AND seasonNumber=? ORDER BY episodeNumber"
    // The false argument means each re-query runs outside a transaction.
    return createFlow(__db, false, arrayOf("series_episodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, seriesId)
        // The season is bound to the second placeholder as an integer. It is compared with
        // seasonNumber, which is stored through bindLong.
        _argIndex = 2
        _stmt.bindLong(_argIndex, season.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeriesTitle: Int = getColumnIndexOrThrow(_stmt, "seriesTitle")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfPlot: Int = getColumnIndexOrThrow(_stmt, "plot")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SeriesEpisodeEntity> = mutableListOf()
        // Each emission is a newly built list. When the season has no episodes, the emitted list
        // is empty rather than no emission at all.
        while (_stmt.step()) {
          val _item: SeriesEpisodeEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeriesTitle: String
          _tmpSeriesTitle = _stmt.getText(_columnIndexOfSeriesTitle)
          val _tmpSeasonNumber: Int
          _tmpSeasonNumber = _stmt.getLong(_columnIndexOfSeasonNumber).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpPlot: String
          _tmpPlot = _stmt.getText(_columnIndexOfPlot)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDurationText: String
          _tmpDurationText = _stmt.getText(_columnIndexOfDurationText)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SeriesEpisodeEntity(_tmpKey,_tmpId,_tmpSeriesId,_tmpSeriesTitle,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpTitle,_tmpPoster,_tmpContainerExt,_tmpPlot,_tmpRating,_tmpReleaseDate,_tmpDurationText,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * MAX without GROUP BY always yields exactly one row. That row holds NULL when no episode
   * matches seriesId, so an unknown series returns null instead of throwing.
   */
  public override suspend fun lastUpdated(seriesId: String): Long? {
    val _sql: String = "SELECT MAX(updatedAt) FROM series_episodes WHERE seriesId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, seriesId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every episode of one series in a single write transaction. A seriesId with no rows
   * deletes nothing and does not fail.
   */
  public override suspend fun clearSeries(seriesId: String) {
    val _sql: String = "DELETE FROM series_episodes WHERE seriesId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, seriesId)
        // One call to step runs the DELETE. There are no rows to read, and the number of rows
        // removed is not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * An empty list is returned because every column maps directly to String, Int or Long, so no
     * type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

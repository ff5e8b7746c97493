package br.com.torrevia.iptv.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements EpgDao over the table epg, in the same form as CatalogDao_Impl. The entity field
 * streamId maps to the column channelId.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class EpgDao_Impl(
  __db: RoomDatabase,
) : EpgDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfEpgEntity: EntityInsertAdapter<EpgEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfEpgEntity = object : EntityInsertAdapter<EpgEntity>() {
      // The key is (channelId, startMs): a programme fetched again replaces the stored one
      // instead of failing on the key conflict.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `epg` (`channelId`,`startMs`,`endMs`,`title`,`description`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpgEntity) {
        statement.bindText(1, entity.streamId)
        statement.bindLong(2, entity.startMs)
        statement.bindLong(3, entity.endMs)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.description)
      }
    }
  }

  public override suspend fun schedule(
    channelId: String,
    nowMs: Long,
    limit: Int,
  ): List<EpgEntity> {
    // Programmes that end after nowMs, in start order: the one on air (startMs <= nowMs) comes
    // first, then the ones that follow. A programme ending exactly at nowMs is over.
    val _sql: String = "SELECT * FROM epg WHERE channelId=? AND endMs > ? ORDER BY startMs LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, nowMs)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "startMs")
        val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "endMs")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _result: MutableList<EpgEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EpgEntity
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long
          _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          _item = EpgEntity(_tmpStreamId,_tmpStartMs,_tmpEndMs,_tmpTitle,_tmpDescription)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All rows go in through one write transaction. An empty list writes nothing.
   */
  public override suspend fun upsertAll(rows: List<EpgEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEpgEntity.insert(_connection, rows)
  }

  /**
   * No type converters are needed, because every column maps directly to text or an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

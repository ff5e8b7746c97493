/*
 * Keeps the user's favorites in the favorites table. upsert and delete change one row by
 * contentKey inside a write transaction, exists answers whether a key is stored, and observeSafe
 * streams the rows that are not adult content, newest first. isAdult is written as 0 or 1, and
 * addedAt lives in the updatedAt column, so the listing order follows addedAt. Every upsert or
 * delete makes the observeSafe flow query again, so favoriting or unfavoriting reaches collectors
 * without further calls.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements FavoriteDao over the table favorites, in the same form as CatalogDao_Impl. The entity
 * fields streamId, containerExtension and addedAt map to the columns contentId, containerExt and
 * updatedAt.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FavoriteDao_Impl(
  __db: RoomDatabase,
) : FavoriteDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by every upsert. INSERT OR REPLACE on contentKey means
   * favoriting an item again replaces its row, addedAt included, instead of failing on the key.
   */
  private val __insertAdapterOfFavoriteEntity: EntityInsertAdapter<FavoriteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFavoriteEntity = object : EntityInsertAdapter<FavoriteEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `favorites` (`contentKey`,`contentType`,`contentId`,`title`,`poster`,`categoryId`,`containerExt`,`isAdult`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
        statement.bindText(1, entity.contentKey)
        statement.bindText(2, entity.contentType)
        statement.bindText(3, entity.streamId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.poster)
        statement.bindText(6, entity.categoryId)
        statement.bindText(7, entity.containerExtension)
        // isAdult is stored as 1 or 0. observeSafe keeps only isAdult=0, so only a false value
        // keeps the favorite listed.
        val _tmp: Int = if (entity.isAdult) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        // addedAt fills updatedAt, the column that observeSafe sorts on descending. For example,
        // rows with 100 and 200 are listed as 200, then 100.
        statement.bindLong(9, entity.addedAt)
      }
    }
  }

  public override suspend fun exists(key: String): Boolean {
    // EXISTS yields one row holding 1 when any favorite has this contentKey and 0 otherwise, so
    // one step is enough.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorites WHERE contentKey=?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // A query that yields no row is also reported as not a favorite.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removing a key that is not a favorite changes nothing.
   */
  public override suspend fun delete(key: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM favorites WHERE contentKey=?"
    // use closes the statement even if step throws. The write transaction opened by
    // performSuspending(false, true) commits the delete only when the block finishes.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    }
  }

  /**
   * Runs in its own write transaction. The write to favorites makes any observeSafe flow emit
   * again.
   */
  public override suspend fun upsert(row: FavoriteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteEntity.insert(_connection, row)
  }

  public override fun observeSafe(): Flow<List<FavoriteEntity>> {
    // Adult favorites stay stored but are never listed. The flow re-runs on every write to
    // favorites.
    val _sql: String = "SELECT * FROM favorites WHERE isAdult=0 ORDER BY updatedAt DESC"
    // The query runs with no transaction, and the flow watches only favorites. It runs again on
    // upsert and delete, but not on writes to other tables.
    return createFlow(__db, false, arrayOf("favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfContentKey: Int = getColumnIndexOrThrow(_stmt, "contentKey")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfIsAdult: Int = getColumnIndexOrThrow(_stmt, "isAdult")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteEntity
          val _tmpContentKey: String
          _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfContentId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpIsAdult: Boolean
          val _tmp: Int
          // Every row here passed isAdult=0, so this yields false; the nonzero test mirrors the 1
          // or 0 written in bind.
          _tmp = _stmt.getLong(_columnIndexOfIsAdult).toInt()
          _tmpIsAdult = _tmp != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = FavoriteEntity(_tmpContentKey,_tmpContentType,_tmpStreamId,_tmpTitle,_tmpPoster,_tmpCategoryId,_tmpContainerExtension,_tmpIsAdult,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed: text, integers and a 0/1 boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

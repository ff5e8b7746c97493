/*
 * Stores and reads the provider categories of each content type. Writes go through one insert
 * adapter built at construction: upsertAll binds each row in turn to the same INSERT OR REPLACE
 * text, and clear removes one type with a single DELETE. The three reads share one SELECT shape.
 * observe wraps it in a Flow that queries again whenever categories is written, all runs it once,
 * and find reads at most the first row. Each read looks up column positions by name before
 * stepping, then copies every row into a CategoryEntity.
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
 * Implements CategoryDao over the table categories, in the same form as CatalogDao_Impl: reads on
 * read-only connections, writes inside a write transaction, every statement closed before return.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CategoryDao_Impl(
  __db: RoomDatabase,
) : CategoryDao {
  /**
   * The database that every call runs on; reads and writes both get their connection through it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsertAll. Its statement text and its bind positions
   * must stay in step with each other and with the categories columns.
   */
  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCategoryEntity = object : EntityInsertAdapter<CategoryEntity>() {
      // A row with the same key is replaced, so a sync that rewrites a category keeps one row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `categories` (`key`,`id`,`type`,`name`,`sortOrder`) VALUES (?,?,?,?,?)"

      // Binds the five values by position, in the column order of the INSERT: key, id, type, name,
      // sortOrder. sortOrder is widened to Long because SQLite binds integers as 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.name)
        statement.bindLong(5, entity.sortOrder.toLong())
      }
    }
  }

  public override fun observe(type: String): Flow<List<CategoryEntity>> {
    // key after sortOrder gives equal positions a fixed order.
    val _sql: String = "SELECT * FROM categories WHERE type=? ORDER BY sortOrder, key"
    // createFlow runs outside a transaction and watches only categories. Each clear or upsertAll
    // makes the flow run this block again and emit the new list, so collectors see the change
    // without polling.
    return createFlow(__db, false, arrayOf("categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        // Positions are looked up once per run, before any row is stepped, because SELECT * leaves
        // column order to the table. A missing column throws here instead of reading the wrong
        // field.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CategoryEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortOrder: Int
          // SQLite returns the integer as a Long; toInt narrows it back to the entity's Int,
          // undoing the widening in bind.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = CategoryEntity(_tmpKey,_tmpId,_tmpType,_tmpName,_tmpSortOrder)
          _result.add(_item)
        }
        // The list is the block's value, so it is what the Flow emits; the finally still closes
        // the statement before that happens.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(type: String): List<CategoryEntity> {
    val _sql: String = "SELECT * FROM categories WHERE type=? ORDER BY sortOrder, key"
    // Read-only and outside a transaction (true, false): the query runs once and the list is
    // returned once, so later writes do not reach this caller as they reach observe.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CategoryEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = CategoryEntity(_tmpKey,_tmpId,_tmpType,_tmpName,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun find(type: String, id: String): CategoryEntity? {
    // No match returns null.
    val _sql: String = "SELECT * FROM categories WHERE type=? AND id=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: CategoryEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _result = CategoryEntity(_tmpKey,_tmpId,_tmpType,_tmpName,_tmpSortOrder)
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
   * Deletes every category of type and leaves other types untouched.
   */
  public override suspend fun clear(type: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM categories WHERE type=?"
    // use closes the statement even when step throws. step runs the DELETE once, and a type with
    // no rows deletes nothing.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, type)
      _stmt.step()
    }
  }

  /**
   * All rows go in through one write transaction. An empty list writes nothing.
   */
  public override suspend fun upsertAll(rows: List<CategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, rows)
  }

  /**
   * No type converters are needed, because every column maps directly to text or an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

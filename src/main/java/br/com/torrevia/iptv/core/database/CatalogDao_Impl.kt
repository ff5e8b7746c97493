/*
 * Stores and reads the rows of the catalog_items table through Room, and maps each row to a
 * CatalogItemEntity of eighteen columns. Writes run through performSuspending on a writable
 * connection inside a transaction: upsertAll, updateClassification, updateRating, deleteOlder,
 * clearType and promoteType. One-shot reads run read-only and outside a transaction. observeRecent
 * and observeFirstPage wrap their query in createFlow, so the list is queried again whenever
 * catalog_items is invalidated. Every read prepares a statement, binds its arguments by position,
 * looks up column indices by name once, steps through the rows and closes the statement in a
 * finally block. The type column splits the table: most queries filter on it, and promoteType
 * moves all rows of one type to another while it rebuilds their keys.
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

/**
 * Silences unchecked-cast, deprecation, redundant-projection and removal warnings on the library
 * calls below. It changes no behavior at run time.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CatalogDao_Impl(
  __db: RoomDatabase,
) : CatalogDao {
  /**
   * The Room database that every method passes to performSuspending or createFlow. Connections,
   * transactions and table-invalidation tracking all come from it, so it is set once in init and
   * never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by upsertAll for every batch. It holds the INSERT OR REPLACE
   * statement text and the mapping from entity fields to that statement's eighteen placeholders.
   */
  private val __insertAdapterOfCatalogItemEntity: EntityInsertAdapter<CatalogItemEntity>
  init {
    // The constructor parameter has the same name as the field. Inside init the bare name means
    // the parameter, so the this qualifier is what assigns the field.
    this.__db = __db
    this.__insertAdapterOfCatalogItemEntity = object : EntityInsertAdapter<CatalogItemEntity>() {
      // With OR REPLACE, a row that clashes with an existing row on a uniqueness constraint of
      // catalog_items does not fail the batch. SQLite deletes the old row and inserts the new one,
      // so every column takes the incoming value, including the ones that updateClassification or
      // updateRating wrote earlier.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `catalog_items` (`key`,`id`,`type`,`categoryId`,`title`,`poster`,`backdrop`,`containerExt`,`rating`,`releaseYear`,`channelNumber`,`epgChannelId`,`updatedAt`,`originalTitle`,`genre`,`productionCountries`,`specialFlags`,`classificationVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers follow the column list in createQuery one to one, key at 1 through
      // classificationVersion at 18. Adding or reordering a column means changing both places;
      // otherwise values land in the wrong columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: CatalogItemEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.categoryId)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.poster)
        statement.bindText(7, entity.backdrop)
        statement.bindText(8, entity.containerExt)
        statement.bindText(9, entity.rating)
        statement.bindText(10, entity.releaseYear)
        // channelNumber is an Int on the entity and is widened to Long for SQLite's integer
        // binding. Every reader below narrows it back with toInt.
        statement.bindLong(11, entity.channelNumber.toLong())
        statement.bindText(12, entity.epgChannelId)
        // updatedAt is already a Long and is bound unchanged. observeRecent sorts on this value,
        // deleteOlder compares it with a cutoff, and updateClassification requires an exact match
        // with its stamp.
        statement.bindLong(13, entity.updatedAt)
        statement.bindText(14, entity.originalTitle)
        statement.bindText(15, entity.genre)
        statement.bindText(16, entity.productionCountries)
        // specialFlags is stored as an integer bit set. specialItems tests it with a bitwise AND,
        // so each bit counts as a separate flag.
        statement.bindLong(17, entity.specialFlags.toLong())
        // classificationVersion is the number that unclassified compares with its version argument
        // to find rows that are below it.
        statement.bindLong(18, entity.classificationVersion.toLong())
      }
    }
  }

  /**
   * Inserts the whole list in one transaction on a writable connection. If any row throws, the
   * transaction rolls back and none of the list is kept. The adapter walks the list in order, so
   * when two entries clash on a unique column, the later one replaces the earlier one.
   */
  public override suspend fun upsertAll(rows: List<CatalogItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogItemEntity.insert(_connection, rows)
  }

  /**
   * Returns one page of a type's rows, sorted by title and then key, skipping offset rows and
   * taking at most limit. For example, limit 50 with offset 100 yields the 101st to 150th rows in
   * that order, and an offset past the end yields an empty list.
   */
  public override suspend fun page(
    type: String,
    categoryId: String,
    limit: Int,
    offset: Int,
  ): List<CatalogItemEntity> {
    // (?='' OR categoryId=?) makes the category optional. With categoryId "" the first test is
    // true for every row, so all categories match. With "12" the first test is false, so only rows
    // whose categoryId is 12 pass. Sorting on key after title gives rows with equal titles a fixed
    // order, so consecutive offsets neither repeat nor skip such rows.
    val _sql: String = "SELECT * FROM catalog_items WHERE type=? AND (?='' OR categoryId=?) ORDER BY title,key LIMIT ? OFFSET ?"
    // Runs read-only and outside a transaction. The whole list is built inside the block, before
    // the connection goes back to Room.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding positions in SQLite count from 1, in the order the ? marks appear in the SQL
        // text.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        // categoryId is bound twice because the SQL uses it in two placeholders, positions 2 and
        // 3. SQLite treats an unbound parameter as NULL, and categoryId=NULL matches no row, so
        // binding it only once would empty every filtered page.
        _stmt.bindText(_argIndex, categoryId)
        _argIndex = 3
        _stmt.bindText(_argIndex, categoryId)
        _argIndex = 4
        // limit and offset are bound as integers after the text arguments. In SQLite a negative
        // LIMIT means no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, offset.toLong())
        // Column positions are looked up by name once, before the first step, because SELECT *
        // returns columns in table order. A column absent from the result throws here, before any
        // field is read from the wrong position.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        // Each call builds a fresh list, so no two callers share an instance.
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one. A query with no
        // matches therefore returns an empty list, not null.
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          // Narrowing with toInt keeps only the low 32 bits, so a stored integer outside the Int
          // range would come back changed. Values written by upsertAll started as Int and fit.
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          // Arguments go to the constructor by position, in the same order as the insert columns.
          // The order must match CatalogItemEntity's parameter list, or fields of the same type
          // would be swapped without any error.
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
          _result.add(_item)
        }
        // This list is the value of the try block, which makes it the value of the lambda and what
        // performSuspending returns.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // a row read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row of a type in which any bit of flag is set in specialFlags, ordered by title
   * and then key, with no limit on the count.
   */
  public override suspend fun specialItems(type: String, flag: Int): List<CatalogItemEntity> {
    // The test is a bitwise AND. With flag 4, specialFlags 6 (binary 110) gives 4 and the row is
    // included, while 3 (binary 011) gives 0 and the row is left out. A flag of 0 matches no row,
    // and a flag with several bits, such as 5, matches rows that carry either bit.
    val _sql: String = "SELECT * FROM catalog_items WHERE type=? AND (specialFlags & ?) != 0 ORDER BY title, key"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        // flag is widened to Long, so SQLite computes the AND on 64-bit integers and a negative
        // Int keeps its sign bits.
        _stmt.bindLong(_argIndex, flag.toLong())
        // These are the same name-based lookups as in page. Renaming a column in the schema means
        // changing the string in every method that reads it.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          // Flags come back with the same narrowing used on insert, so a value that went in as an
          // Int comes out unchanged.
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches up to limit movie or series rows whose classificationVersion is below version, in key
   * order. updateClassification raises that column, so a caller that classifies a batch and writes
   * each row back sees those rows drop out of the next call. A row whose write-back matched
   * nothing stays below version and is returned again.
   */
  public override suspend fun unclassified(version: Int, limit: Int): List<CatalogItemEntity> {
    // The two types are written into the SQL, not bound, so rows of any other type never come back
    // from this method. Ordering by key keeps batches stable between calls. For example, version 3
    // with rows at versions 0, 2 and 3 returns the first two.
    val _sql: String = "SELECT * FROM catalog_items WHERE type IN ('movie', 'series') AND classificationVersion < ? ORDER BY key LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The version threshold is the first bound value and the row cap the second. Both go in as
        // integers, so the comparison is numeric.
        _stmt.bindLong(_argIndex, version.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow instead of suspending. The query runs when the Flow is collected and again each
   * time Room reports a change to catalog_items, and each run emits up to limit rows of the type,
   * newest updatedAt first.
   */
  public override fun observeRecent(type: String, limit: Int): Flow<List<CatalogItemEntity>> {
    // ORDER BY has no second key, so rows with equal updatedAt values may come back in a different
    // order from one emission to the next.
    val _sql: String = "SELECT * FROM catalog_items WHERE type=? ORDER BY updatedAt DESC LIMIT ?"
    // The false flag keeps the query outside a transaction. The table-name array is what ties
    // re-runs to writes on catalog_items, so a query that also read another table would need that
    // table listed here as well.
    return createFlow(__db, false, arrayOf("catalog_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // type and limit are captured when observeRecent is called, and every re-run binds those
        // same values.
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        // Each re-run builds a new list, so an emission never shares an instance with the one
        // before it.
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live counterpart of page with the offset fixed at zero. It applies the same category filter
   * and the same title-then-key order, and emits again whenever catalog_items changes.
   */
  public override fun observeFirstPage(
    type: String,
    categoryId: String,
    limit: Int,
  ): Flow<List<CatalogItemEntity>> {
    // Uses the same optional-category test as page. For a given type, categoryId and limit, each
    // emission holds the same rows that page(type, categoryId, limit, 0) would return at that
    // moment.
    val _sql: String = "SELECT * FROM catalog_items WHERE type=? AND (?='' OR categoryId=?) ORDER BY title,key LIMIT ?"
    return createFlow(__db, false, arrayOf("catalog_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, categoryId)
        _argIndex = 3
        // The repeated categoryId fills the second placeholder of the optional-category test, as
        // in page.
        _stmt.bindText(_argIndex, categoryId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed at the end of every re-run, so no prepared statement stays open
        // from one emission to the next.
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows of one type. COUNT(*) always yields exactly one row, so the else branch
   * returning 0 only guards a step that finds nothing.
   */
  public override suspend fun count(type: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM catalog_items WHERE type=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is in column 0 of the single result row and is narrowed from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by type and id, and returns null when none matches.
   */
  public override suspend fun findById(type: String, id: String): CatalogItemEntity? {
    // The query has LIMIT 1 and no ORDER BY. If several rows share the type and id, SQLite chooses
    // which one comes back.
    val _sql: String = "SELECT * FROM catalog_items WHERE type=? AND id=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _result: CatalogItemEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          _result = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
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
   * Fetches a single row by key alone, whatever its type, and returns null when no row has that
   * key.
   */
  public override suspend fun findByKey(key: String): CatalogItemEntity? {
    // Rows moved by promoteType get keys of the form type:id, so such a key already names one
    // type's item without a type filter.
    val _sql: String = "SELECT * FROM catalog_items WHERE key=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _result: CatalogItemEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          _result = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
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
   * The SQL is built at call time because the number of placeholders depends on keys.size. For
   * example, three keys produce WHERE key IN (?,?,?), bound at positions 1, 2 and 3.
   */
  public override suspend fun findByKeys(keys: List<String>): List<CatalogItemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM catalog_items WHERE key IN (")
    val _inputSize: Int = keys.size
    // appendPlaceholders writes one comma-separated ? for each key. The count is limited by
    // SQLite's maximum number of bound parameters per statement.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The SQL text is fixed here, before performSuspending runs. keys is read once for its size
    // and again for binding, so its contents must not change between the two.
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Keys are bound in list order starting at 1. A duplicated key adds a placeholder, but
        // each stored row still comes back once, and keys with no matching row are simply absent.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        // There is no ORDER BY, so the result does not follow the order of keys. A caller that
        // needs that order has to rearrange the list itself.
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          _item_1 = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same dynamic IN pattern as findByKeys, limited to one type.
   */
  public override suspend fun findByIds(type: String, ids: List<String>): List<CatalogItemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The type placeholder is written before the IN list, so it stays at position 1 however many
    // ids follow. For example, a type with two ids gives WHERE type=? AND id IN (?,?).
    _stringBuilder.append("SELECT * FROM catalog_items WHERE type=")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        // The numbering continues from 2; starting again at 1 would overwrite the type binding
        // with the first id.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        // The result is unordered and may hold fewer rows than ids, one for each stored row of
        // that type whose id is in the list.
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          _item_1 = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs a substring search over movie and series titles, in alphabetical order, capped at limit.
   */
  public override suspend fun searchVod(query: String, limit: Int): List<CatalogItemEntity> {
    // The argument is wrapped as '%' || query || '%', so the query dark becomes the pattern
    // %dark%. SQLite's LIKE ignores case only for ASCII letters by default. A % or _ typed in
    // query acts as a wildcard because no ESCAPE is given, and an empty query matches every movie
    // or series row whose title is not NULL.
    val _sql: String = "SELECT * FROM catalog_items WHERE (type='movie' OR type='series') AND title LIKE '%' || ? || '%' ORDER BY title LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        // limit goes to the second placeholder. It caps the rows after sorting, so the first
        // titles in alphabetical order win.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every row of type live, sorted by channelNumber and then by title, with no limit and no
   * bound arguments.
   */
  public override suspend fun allLiveChannels(): List<CatalogItemEntity> {
    val _sql: String = "SELECT * FROM catalog_items WHERE type='live' ORDER BY channelNumber, title"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // There is nothing to bind, so the try block starts directly with the column lookups.
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackdrop: Int = getColumnIndexOrThrow(_stmt, "backdrop")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfChannelNumber: Int = getColumnIndexOrThrow(_stmt, "channelNumber")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfProductionCountries: Int = getColumnIndexOrThrow(_stmt, "productionCountries")
        val _columnIndexOfSpecialFlags: Int = getColumnIndexOrThrow(_stmt, "specialFlags")
        val _columnIndexOfClassificationVersion: Int = getColumnIndexOrThrow(_stmt, "classificationVersion")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpBackdrop: String
          _tmpBackdrop = _stmt.getText(_columnIndexOfBackdrop)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: String
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpChannelNumber: Int
          _tmpChannelNumber = _stmt.getLong(_columnIndexOfChannelNumber).toInt()
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOriginalTitle: String
          _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpProductionCountries: String
          _tmpProductionCountries = _stmt.getText(_columnIndexOfProductionCountries)
          val _tmpSpecialFlags: Int
          _tmpSpecialFlags = _stmt.getLong(_columnIndexOfSpecialFlags).toInt()
          val _tmpClassificationVersion: Int
          _tmpClassificationVersion = _stmt.getLong(_columnIndexOfClassificationVersion).toInt()
          _item = CatalogItemEntity(_tmpKey,_tmpId,_tmpType,_tmpCategoryId,_tmpTitle,_tmpPoster,_tmpBackdrop,_tmpContainerExt,_tmpRating,_tmpReleaseYear,_tmpChannelNumber,_tmpEpgChannelId,_tmpUpdatedAt,_tmpOriginalTitle,_tmpGenre,_tmpProductionCountries,_tmpSpecialFlags,_tmpClassificationVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes classification results to one row, but only if the row still carries the updatedAt
   * value the caller read, passed as stamp. If the row has been rewritten since, its updatedAt
   * differs, the WHERE clause matches nothing, and the call returns normally without changing
   * anything.
   */
  public override suspend fun updateClassification(
    key: String,
    stamp: Long,
    originalTitle: String,
    genre: String,
    countries: String,
    flags: Int,
    version: Int,
  ): Unit {
    // The statement has seven placeholders: the five SET values, then key and stamp in the WHERE
    // clause. For example, stamp 1000 against a row now at updatedAt 1200 updates nothing; the row
    // keeps its current classificationVersion, so unclassified returns it again. The line breaks
    // in the SQL are ordinary whitespace to SQLite.
    val _sql: String = "UPDATE catalog_items SET originalTitle=?, genre=?,\n        productionCountries=?, specialFlags=?, classificationVersion=?\n        WHERE key=? AND updatedAt=?"
    // Runs in a transaction on a writable connection. Changes made here reach the flows of
    // observeRecent and observeFirstPage through Room's invalidation of catalog_items.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bindings follow the order of the placeholders in the SQL text, not the order of the
        // method's parameters. key and stamp come last even though they are the first two
        // arguments.
        _stmt.bindText(_argIndex, originalTitle)
        _argIndex = 2
        _stmt.bindText(_argIndex, genre)
        _argIndex = 3
        _stmt.bindText(_argIndex, countries)
        _argIndex = 4
        _stmt.bindLong(_argIndex, flags.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, version.toLong())
        _argIndex = 6
        _stmt.bindText(_argIndex, key)
        _argIndex = 7
        // stamp is bound as a Long and has to equal the stored updatedAt exactly for the row to be
        // touched.
        _stmt.bindLong(_argIndex, stamp)
        // The number of changed rows is not read, so the caller cannot tell an applied update from
        // a skipped one.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites rating on the row with the given key, whatever its type. An unknown key changes
   * nothing and does not throw.
   */
  public override suspend fun updateRating(key: String, rating: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE catalog_items SET rating=? WHERE key=?"
    // use closes the statement when the block ends, whether or not step throws, just as the
    // finally blocks do in the reads.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, rating)
      _argIndex = 2
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    }
  }

  /**
   * Deletes the rows of one type whose updatedAt is strictly below syncStartedAt. For example,
   * with syncStartedAt 1000, a row at 999 is deleted while rows at 1000 or later stay, so rows
   * upserted with an updatedAt at or after the cutoff survive.
   */
  public override suspend fun deleteOlder(type: String, syncStartedAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM catalog_items WHERE type=? AND updatedAt < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, type)
      _argIndex = 2
      // The comparison uses the raw Long, so syncStartedAt and the stored updatedAt values must
      // come from the same clock and use the same unit for the cutoff to fall where intended.
      _stmt.bindLong(_argIndex, syncStartedAt)
      _stmt.step()
    }
  }

  /**
   * Removes every row of one type in a single transaction. Other types are untouched, and an
   * unknown type deletes nothing.
   */
  public override suspend fun clearType(type: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM catalog_items WHERE type=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, type)
      _stmt.step()
    }
  }

  /**
   * Moves every row of stagingType to targetType in one statement, rebuilding each key as
   * targetType, a colon and the row's own id. For example, a staging row with id 42 promoted to
   * movie gets key movie:42 and type movie.
   */
  public override suspend fun promoteType(stagingType: String, targetType: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "\n        UPDATE catalog_items\n        SET key = ? || ':' || id,\n            type = ?\n        WHERE type = ?\n    "
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, targetType)
      _argIndex = 2
      _stmt.bindText(_argIndex, targetType)
      _argIndex = 3
      _stmt.bindText(_argIndex, stagingType)
      // Runs inside the transaction opened by performSuspending, so either every staging row is
      // moved or, if the update fails, none is.
      _stmt.step()
    }
  }

  /**
   * Lists the type converters this DAO needs. The list is empty because every column is read and
   * written as a String, Int or Long, with no conversion.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

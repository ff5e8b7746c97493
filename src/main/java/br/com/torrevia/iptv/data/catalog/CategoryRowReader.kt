/*
 * Parses one category object from the JSON stream, skipping unknown fields, and appends it to out
 * unless its id is blank. Its sort order is the list's size before appending, so rows keep stream
 * order.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CategoryEntity
import com.squareup.moshi.JsonReader

internal suspend fun JsonReader.readCategoryRow(
    out: ArrayList<CategoryEntity>,
    type: String,
) {
    var id = ""
    var name = ""
    beginObject()
    while (hasNext()) {
        when (nextName()) {
            "category_id" -> id = scalarString(this)
            "category_name" -> name = scalarString(this)
            else -> skipValueIterative(this)
        }
    }
    endObject()
    if (id.isNotBlank()) {
        out +=
            CategoryEntity(
                key = "$type:$id",
                id = id,
                type = type,
                name = name.ifBlank { "Outros" },
                sortOrder = out.size,
            )
    }
}

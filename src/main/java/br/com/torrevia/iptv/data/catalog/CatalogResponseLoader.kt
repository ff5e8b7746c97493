/*
 * Reads one catalog item from the JSON stream, classifies non-live items with their category's
 * name, and appends it to a batch. The caller keeps the batch, the discovered category set and the
 * running count across repeated calls. A full batch is written to the database, and items left
 * below 200 stay in the list for the caller.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import com.squareup.moshi.JsonReader
import kotlin.jvm.internal.Ref

internal suspend fun XtreamCatalogClient.loadCatalogResponse(
    reader: JsonReader,
    stagingType: String,
    syncStartedAt: Long,
    type: String,
    batch: ArrayList<CatalogItemEntity>,
    discoveredCategories: LinkedHashSet<String>,
    count: Ref.IntRef,
    onItemCount: suspend (Int) -> Unit,
    categoryNames: Map<String, String>,
) {
        val parsedItem = readCatalogItem(reader, stagingType, syncStartedAt)
        val item = if (type == "live") {
            parsedItem
        } else {
            parsedItem?.let { classificationIndex.classify(it, categoryNames[it.categoryId].orEmpty()) }
        }
        if (item != null) {
            batch += item
            if (item.categoryId.isNotBlank() && item.categoryId != "0") {
                discoveredCategories += item.categoryId
            }
            count.element += 1
            // Write items in batches of 200 and report progress on the first item and every 500th.
            if (batch.size >= 200) {
                // Upserts a copy, so clearing the list next does not empty what was passed.
                db.catalogDao().upsertAll(batch.toList())
                batch.clear()
            }
            // Counts 1, 500 and 1000 are reported, and 2 to 499 are not.
            if (count.element % 500 == 0 || count.element == 1) {
                onItemCount(count.element)
            }
        }
    }

package br.com.torrevia.iptv.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Drops null map values and null list elements while decoding this package's `Football*` DTOs,
 * so their property defaults apply instead of explicit nulls. Empty arrays and empty objects are
 * kept as they are; a null payload is decoded as an empty object.
 */
class FootballJsonAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        val rawType = Types.getRawType(type)
        // Returning null hands other types to the next factory, so only unannotated Football
        // classes here are cleaned.
        if (annotations.isNotEmpty() || rawType.`package`?.name != "br.com.torrevia.iptv.core.network" || !rawType.simpleName.startsWith("Football")) {
            return null
        }
        // nextAdapter skips this factory, so the delegate cannot resolve back to this adapter.
        val delegate = moshi.nextAdapter<Any?>(this, type, annotations)
        return object : JsonAdapter<Any?>() {
            override fun fromJson(reader: JsonReader): Any? = delegate.fromJsonValue(clean(reader.readJsonValue()) ?: emptyMap<String, Any>())
            override fun toJson(writer: JsonWriter, value: Any?) = delegate.toJson(writer, value)
        }
    }

    /**
     * Runs recursively, so nested nulls inside lists and maps are dropped too.
     */
    private fun clean(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.filter { it.value != null }.associate { it.key.toString() to clean(it.value) }
        is List<*> -> value.filterNotNull().map(::clean)
        else -> value
    }
}

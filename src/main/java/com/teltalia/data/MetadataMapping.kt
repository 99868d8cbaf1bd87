/*
 * Turns a JSON metadata value (a string, an array or an object) into person names, or null when
 * the value is missing.
 */
package com.teltalia.data

import com.google.gson.JsonElement
import com.teltalia.domain.normalize
import com.teltalia.domain.personNames

fun metadataNames(value: JsonElement?): List<String>? {
    if (value == null || value.isJsonNull) return null
    val names = when {
        value.isJsonPrimitive -> if (value.asJsonPrimitive.isString) personNames(value.asString) else emptyList()
        value.isJsonArray -> value.asJsonArray.flatMap { metadataNames(it).orEmpty() }
        value.isJsonObject -> listOf(value.asJsonObject.str("name", value.asJsonObject.str("Name"))).filter(String::isNotBlank)
        else -> emptyList()
    }
    val seen = HashSet<String>()
    // Keeps the first spelling for each normalized name and caps the list at 100.
    return names.filter { seen.add(normalize(it)) }.take(100)
}

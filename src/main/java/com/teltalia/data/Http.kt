/*
 * Lenient Gson accessors that fall back to a default instead of throwing when a key is missing or
 * holds the wrong JSON type.
 */
package com.teltalia.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun JsonObject.str(key: String, default: String = ""): String = get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asString }.getOrNull() } ?: default
/**
 * Parsing goes through Double, so "12.7" gives 12; anything non-numeric or missing gives 0.
 */
fun JsonObject.num(key: String): Long = str(key).toDoubleOrNull()?.toLong() ?: 0
fun JsonObject.obj(key: String): JsonObject = get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
fun JsonObject.arr(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
/**
 * Non-array input yields an empty list, and non-object elements are dropped.
 */
fun JsonElement.objects(): List<JsonObject> = if (isJsonArray) asJsonArray.mapNotNull { if (it.isJsonObject) it.asJsonObject else null } else emptyList()

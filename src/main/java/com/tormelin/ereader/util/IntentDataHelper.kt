package com.tormelin.ereader.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tormelin.ereader.model.BookshelfTopRecommendBook

/**
 * Carries lists through an intent as one string extra: JSON of an object holding the list under
 * the given key.
 */
object IntentDataHelper {

    private val gson = Gson()

    fun buildBookList(list: List<BookshelfTopRecommendBook>, key: String): String =
        gson.toJson(mapOf(key to list))

    /** The list that buildBookList put into data; null when data is not such a payload. */
    fun parseBookList(data: String): ArrayList<BookshelfTopRecommendBook>? = try {
        val list = JsonParser.parseString(data).asJsonObject.entrySet().first().value
        gson.fromJson(list, object : TypeToken<ArrayList<BookshelfTopRecommendBook>>() {}.type)
    } catch (e: Exception) {
        null
    }
}

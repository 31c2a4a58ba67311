/*
 * Keeps chat messages on the device in one SQLite table, message, keyed by an auto-incremented
 * localMsgId. upsertMessage writes rows and merges copies that share a server id. Every read maps
 * its rows back to CustomServiceDbMsg through message(). unsyncedMessages and markSynced track
 * which of the user's own messages the server has. synced is not among the written values, so an
 * upsert never resets it.
 */
package com.tormelin.component.customservice.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The chat messages on the device, in plain SQLite. A message the server sent is stored once:
 * a second copy with the same server id updates the first.
 */
class CustomServiceDao(val context: Context) : SQLiteOpenHelper(context, "cdc_cs.db", null, 1) {

    /**
     * Boolean fields go into INTEGER columns as 1 or 0, which message() turns back into Booleans
     * by comparing with 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE message (localMsgId INTEGER PRIMARY KEY AUTOINCREMENT, serverMsgId TEXT, threadId TEXT, " +
                "uid TEXT, nickname TEXT, headUrl TEXT, headFrameUrl TEXT, toUid TEXT, toNickname TEXT, toHeadUrl TEXT, " +
                "toHeadFrameUrl TEXT, timestampStr TEXT, timestampInMillis INTEGER, hasRead INTEGER, beMyMsgType INTEGER, " +
                "sendSuccess INTEGER, showTime INTEGER, msgType INTEGER, content TEXT, picture TEXT, title TEXT, " +
                "synced INTEGER NOT NULL DEFAULT 0)"
        )
    }

    /**
     * The version is 1 and upgrading does nothing, so a changed CREATE statement reaches only new
     * databases; existing ones keep their old table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Writes each message (a new row, or the row of its local or server id) and returns their row
     * ids in the same order.
     */
    fun upsertMessage(vararg msgs: CustomServiceDbMsg): List<Long>? = writableDatabase.run {
        // Each message picks its row in this order: its localMsgId when positive, else the row
        // holding the same non-empty serverMsgId, else a new row. For example, a pulled message
        // with serverMsgId "s1" already stored as row 7 updates row 7 and yields 7. Two copies of
        // one server id in the same call also merge, because the second lookup finds the row the
        // first inserted. A failed insert puts -1 in the list.
        msgs.map { msg ->
            val id = msg.localMsgId.takeIf { it > 0 } ?: msg.serverMsgId.takeIf { it.isNotEmpty() }?.let { serverId ->
                rawQuery("SELECT localMsgId FROM message WHERE serverMsgId = ?", arrayOf(serverId)).use { c ->
                    if (c.moveToFirst()) c.getLong(0) else null
                }
            }
            val values = values(msg)
            if (id == null) insert("message", null, values)
            else id.also { update("message", values, "localMsgId = ?", arrayOf(it.toString())) }
        }
    }

    /** The last message of each thread, newest thread first. */
    fun latestMessages(): List<CustomServiceDbMsg> = query(
        "SELECT * FROM message WHERE localMsgId IN (SELECT MAX(localMsgId) FROM message GROUP BY threadId) " +
            "ORDER BY timestampInMillis DESC", arrayOf()
    )

    /**
     * Oldest first; localMsgId breaks ties between equal timestamps, so messages from the same
     * millisecond stay in write order.
     */
    fun threadMessages(threadId: String): List<CustomServiceDbMsg> =
        query("SELECT * FROM message WHERE threadId = ? ORDER BY timestampInMillis, localMsgId", arrayOf(threadId))

    /** The user's own messages the server does not have yet. */
    fun unsyncedMessages(): List<CustomServiceDbMsg> =
        query("SELECT * FROM message WHERE beMyMsgType = 1 AND synced = 0 ORDER BY localMsgId", arrayOf())

    /**
     * Each id gets its own UPDATE. An id without a row changes nothing, and an empty list does
     * nothing.
     */
    fun markSynced(localMsgIds: List<Long>) {
        localMsgIds.forEach {
            writableDatabase.execSQL("UPDATE message SET synced = 1 WHERE localMsgId = ?", arrayOf(it))
        }
    }

    /**
     * Reads every row into a list before use closes the cursor. The sequence ends at the first
     * null, which comes when moveToNext fails.
     */
    private fun query(sql: String, args: Array<String>) = readableDatabase.rawQuery(sql, args).use { c ->
        generateSequence { if (c.moveToNext()) message(c) else null }.toList()
    }

    /**
     * localMsgId and synced are left out. The key comes from AUTOINCREMENT or from the update's
     * WHERE clause, and synced keeps its stored value or its default of 0.
     */
    private fun values(msg: CustomServiceDbMsg) = ContentValues().apply {
        put("serverMsgId", msg.serverMsgId)
        put("threadId", msg.threadId)
        put("uid", msg.uid)
        put("nickname", msg.nickname)
        put("headUrl", msg.headUrl)
        put("headFrameUrl", msg.headFrameUrl)
        put("toUid", msg.toUid)
        put("toNickname", msg.toNickname)
        put("toHeadUrl", msg.toHeadUrl)
        put("toHeadFrameUrl", msg.toHeadFrameUrl)
        put("timestampStr", msg.timestampStr)
        put("timestampInMillis", msg.timestampInMillis)
        put("hasRead", msg.hasRead)
        put("beMyMsgType", msg.beMyMsgType)
        put("sendSuccess", msg.sendSuccess)
        put("showTime", msg.showTime)
        put("msgType", msg.msg.msgType)
        put("content", msg.msg.content)
        put("picture", msg.msg.picture)
        put("title", msg.msg.title)
    }

    /**
     * A null text column becomes an empty string for the non-null fields, while content, picture
     * and title keep null. getColumnIndexOrThrow throws if a column is missing; each query selects
     * * and so has every column.
     */
    private fun message(c: Cursor) = CustomServiceDbMsg().apply {
        fun s(name: String) = c.getString(c.getColumnIndexOrThrow(name))
        fun l(name: String) = c.getLong(c.getColumnIndexOrThrow(name))
        localMsgId = l("localMsgId")
        serverMsgId = s("serverMsgId") ?: ""
        threadId = s("threadId") ?: ""
        uid = s("uid") ?: ""
        nickname = s("nickname") ?: ""
        headUrl = s("headUrl") ?: ""
        headFrameUrl = s("headFrameUrl") ?: ""
        toUid = s("toUid") ?: ""
        toNickname = s("toNickname") ?: ""
        toHeadUrl = s("toHeadUrl") ?: ""
        toHeadFrameUrl = s("toHeadFrameUrl") ?: ""
        timestampStr = s("timestampStr") ?: ""
        timestampInMillis = l("timestampInMillis")
        hasRead = l("hasRead") == 1L
        beMyMsgType = l("beMyMsgType") == 1L
        sendSuccess = l("sendSuccess") == 1L
        showTime = l("showTime") == 1L
        msg.msgType = l("msgType").toInt()
        msg.content = s("content")
        msg.picture = s("picture")
        msg.title = s("title")
    }
}

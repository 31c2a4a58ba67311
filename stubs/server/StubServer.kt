// Stand-in for the app's unreachable HTTP API server: a small local server answering the
// endpoints the app calls, with data read from a plain JSON file (stubs/server/data.json).
package com.tormelin.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object StubServer {

    private var server: HttpServer? = null
    private var baseUrl: String = ""
    private var data = JsonObject()
    private val requests = Collections.synchronizedList(mutableListOf<String>())

    /** Paths served so far (without the leading slash), oldest first. */
    val requestedPaths: List<String> get() = synchronized(requests) { requests.toList() }

    /** API endpoints: path → the `data` part of the envelope, from the request's JSON body. */
    private val api: Map<String, (JsonObject) -> JsonElement?> = mapOf(
        "c3/v1/common/getMainBottomTab" to { obj("bottomTabInfoList", data["bottomTabs"]) },
        "c3/v1/common/getLangList" to { obj("langList", data["languages"]) },
        "c3/v1/user/myInfo" to { data.getAsJsonObject("user")?.get("myInfo") },
        "c3/v1/activity/getPopupAd" to { data["popupAd"] },
        "c3/v1/common/getAppUpdateRule" to { data["appUpdateRule"] },
        "c3/v1/common/getDefaultDeepLink" to { data["defaultDeepLink"] },
        "c3/v1/common/getReadBackgroundList" to { obj("backgroundList", data["readBackgrounds"]) },
        "c3/v1/common/getServerConfig" to { data["serverConfig"] },
        "c3/v1/pay/getAllItem" to { data["skuList"] },
        "c3/v1/pay/getNewCoinList" to { data["coinShop"] },
        "c3/v1/pay/getVipsCardList" to { data["vipsCards"] },
        "c3/v1/pay/getChargeReturn" to { data["detainment"] },
        "c3/v1/pay/getChargeBonus" to { data["dailyCoinsBundle"] },
        // Offers seen: product costKeys and recharge offers of chapter previews, kept in exposures.
        "c3/v1/pay/productExposure" to { body -> exposures += body.deepCopy(); JsonObject() },
        // The stand-in caps no offer.
        "c3/v1/chargeBuyNow/setExposure" to { body ->
            exposures += body.deepCopy()
            JsonObject().apply { addProperty("isOverExposure", false) }
        },
        "c3/v1/chargeBuyNow/getOrderStatus" to { body ->
            val order = body["orderId"]?.asString?.let { payOrders[it] }
            JsonObject().apply { addProperty("isSuccess", order?.get("paid")?.asBoolean == true) }
        },
        // Nothing is paid here, so no third-party payment waits to be reported.
        "c3/v1/order/unreportedthirdpay" to { obj("orderList", JsonArray()) },
        "c3/v1/order/thirdpayreported" to { JsonObject() },
        "c3/v1/book/getBasicInfo" to { body -> book(body)?.let(::basicInfo) },
        "c3/v1/book/chapterList" to { body ->
            book(body)?.let { b ->
                obj("chapters", JsonArray().apply {
                    b.getAsJsonArray("chapters").forEach { c ->
                        val ch = c.asJsonObject
                        add(JsonObject().apply {
                            add("id", ch["chapterId"])
                            add("chapterName", ch["title"])
                            addProperty("isFreeChapter", ch["price"].asInt == 0)
                            add("price", ch["price"])
                            if (readable(ch)) addProperty("downloadUrl", "${baseUrl}text/${b["bookId"].asString}/${ch["chapterId"].asString}")
                        })
                    }
                })
            }
        },
        // A locked chapter's preview: its first paragraph and its price.
        "c3/v1/book/getChapterPreviewInfo" to { body ->
            chapter(body)?.let { ch ->
                val coins = data.getAsJsonObject("user")?.getAsJsonObject("myInfo")?.get("coins")?.asInt ?: 0
                JsonObject().apply {
                    addProperty("uiType", 0)
                    addProperty("isMoneyEnough", coins >= ch["price"].asInt)
                    addProperty("isAutoBulkBuy", body["bookId"]?.asString in autoBuyBooks)
                    add("previewInfo", JsonObject().apply {
                        addProperty("content", ch["content"].asString.substringBefore("\n\n"))
                        add("price", ch["price"])
                        // What else the pay hint offers: data.json's payHint; the buy-now offer pays the default coin pack.
                        data.getAsJsonObject("payHint")?.entrySet()?.forEach { (key, value) -> add(key, value.deepCopy()) }
                        getAsJsonObject("rechargeBuyNow")?.add("coinShopItem", defaultCoinItem())
                        // The newbie's free unlock while one is left, and the user's coupons.
                        addProperty("isShowNewbieUnlock", (user()?.get("newbieUnlocks")?.asInt ?: 0) > 0)
                        addProperty("couponCount", user()?.get("coupons")?.asInt ?: 0)
                    })
                    // What the pay hint shows besides the price: the user's coins and a card of each kind.
                    addProperty("balance", coins)
                    // The watch-ad button: data.json's readPageAds.previewAd.
                    data.getAsJsonObject("readPageAds")?.get("previewAd")?.let { add("previewAd", it) }
                    val cards = data.getAsJsonObject("vipsCards")
                    add("subsList", JsonArray().apply {
                        cards?.getAsJsonArray("svipCardList")?.firstOrNull()?.let { add(obj("svip", it)) }
                        cards?.getAsJsonArray("vipCardList")?.firstOrNull()?.let { add(obj("vip", it)) }
                    })
                    add("activityZoneList", JsonArray().apply {
                        defaultCoinItem()?.let { add(obj("coinShopItem", it)) }
                    })
                }
            }
        },
        // The reader's ads and tasks for any book: data.json's readPageAds without its reward and preview ad.
        "c3/v1/book/getReadPageAdInfo" to { _ ->
            data.getAsJsonObject("readPageAds")?.deepCopy()?.apply { remove("watchAdReward"); remove("previewAd") }
        },
        // A watched rewarded ad: the user's coins grow by readPageAds.watchAdReward, kept in rewards.
        "c3/v1/task/receiveWatchAdReward" to { body ->
            val coins = data.getAsJsonObject("readPageAds")?.get("watchAdReward")?.asInt ?: 0
            val myInfo = data.getAsJsonObject("user")?.getAsJsonObject("myInfo")
            synchronized(rewards) {
                myInfo?.addProperty("coins", (myInfo["coins"]?.asInt ?: 0) + coins)
                rewards += body.deepCopy().apply { addProperty("coins", coins) }
            }
            JsonObject().apply {
                // One more ad is offered after an ad at one of data.json's readPageAds.extraAdPositions.
                addProperty("hasExtraAd", data.getAsJsonObject("readPageAds")?.getAsJsonArray("extraAdPositions")?.contains(body["position"]) == true)
                addProperty("serverReturnDescription", "+$coins coins")
            }
        },
        // Buying: each paid chapter costs its "price" in the user's coins (user.myInfo.coins);
        // too few coins is error 10011 and nothing is bought.
        "c3/v1/book/buyOneChapter" to { body ->
            val b = book(body) ?: throw ApiError(404, "no such book")
            val ch = chapter(body) ?: throw ApiError(404, "no such chapter")
            buy(listOf(ch), ch["price"].asInt)
            previewPage(b, ch)
        },
        // Unlocks without coins: each takes one of data.json's user.newbieUnlocks or user.coupons.
        "c3/v1/book/newbieUnlockChapter" to { body -> unlockFree(body, "newbieUnlocks", "Unlocked free as a new reader") },
        "c3/v1/book/couponUnlockChapter" to { body -> unlockFree(body, "coupons", "Unlocked with a coupon") },
        // The half-screen recharge offer of a locked chapter: its price and the coins there are.
        "c3/v1/book/openHalfCharge" to { body ->
            val ch = chapter(body) ?: throw ApiError(404, "no such chapter")
            JsonObject().apply {
                add("bookId", body["bookId"])
                add("chapterId", ch["chapterId"])
                add("price", ch["price"])
                addProperty("coins", coins)
            }
        },
        "c3/v1/book/setAutoBulkBuyStatus" to { body ->
            val id = body["bookId"]?.asString.orEmpty()
            if (body["status"]?.asBoolean == true) autoBuyBooks += id else autoBuyBooks -= id
            JsonObject()
        },
        // The bulk offer: the locked chapters from chapterId on, for the sum of their prices, and
        // the smaller counts of them it unlocks on their own.
        "c3/v1/book/getNewBulkBuyInfo" to { body ->
            val b = book(body) ?: throw ApiError(404, "no such book")
            val locked = lockedFrom(b, body["chapterId"]?.asString)
            JsonObject().apply {
                addProperty("chapterCount", locked.size)
                addProperty("totalPrice", locked.sumOf { it["price"].asInt })
                addProperty("coinPrice", coins)
                addProperty("buyAllTxt", "Unlock ${locked.size} chapters")
                // Unlock N: data.json's bulkUnlockCounts below the count left.
                add("unlockNumList", JsonArray().apply {
                    data.getAsJsonArray("bulkUnlockCounts")?.filter { it.asInt < locked.size }?.forEach(::add)
                })
            }
        },
        // The confirm step: unlockValue chapters (all when blank) from chapterId on, kept under
        // the bulkBuyMeteData that bulkBuyAfterConfirmed names.
        "c3/v1/book/getBulkBuyConfirmInfo" to { body ->
            val b = book(body) ?: throw ApiError(404, "no such book")
            val count = body["unlockValue"]?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull()
            val locked = lockedFrom(b, body["chapterId"]?.asString).let { if (count != null) it.take(count) else it }
            if (locked.isEmpty()) throw ApiError(1, "Nothing left to buy")
            val price = locked.sumOf { it["price"].asInt }
            val meta = synchronized(bulkSessions) { "bulk${bulkSessions.size + 1}".also { bulkSessions[it] = locked } }
            JsonObject().apply {
                add("content", JsonObject().apply { addProperty("message", "Unlock ${locked.size} chapters for $price coins?") })
                add("pageProtocol", JsonObject().apply {
                    add("requestContext", JsonObject().apply { addProperty("bulkBuyMeteData", meta) })
                })
            }
        },
        "c3/v1/book/bulkBuyAfterConfirmed" to { body ->
            val locked = body["bulkBuyMeteData"]?.takeIf { it.isJsonPrimitive }?.asString?.let { bulkSessions[it] }
                ?: throw ApiError(1, "This offer has expired")
            buy(locked, locked.sumOf { it["price"].asInt })
            JsonObject().apply { addProperty("chapterCount", locked.size) }
        },
        // The whole book: every locked chapter at the sum of their prices.
        "c3/v1/book/fullBuy" to { body ->
            val b = book(body) ?: throw ApiError(404, "no such book")
            val locked = lockedFrom(b, null)
            buy(locked, locked.sumOf { it["price"].asInt })
            JsonObject().apply { addProperty("chapterCount", locked.size) }
        },
        // The fixed price: the book's "outPrice" (the sum of its locked chapters' prices when absent).
        "c3/v1/book/getBookOutPricePopInfo" to { body ->
            val b = book(body) ?: throw ApiError(404, "no such book")
            JsonObject().apply {
                add("bookName", b["title"])
                addProperty("price", outPrice(b))
                addProperty("coins", coins)
            }
        },
        "c3/v1/book/buyBookOutPrice" to { body ->
            val b = book(body) ?: throw ApiError(404, "no such book")
            buy(lockedFrom(b, null), outPrice(b))
            JsonObject()
        },
        // The end of a chapter from data.json's chapterEndPush (book id → chapter id → page), effective
        // while it holds anything. A card's ActLeftTime counts down from the first answer; once it is
        // over the offer is gone.
        "c3/v1/comment/endChapterPush" to { body ->
            val key = "${body["bookId"]?.asString}/${body["chapterId"]?.asString}"
            val page = data.getAsJsonObject("chapterEndPush")?.getAsJsonObject(body["bookId"]?.asString)
                ?.getAsJsonObject(body["chapterId"]?.asString)?.deepCopy() ?: JsonObject()
            val card = page.getAsJsonObject("chapterEndTagChargeInfo")?.let { it.getAsJsonObject("newBonusInfo") ?: it.getAsJsonObject("svipCardInfo") }
            val seconds = card?.get("ActLeftTime")?.asLong ?: 0
            if (seconds > 0) {
                val left = (offerEnds.getOrPut(key) { System.currentTimeMillis() + seconds * 1000 } - System.currentTimeMillis()) / 1000
                if (left > 0) card!!.addProperty("ActLeftTime", left) else page.remove("chapterEndTagChargeInfo")
            }
            page.apply { addProperty("isEffective", page.size() > 0) }
        },
        // The end of a book: the other books, and the first of them to change to.
        "c3/v1/bookStore/endChapterChannel" to { body ->
            val others = books().filter { it["bookId"] != body["bookId"] }
            JsonObject().apply {
                // Without a title in data.json the end of a book has no channel, only the book to change to.
                data["endBookChannelTitle"]?.takeIf { it.isJsonPrimitive && it.asString.isNotEmpty() }?.let { title ->
                    add("channel", JsonObject().apply {
                        add("title", title)
                        add("books", JsonArray().apply { others.forEach { add(basicInfo(it)) } })
                    })
                }
                others.firstOrNull()?.let { b ->
                    add("changeBook", JsonObject().apply {
                        add("bookId", b["bookId"])
                        add("bookName", b["title"])
                        addProperty("startReadingLink", readLink(b))
                    })
                }
            }
        },
        "c3/v1/book/list" to { _ -> obj("books", booksInfo()) },
        "c3/v1/bookStore/bookDetail" to { body ->
            book(body)?.let { b ->
                basicInfo(b).apply {
                    add("introduction", b["intro"])
                    addProperty("chapterCount", b.getAsJsonArray("chapters").size())
                    addProperty("startReadingLink", readLink(b))
                }
            }
        },
        // The bookstore's tabs: data.json's bookstoreTabs (its schemeId and tabList).
        "c3/v1/bookStore/getChannelList" to { data["bookstoreTabs"] },
        // The book lists given anew after a read: the books.
        "c3/v1/bookStore/getBookLists" to { obj("bookList", booksInfo()) },
        // The bookstore's pages, for the channel the query's tmpChannelId names: a channel's cards
        // (bookstoreChannels, each card's bookIds given as books), the categories and the rank.
        "c3/v1/bookStore/getChannelDetails" to { body ->
            data.getAsJsonObject("bookstoreChannels")?.getAsJsonObject(body["tmpChannelId"]?.asString.orEmpty())?.let { channel ->
                JsonObject().apply {
                    add("statusBarColor", channel["statusBarColor"])
                    add("items", JsonArray().apply { channel.getAsJsonArray("items")?.forEach { add(withBooks(it.asJsonObject)) } })
                }
            } ?: JsonObject()
        },
        "c3/v1/bookstore/category" to { _ ->
            obj("categoryList", JsonArray().apply { data.getAsJsonArray("bookstoreCategories")?.forEach { add(withBooks(it.asJsonObject)) } })
        },
        "c3/v1/bookstore/rank" to { _ -> data.getAsJsonObject("bookstoreRank")?.let(::withBooks) },
        "c3/v1/bookshelf/addBook" to { body ->
            body["bookId"]?.asString?.let { id -> bookshelf[id] = body["chapterId"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty() }
            JsonObject()
        },
        "c3/v1/bookshelf/deleteBook" to { body ->
            body["bookId"]?.asString?.let { bookshelf.remove(it) }
            JsonObject()
        },
        // The shelf, oldest first: each book with the chapter it was added at (the first chapter
        // when that id is not one of the book's).
        "c3/v1/bookshelf/index" to { _ ->
            obj("bookList", JsonArray().apply {
                synchronized(bookshelf) { bookshelf.toList() }.forEach { (id, chapterId) ->
                    val b = bookById(id) ?: return@forEach
                    val chapters = b.getAsJsonArray("chapters").map { it.asJsonObject }
                    val index = chapters.indexOfFirst { it["chapterId"].asString == chapterId }.coerceAtLeast(0)
                    add(JsonObject().apply {
                        add("bookId", b["bookId"])
                        add("bookName", b["title"])
                        add("coverImgUrl", b["cover"])
                        addProperty("chapterIndex", index)
                        add("chapterName", chapters.getOrNull(index)?.get("title"))
                    })
                }
            })
        },
        // data.json's bookshelfTopRecommend: each names a book, whose name, author, cover,
        // introduction, first chapter and reading link fill what the entry does not give.
        "c3/v1/bookshelf/getBookShelfTopImg" to { _ ->
            obj("bookList", JsonArray().apply {
                data.getAsJsonArray("bookshelfTopRecommend")?.forEach { e ->
                    val entry = e.asJsonObject
                    val b = bookById(entry["bookId"].asString) ?: return@forEach
                    add(JsonObject().apply {
                        add("bookId", b["bookId"])
                        add("bookName", b["title"])
                        add("author", b["author"])
                        add("coverImgUrl", b["cover"])
                        add("introduction", b["intro"])
                        add("firstChapterName", b.getAsJsonArray("chapters").first().asJsonObject["title"])
                        addProperty("firstChapterUrl", firstChapterUrl(b))
                        addProperty("readOnlineHref", readLink(b))
                        addProperty("inBookshelf", b["bookId"].asString in bookshelf)
                        entry.entrySet().forEach { (k, v) -> add(k, v) }
                    })
                }
            })
        },
        // Adds the seconds read to the book's count and answers from data.json's readingTime: its
        // special task and return-read recommendation, and its get-point task on the report whose
        // seconds reach the task's threshold.
        "c3/v1/book/reportReadingTime" to { body ->
            val part = data.getAsJsonObject("readingTime") ?: JsonObject()
            val bookId = body["bookId"]?.asString.orEmpty()
            val before = secondsRead[bookId] ?: 0L
            val after = before + (body["seconds"]?.asLong ?: 0L)
            secondsRead[bookId] = after
            JsonObject().apply {
                add("specialTask", part["specialTask"])
                part.getAsJsonObject("readGetPointTask")?.takeIf { before < it["seconds"].asLong && after >= it["seconds"].asLong }
                    ?.let { add("readGetPointTask", it) }
                add("returnReadRecommend", part["returnReadRecommend"])
            }
        },
        "c3/v1/comment/commitBookComment" to { body ->
            comments += body
            JsonObject()
        },
        "c3/v1/user/getAppEvaluate" to { data["appEvaluate"] },
        "c3/v1/customService/pull" to { body ->
            val uid = body["uid"]?.asString
            JsonArray().apply {
                data.getAsJsonObject("customService")?.getAsJsonArray("messages")?.forEach { add(it) }
                synchronized(chatReplies) { chatReplies.filter { it["toUid"].asString == uid }.forEach { add(it) } }
            }
        },
        // The service answers each message with data.json's reply, in the message's thread.
        "c3/v1/customService/send" to { body ->
            body.getAsJsonArray("messages")?.forEach { sent ->
                val threadId = sent.asJsonObject["threadId"].asString
                synchronized(chatReplies) {
                    chatReplies += JsonObject().apply {
                        addProperty("id", "reply-${chatReplies.size + 1}")
                        addProperty("threadId", threadId)
                        addProperty("fromUid", threadId)
                        addProperty("toUid", body["uid"]?.asString)
                        add("content", data.getAsJsonObject("customService")?.get("reply"))
                        addProperty("time", System.currentTimeMillis())
                    }
                }
            }
            JsonObject()
        },
    )

    /**
     * Starts the server with dataFile's data and returns its base URL; a running server keeps its
     * address and takes the new data.
     */
    @Synchronized
    fun start(dataFile: File): String {
        server?.let {
            data = substitute(JsonParser.parseString(dataFile.readText())) as JsonObject
            // New data starts a new user: nothing bought, shelved or switched on yet.
            purchasedChapters.clear()
            autoBuyBooks.clear()
            secondsRead.clear()
            offerEnds.clear()
            resetBookshelf()
            return baseUrl
        }
        System.setProperty("java.awt.headless", "true")
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        baseUrl = "http://127.0.0.1:${http.address.port}/"
        data = substitute(JsonParser.parseString(dataFile.readText())) as JsonObject
        resetBookshelf()
        requests.clear()
        http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { envelope(ex, 500, 500, e.toString(), JsonNull.INSTANCE) }
            } finally {
                ex.close()
            }
        }
        http.start()
        server = http
        return baseUrl
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        requests += path
        val body = runCatching { JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject }
            .getOrDefault(JsonObject())
        // Query parameters (the bookstore's tmpChannelId) join the body's fields.
        ex.requestURI.rawQuery?.split('&')?.map { it.split('=', limit = 2) }?.filter { it.size == 2 }
            ?.forEach { (k, v) -> body.addProperty(k, java.net.URLDecoder.decode(v, "UTF-8")) }
        val endpoint = api[path]
        when {
            endpoint != null -> {
                val answer = try {
                    endpoint(body) ?: JsonNull.INSTANCE
                } catch (e: ApiError) {
                    envelope(ex, 200, e.code, e.message.orEmpty(), JsonNull.INSTANCE)
                    return
                }
                envelope(ex, 200, 0, "ok", answer)
            }
            path.startsWith("lang/strings-") && path.endsWith(".json") -> {
                val id = path.removePrefix("lang/strings-").removeSuffix(".json")
                sendOrNotFound(ex, "application/json", data.getAsJsonObject("langStrings")?.get(id)?.toString())
            }
            path.startsWith("page/") ->
                sendOrNotFound(ex, "text/html", data.getAsJsonObject("pages")?.get(path.removePrefix("page/"))?.asString)
            Regex("icon/([0-9a-fA-F]{6})\\.png").matches(path) -> {
                val size = queryParam(ex, "size")?.toIntOrNull()?.coerceIn(1, 512) ?: 48
                send(ex, 200, "image/png", png(path.substring(5, 11).toInt(16), size))
            }
            path.startsWith("cdpay/") -> payApi(ex, path.removePrefix("cdpay/"))
            // A chapter's text (text/BOOK/CHAPTER), refused while the chapter is locked.
            path.startsWith("text/") -> {
                val (bookId, chapterId) = path.removePrefix("text/").split('/').let { it[0] to it.getOrNull(1) }
                val ch = chapter(JsonObject().apply { addProperty("bookId", bookId); addProperty("chapterId", chapterId) })
                when {
                    ch == null -> send(ex, 404, "text/plain", "not found".toByteArray())
                    !readable(ch) -> send(ex, 403, "text/plain", "locked".toByteArray())
                    else -> send(ex, 200, "text/plain; charset=utf-8", ch["content"].asString.toByteArray())
                }
            }
            else -> envelope(ex, 404, 404, "not found: /$path", JsonNull.INSTANCE)
        }
    }

    /** The user's bookshelf, oldest first: book id → the chapter id it was added at. */
    val bookshelf: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())

    /** The shelf as data.json's "bookshelf" starts it: [{bookId, chapterId}, …]. */
    private fun resetBookshelf() = synchronized(bookshelf) {
        bookshelf.clear()
        data.getAsJsonArray("bookshelf")?.forEach { bookshelf[it.asJsonObject["bookId"].asString] = it.asJsonObject["chapterId"].asString }
    }

    /** Ids of the paid chapters the user bought; a free chapter (price 0) needs none. */
    val purchasedChapters: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** Rewards of watched ads granted (task/receiveWatchAdReward), oldest first, each with its coins. */
    val rewards: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    /** Exposures reported (pay/productExposure, chargeBuyNow/setExposure), oldest first, as sent. */
    val exposures: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /** When each timed chapter-end offer ends ("bookId/chapterId" → ms), from its first answer. */
    private val offerEnds = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** The user's seconds read per book id (book/reportReadingTime). */
    val secondsRead: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()

    /** Ids of the books whose next locked chapters are bought on opening (book/setAutoBulkBuyStatus). */
    val autoBuyBooks: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** The user's coins: data.json's user.myInfo.coins, less what was bought since the data was loaded. */
    var coins: Int
        get() = data.getAsJsonObject("user")?.getAsJsonObject("myInfo")?.get("coins")?.asInt ?: 0
        set(value) {
            data.getAsJsonObject("user")?.getAsJsonObject("myInfo")?.addProperty("coins", value)
        }

    /** Bulk offers confirmed by getBulkBuyConfirmInfo: bulkBuyMeteData → its chapters. */
    private val bulkSessions = java.util.concurrent.ConcurrentHashMap<String, List<JsonObject>>()

    /** An answer with a non-zero envelope code. */
    private class ApiError(val code: Int, message: String) : Exception(message)

    /** Takes price coins for chapters and records them bought; 10011 when the coins are too few. */
    @Synchronized
    private fun buy(chapters: List<JsonObject>, price: Int) {
        if (chapters.all(::readable)) return
        if (coins < price) throw ApiError(10011, "Not enough coins: $price needed, $coins left")
        coins -= price
        chapters.forEach { purchasedChapters += it["chapterId"].asString }
    }

    private fun user() = data.getAsJsonObject("user")

    private fun defaultCoinItem() = data.getAsJsonObject("coinShop")?.getAsJsonArray("itemList")
        ?.firstOrNull { it.asJsonObject["IsDefault"]?.asBoolean == true }?.deepCopy()

    /** Unlocks the chapter for one of the user's [counter]; error 1 when none is left. */
    @Synchronized
    private fun unlockFree(body: JsonObject, counter: String, done: String): JsonObject {
        val ch = chapter(body) ?: throw ApiError(404, "no such chapter")
        val left = user()?.get(counter)?.asInt ?: 0
        if (left <= 0) throw ApiError(1, "This offer is used up")
        user()!!.addProperty(counter, left - 1)
        purchasedChapters += ch["chapterId"].asString
        return JsonObject().apply { addProperty("message", "$done. You have $coins coins.") }
    }

    /** The book's chapters from chapterId on (all when null) that are still locked. */
    private fun lockedFrom(book: JsonObject, chapterId: String?): List<JsonObject> {
        val all = book.getAsJsonArray("chapters").map { it.asJsonObject }
        val from = all.indexOfFirst { it["chapterId"].asString == chapterId }.coerceAtLeast(0)
        return all.drop(from).filterNot(::readable)
    }

    private fun outPrice(book: JsonObject) =
        book["outPrice"]?.asInt ?: lockedFrom(book, null).sumOf { it["price"].asInt }

    /** A bought chapter as book/buyOneChapter answers: no preview, money enough. */
    private fun previewPage(book: JsonObject, ch: JsonObject) = JsonObject().apply {
        addProperty("uiType", 0)
        addProperty("isMoneyEnough", true)
        addProperty("isAutoBulkBuy", book["bookId"].asString in autoBuyBooks)
        add("previewInfo", JsonObject().apply { add("price", ch["price"]) })
    }

    /** Comments sent (comment/commitBookComment), oldest first. */
    val comments: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    private fun books(): List<JsonObject> = data.getAsJsonArray("books")?.map { it.asJsonObject }.orEmpty()

    private fun book(body: JsonObject) = books().firstOrNull { it["bookId"] == body["bookId"] }

    private fun bookById(id: String) = books().firstOrNull { it["bookId"].asString == id }

    /** Every book's basic info. */
    private fun booksInfo() = JsonArray().apply { books().forEach { add(basicInfo(it)) } }

    /** The address of the text of book's first chapter. */
    private fun firstChapterUrl(book: JsonObject) =
        "${baseUrl}text/${book["bookId"].asString}/${book.getAsJsonArray("chapters").first().asJsonObject["chapterId"].asString}"

    private fun chapter(body: JsonObject) =
        book(body)?.getAsJsonArray("chapters")?.map { it.asJsonObject }?.firstOrNull { it["chapterId"] == body["chapterId"] }

    private fun readable(chapter: JsonObject) =
        chapter["price"].asInt == 0 || chapter["chapterId"].asString in purchasedChapters

    private fun basicInfo(book: JsonObject) = JsonObject().apply {
        add("bookId", book["bookId"])
        add("bookName", book["title"])
        add("authorName", book["author"])
        add("imgUrl", book["cover"])
        book["prompt"]?.let { add("prompt", it) }
    }

    /**
     * part with its "bookIds" replaced by "books": each book's basic info, introduction and the
     * address of its first chapter's text.
     */
    private fun withBooks(part: JsonObject) = part.deepCopy().apply {
        val ids = remove("bookIds")?.asJsonArray?.map { it.asString }.orEmpty()
        add("books", JsonArray().apply {
            ids.mapNotNull(::bookById).forEach { b ->
                add(basicInfo(b).apply {
                    add("introduction", b["intro"])
                    addProperty("firstChapterDownloadUrl", firstChapterUrl(b))
                })
            }
        })
    }

    private fun readLink(book: JsonObject) = "ndaction:readonline(bookid=${book["bookId"].asString}&chapterindex=0&pageindex=0)"

    /** The service's answers to the users' chat messages, oldest first. */
    private val chatReplies = mutableListOf<JsonObject>()

    /** Orders of the pay server, by id, each with its "paid" flag: kept in memory; the server pays none. */
    val payOrders = java.util.concurrent.ConcurrentHashMap<String, JsonObject>()

    /**
     * The pay server ("cdpay/…"; parameters in the query string): getConfig (data.json's "pay", its
     * channels in base64), createOrder (a new unpaid order holding the parameters; its pay page is
     * page/pay.html), report and orderStatus (the order named by orderId, as it stands).
     */
    private fun payApi(ex: HttpExchange, name: String) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { p ->
            p.split('=', limit = 2).map { java.net.URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] }
        }
        val pay = data.getAsJsonObject("pay") ?: JsonObject()
        val order = query["orderId"]?.let { payOrders[it] }
        when (name) {
            "getConfig" -> envelope(ex, 200, 0, "ok", JsonObject().apply {
                add("configVersion", pay["configVersion"])
                addProperty("content", java.util.Base64.getEncoder().encodeToString(pay["channels"].toString().toByteArray()))
            })
            "createOrder" -> {
                val created = JsonObject().apply { query.forEach { (k, v) -> addProperty(k, v) } }
                val id = synchronized(payOrders) { "cd${payOrders.size + 1}".also { payOrders[it] = created } }
                created.addProperty("orderId", id)
                created.addProperty("paid", false)
                envelope(ex, 200, 0, "ok", JsonObject().apply {
                    addProperty("orderId", id)
                    addProperty("payUrl", "${baseUrl}page/pay.html?orderId=$id")
                    addProperty("reportUrl", "${baseUrl}cdpay/report?orderId=$id")
                })
            }
            "report", "orderStatus" ->
                if (order == null) envelope(ex, 404, 404, "no such order", JsonNull.INSTANCE)
                else envelope(ex, 200, 0, "ok", order)
            else -> envelope(ex, 404, 404, "not found: /cdpay/$name", JsonNull.INSTANCE)
        }
    }

    private fun envelope(ex: HttpExchange, status: Int, code: Int, msg: String, body: JsonElement) {
        val json = JsonObject().apply {
            addProperty("code", code)
            addProperty("msg", msg)
            add("data", body)
        }
        send(ex, status, "application/json; charset=utf-8", json.toString().toByteArray())
    }

    private fun sendOrNotFound(ex: HttpExchange, type: String, body: String?) {
        if (body == null) send(ex, 404, "text/plain", "not found".toByteArray())
        else send(ex, 200, "$type; charset=utf-8", body.toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun queryParam(ex: HttpExchange, name: String): String? =
        ex.requestURI.rawQuery?.split('&')?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == name }?.getOrNull(1)

    private fun png(rgb: Int, size: Int): ByteArray {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run {
            color = Color(rgb)
            fillRect(0, 0, size, size)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun obj(key: String, value: JsonElement?) = JsonObject().apply { add(key, value ?: JsonNull.INSTANCE) }

    /** Replaces "${base}" in every string value by the base URL (which ends with '/'). */
    private fun substitute(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, substitute(v)) } }
        e.isJsonArray -> e.asJsonArray.let { a -> JsonArray().also { out -> a.forEach { out.add(substitute(it)) } } }
        e.isJsonPrimitive && e.asJsonPrimitive.isString && "\${base}" in e.asString ->
            JsonPrimitive(e.asString.replace("\${base}/", baseUrl).replace("\${base}", baseUrl))
        else -> e
    }
}

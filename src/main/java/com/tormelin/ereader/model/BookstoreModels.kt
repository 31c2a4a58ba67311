package com.tormelin.ereader.model

import java.io.Serializable

/**
 * One bookstore tab as the server gives it (bookStore/getChannelList). Channel type 2 is the
 * categories page, 3 the rankings, any other a channel of cards; id names the channel.
 */
data class BookstoreServerTab(
    val channelType: Int = 0,
    val title: String = "",
    val id: String = "",
    val extData: String = "",
) : Serializable

/**
 * The bookstore's tabs, in order, and the scheme they belong to (the channel pages ask for their
 * cards under it).
 */
data class BookstoreServerTabListPage(
    val schemeId: Int = 0,
    val tabList: ArrayList<BookstoreServerTab>? = null,
) : Serializable

/**
 * A tab as the bookstore shows it: its place, its type, whether its page may colour the toolbar,
 * its title, its channel and the channel's extra data.
 */
data class LocalBookstoreTabItem(
    val pos: Int,
    val channelType: Int,
    val customToolBar: Boolean,
    val title: String,
    val channelId: String,
    val extData: String,
) : Serializable

/**
 * The book lists the server gives anew after a read (bookStore/getBookLists), for the channel
 * pages.
 */
data class BookstoreRefreshPage(
    val bookList: ArrayList<BookBasicInfo>? = null,
) : Serializable

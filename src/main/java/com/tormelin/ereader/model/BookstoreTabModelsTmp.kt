// TEMPORARY (branch i12b): stand-ins for the bookstore tab models that branch i12a defines in
// model/BookstoreModels.kt, only so this branch compiles. DELETE THIS FILE AT MERGE.
package com.tormelin.ereader.model

import java.io.Serializable

class BookstoreServerTabListPage : Serializable

class BookstoreRefreshPage : Serializable

class LocalBookstoreTabItem(
    val pos: Int,
    val channelType: Int,
    val customToolBar: Boolean,
    val title: String,
    val channelId: String,
    val extData: String,
)

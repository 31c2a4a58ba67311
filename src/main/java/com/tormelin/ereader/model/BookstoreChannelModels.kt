package com.tormelin.ereader.model

import java.io.Serializable

// Placeholders until the channel, category and rank pages come: the pages of
// bookStore/getChannelDetails, bookstore/category and bookstore/rank.

class BookstoreChannelPage : Serializable

class BookstoreCategoryListPage : Serializable

class BookstoreRankPage : Serializable

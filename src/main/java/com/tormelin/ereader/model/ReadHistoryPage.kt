/*
 * An empty serializable type; it holds no data.
 */
package com.tormelin.ereader.model

import java.io.Serializable

class ReadHistoryPage : Serializable

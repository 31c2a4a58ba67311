package com.tormelin.ereader.util

import com.tormelin.ereader.readerengine.model.WatchAdTaskCoolingRule

/**
 * Holds the cooling rule of the reader's watch-ad task for the book being read.
 */
object WatchAdTaskCoolingManager {

    var coolingRule: WatchAdTaskCoolingRule? = null
        private set

    fun applyCoolingRule(rule: WatchAdTaskCoolingRule?) {
        coolingRule = rule
    }
}

package com.tormelin.ereader.readerengine.animation

/**
 * The page-turn animations. Every mode turns plainly for now (the next page shows at once); the
 * mode picked is still kept and reported.
 */
object PageAnimation {

    enum class Mode {
        COVER, SIMULATION, SLIDE, NONE, SCROLL;

        companion object {
            /** The mode stored as [ordinal]; COVER for an unknown value. */
            @JvmStatic
            fun getPageMode(ordinal: Int): Mode = entries.getOrElse(ordinal) { COVER }
        }
    }
}

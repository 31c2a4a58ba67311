// Stand-in for the unserved SpWaitKiller library (com.knightboot.spwaitkiller), keeping the member
// names the app calls. The real library avoids SharedPreferences apply() waits; this plain stand-in
// only builds the objects and marks the last one as working.
package com.knightboot.spwaitkiller

import android.content.Context

class SpWaitKiller private constructor(val context: Context) {

    fun Wwwwwwwwwwwwwwwwwwwwwwwwwwwwww(): Killer = Killer(context)

    class Killer internal constructor(val context: Context) {
        @Volatile
        var working: Boolean = false
            private set

        fun Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(): Killer {
            working = true
            return this
        }
    }

    companion object {
        @JvmStatic
        fun Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(context: Context): SpWaitKiller = SpWaitKiller(context)
    }
}

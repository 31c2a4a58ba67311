// Stand-in for the app hardening (a packer applied to the release build, not part of this source
// tree): there is nothing to protect in this build, so protect() does nothing.
package com.tormelin.ereader.util

object CDAppProtect {
    fun protect() = Unit
}

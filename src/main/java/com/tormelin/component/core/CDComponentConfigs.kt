/*
 * Holds the app and user values the components read, each one read-only outside and changed only
 * through its own setter. Every setter returns the same instance, so a caller can chain
 * setAppId(…).setGuid(…) before handing the result to CDComponent.init. Strings start empty and
 * numbers start at zero until they are set. CDComponent.setLangId later changes langId on the
 * instance already in use.
 */
package com.tormelin.component.core

/**
 * What the shared components know about the app and its user; the common request headers carry it.
 */
class CDComponentConfigs {
    var appId = 0
        private set
    var appKey = ""
        private set
    var productX = ""
        private set
    var coreVersion = ""
        private set
    var langId = 0
        private set
    var channel = ""
        private set
    var guid = ""
        private set
    var sid = ""
        private set
    /**
     * An empty userId makes CDCustomService.selfUser use guid as the chat user's id instead.
     */
    var userId = ""
        private set
    var userAccountName = ""
        private set
    var userNickname = ""
        private set
    var userHeadUrl = ""
        private set
    var userHeadFrameUrl = ""
        private set
    var serverProtocolVersion = ""
        private set

    /**
     * Each setter assigns its value and returns this through apply; no setter checks or trims what
     * it is given.
     */
    fun setAppId(value: Int) = apply { appId = value }
    fun setAppKey(value: String) = apply { appKey = value }
    fun setProductX(value: String) = apply { productX = value }
    fun setCoreVersion(value: String) = apply { coreVersion = value }
    fun setLangId(value: Int) = apply { langId = value }
    fun setChannel(value: String) = apply { channel = value }
    fun setGuid(value: String) = apply { guid = value }
    fun setSid(value: String) = apply { sid = value }
    fun setUserId(value: String) = apply { userId = value }
    fun setUserAccountName(value: String) = apply { userAccountName = value }
    fun setUserNickname(value: String) = apply { userNickname = value }
    fun setUserHeadUrl(value: String) = apply { userHeadUrl = value }
    fun setUserHeadFrameUrl(value: String) = apply { userHeadFrameUrl = value }
    fun setServerProtocolVersion(value: String) = apply { serverProtocolVersion = value }
}

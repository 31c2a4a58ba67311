package com.tormelin.ereader.ads

/**
 * The ad networks the app can show ads from; the server names the one in use.
 */
enum class AdPlatform {
    ADMOB,
    APPLOVIN,
}

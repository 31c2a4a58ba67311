package com.tormelin.ereader.model

/**
 * What a caller hands to the link router along with the link.
 */
class LocalNdActionExtraParams

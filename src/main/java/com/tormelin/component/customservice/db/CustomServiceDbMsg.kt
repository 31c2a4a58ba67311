/*
 * Plain mutable holders for one stored chat message and its body. They are filled field by field,
 * both by CustomServiceDao.message and when CDCustomService converts a server message.
 */
package com.tormelin.component.customservice.db

/**
 * One chat message as stored on the device. serverMsgId is empty until the server knows it.
 */
class CustomServiceDbMsg {
    /**
     * Zero means the message has no row yet; upsertMessage treats only a positive value as an
     * existing row.
     */
    var localMsgId: Long = 0
    var serverMsgId: String = ""
    var threadId: String = ""
    var uid: String = ""
    var nickname: String = ""
    var headUrl: String = ""
    var headFrameUrl: String = ""
    var toUid: String = ""
    var toNickname: String = ""
    var toHeadUrl: String = ""
    var toHeadFrameUrl: String = ""
    var timestampStr: String = ""
    var timestampInMillis: Long = 0
    var hasRead: Boolean = false
    var beMyMsgType: Boolean = false
    var sendSuccess: Boolean = false
    var showTime: Boolean = false
    var msg: CustomServiceMsgBody = CustomServiceMsgBody()
}

class CustomServiceMsgBody {
    var msgType: Int = 0
    var content: String? = null
    var picture: String? = null
    var title: String? = null
}

package com.quavovia.chatwatch.free.service.model

import java.io.Serializable

/**
 * Serializable, so it can travel in a Bundle. Fields default to empty, false or zero.
 */
class FollowingModel : Serializable {
    var phoneNumber: String = ""
    var nickName: String = ""
    var language: String = ""
    var pushToken: String = ""
    var fireBaseId: String = ""
    var enablePush: Boolean = false
    var id: Long = 0L
    var pythonServer: Int = 0
}

package com.quavovia.chatwatch.free.service.model

import com.quavovia.chatwatch.free.service.enum_.SubsctiptionStatus
import java.io.Serializable

class UserModel : Serializable {

    var fireBaseId: String = ""
    var pushToken: String = ""
    var mobilePhone: String = ""
    var maxFollowCount = 0
    var isQrTracking = false
    var isQrSessionConnected = false
    /**
     * Trial dates start null, while the other strings start empty.
     */
    var trialStartDate: String? = null
    var trialEndDate: String? = null

    var numbers = ArrayList<FollowingModel>()

    /**
     * Stays None until a status is assigned.
     */
    var subscribeStatus: SubsctiptionStatus = SubsctiptionStatus.None

    var createdDate = ""
}

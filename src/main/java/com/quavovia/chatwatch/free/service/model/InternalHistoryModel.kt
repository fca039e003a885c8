package com.quavovia.chatwatch.free.service.model

import java.io.Serializable

/**
 * Stores only preformatted text and no raw time values.
 */
class InternalHistoryModel : Serializable {
    var formattedDate: String = ""
    var formattedOnlineTime: String = ""
    var formattedOfflineTime: String = ""
}

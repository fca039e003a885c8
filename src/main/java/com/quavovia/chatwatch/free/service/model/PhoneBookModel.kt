/*
 * One contact row: display name and number, empty when absent.
 */
package com.quavovia.chatwatch.free.service.model

import java.io.Serializable

class PhoneBookModel : Serializable {
    var name: String = ""
    var number: String = ""
}

package com.quavovia.chatwatch.free.service.model

import java.io.Serializable

/**
 * A country of the picker: its display name and dial code, such as "+44".
 */
class CountryModel : Serializable {
    var name: String? = null
    var dialCode: String = ""
}

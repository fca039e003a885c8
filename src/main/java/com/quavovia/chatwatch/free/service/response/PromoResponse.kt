/*
 * A promo's title, text and image URL, parsed from JSON.
 */
package com.quavovia.chatwatch.free.service.response

import java.io.Serializable

class PromoResponse : Serializable {
    var title: String = ""
    var text: String = ""
    var image: String = ""
}

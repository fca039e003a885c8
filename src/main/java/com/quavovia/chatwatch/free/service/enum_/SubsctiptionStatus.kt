package com.quavovia.chatwatch.free.service.enum_

/**
 * Each status string matches its constant name exactly, e.g. Weekly gives "Weekly".
 */
enum class SubsctiptionStatus(val status: String) {
    None("None"),
    Weekly("Weekly"),
    Monthly("Monthly"),
    Quarterly("Quarterly"),
    PromoWeekly("PromoWeekly"),
    Yearly("Yearly");

}

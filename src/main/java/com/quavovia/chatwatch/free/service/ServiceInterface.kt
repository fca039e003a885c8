package com.quavovia.chatwatch.free.service

import com.quavovia.chatwatch.free.service.response.ErrorResponse

/**
 * failure() carries no details, unlike internalError and type-tagged success.
 */
interface ServiceInterface {
    fun <T> success(response: T, type: ServiceType)
    fun failure()
    fun internalError(response: ErrorResponse)
}

package com.quavovia.chatwatch.free.service

import com.quavovia.chatwatch.free.service.response.ErrorResponse

/**
 * Receives either the typed response or an ErrorResponse.
 */
interface ServiceCallBack<T> {
    fun onSuccess(response: T)
    fun onInternalFailure(error: ErrorResponse)
}

/*
 * Server error body; Gson fills message from its "message" field.
 */
package com.quavovia.chatwatch.free.service.response

import java.io.Serializable

class ErrorResponse(var message: String = "") : Serializable

/*
 * Process-wide holder of the loaded user; null until fetched, and reset before each test.
 */
package com.quavovia.chatwatch.free.utils

import com.quavovia.chatwatch.free.service.model.UserModel

class Singleton private constructor() {
    var user: UserModel? = null

    companion object {
        private val instance = Singleton()

        fun getInstance(): Singleton = instance
    }
}

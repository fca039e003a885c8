/*
 * Tells ServiceInterface.success which request succeeded.
 */
package com.quavovia.chatwatch.free.service

enum class ServiceType {
    SetSubscriptionStatus
}

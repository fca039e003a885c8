/*
 * Exercises ServiceCall against Backend directly, without screens. Both kinds of callback store
 * what they get in result. await lets the main looper run until something arrives, then clears it
 * for the next call. Covered are the user fetch, storing a subscription and reading it back, a 404
 * promo giving the server's message, and the split between failure() and an error with text when
 * no server answers.
 */
package com.quavovia.chatwatch.free

import backend.Backend
import com.quavovia.chatwatch.free.service.ServiceCall
import com.quavovia.chatwatch.free.service.ServiceCallBack
import com.quavovia.chatwatch.free.service.ServiceInterface
import com.quavovia.chatwatch.free.service.ServiceType
import com.quavovia.chatwatch.free.service.enum_.SubsctiptionStatus
import com.quavovia.chatwatch.free.service.model.UserModel
import com.quavovia.chatwatch.free.service.response.ErrorResponse
import com.quavovia.chatwatch.free.service.response.PromoResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ServiceCallTest : AppTest() {
    private var result: Any? = null

    private fun <T> callBack() = object : ServiceCallBack<T> {
        override fun onSuccess(response: T) { result = response }
        override fun onInternalFailure(error: ErrorResponse) { result = error }
    }

    private val service = object : ServiceInterface {
        override fun <T> success(response: T, type: ServiceType) { result = type }
        override fun failure() { result = "failure" }
        override fun internalError(response: ErrorResponse) { result = response }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> await(): T {
        waitFor { result != null }
        // Clearing result makes the next await wait for a fresh answer instead of returning the
        // last one.
        return (result as T).also { result = null }
    }

    @Test
    fun userAndSubscriptionRoundTrip() {
        ServiceCall.getUser(app, callBack())
        val user = await<UserModel>()
        assertEquals("2099-12-31T10:00:00.000+01:00", user.trialEndDate)
        assertEquals("+447700900456", user.numbers[0].phoneNumber)
        assertEquals(SubsctiptionStatus.None, user.subscribeStatus)

        ServiceCall.setSubscriptionStatus(app, SubsctiptionStatus.Weekly, "order-1", "token-1", "{}", service)
        // success hands over only the ServiceType, so the stored status is checked by fetching the
        // user again.
        assertEquals(ServiceType.SetSubscriptionStatus, await())
        ServiceCall.getUser(app, callBack())
        assertEquals(SubsctiptionStatus.Weekly, await<UserModel>().subscribeStatus)
    }

    @Test
    fun unknownPromoGivesTheServerMessage() {
        ServiceCall.getPromo(app, "spring sale", callBack<PromoResponse>())
        assertEquals("No promo named spring sale", await<ErrorResponse>().message)
    }

    @Test
    fun noServerGivesFailure() {
        Backend.stop()
        try {
            ServiceCall.setSubscriptionStatus(app, SubsctiptionStatus.Weekly, "order-1", "token-1", "{}", service)
            assertEquals("failure", await())
            ServiceCall.getUser(app, callBack())
            assertTrue(await<ErrorResponse>().message.isNotEmpty())
        } finally {
            // Restarts the server so that later tests in the same process find it running.
            startBackend()
        }
    }

}

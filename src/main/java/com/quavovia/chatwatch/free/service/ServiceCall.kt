/*
 * Each public method becomes one asynchronous OkHttp request to a path resolved against the server
 * URL: a GET when there is no body, a JSON POST when there is one. A 2xx body is parsed by Gson
 * into the requested class. Any other status goes to onInternalFailure with the server's JSON
 * message or, for an empty body, the HTTP reason phrase. A network failure goes to onNoConnection
 * when one is given, which only setSubscriptionStatus does, and otherwise to onInternalFailure
 * with the exception text.
 */
package com.quavovia.chatwatch.free.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.quavovia.chatwatch.free.R
import com.quavovia.chatwatch.free.service.enum_.SubsctiptionStatus
import com.quavovia.chatwatch.free.service.model.UserModel
import com.quavovia.chatwatch.free.service.response.ErrorResponse
import com.quavovia.chatwatch.free.service.response.PromoResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder

/**
 * Calls the backend named by R.string.server_url. Every result reaches its callback on the main
 * thread.
 */
object ServiceCall {
    private val client = OkHttpClient()
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getUser(context: Context, callback: ServiceCallBack<UserModel>) {
        call(context, "user", null, UserModel::class.java, callback)
    }

    fun getPromo(context: Context, name: String, callback: ServiceCallBack<PromoResponse>) {
        // The name is URL-encoded, so "spring sale" is sent as "spring+sale".
        call(context, "promo?name=" + URLEncoder.encode(name, "UTF-8"), null, PromoResponse::class.java, callback)
    }

    fun setSubscriptionStatus(context: Context, status: SubsctiptionStatus, orderId: String?, purchaseToken: String,
                              originalJson: String, callback: ServiceInterface) {
        val body = mapOf("status" to status.status, "orderId" to orderId, "purchaseToken" to purchaseToken,
            "originalJson" to originalJson)
        call(context, "user/subscription", body, UserModel::class.java, object : ServiceCallBack<UserModel> {
            override fun onSuccess(response: UserModel) = callback.success(response, ServiceType.SetSubscriptionStatus)
            override fun onInternalFailure(error: ErrorResponse) = callback.internalError(error)
        }, callback::failure)
    }

    private fun <T> call(context: Context, path: String, body: Any?, type: Class<T>, callback: ServiceCallBack<T>,
                         onNoConnection: (() -> Unit)? = null) {
        // resolve keeps the base path only up to its last slash, so a server URL without a
        // trailing "/" loses its last segment.
        val url = context.getString(R.string.server_url).toHttpUrl().resolve(path)!!
        val request = Request.Builder().url(url)
        if (body != null)
            request.post(gson.toJson(body).toRequestBody("application/json".toMediaType()))

        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post {
                    if (onNoConnection != null) onNoConnection()
                    else callback.onInternalFailure(ErrorResponse(e.toString()))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on OkHttp's thread, and the response is closed before the
                // result is posted.
                val text = response.use { it.body!!.string() }
                mainHandler.post {
                    if (response.isSuccessful) callback.onSuccess(gson.fromJson(text, type))
                    else callback.onInternalFailure(gson.fromJson(text, ErrorResponse::class.java) ?: ErrorResponse(response.message))
                }
            }
        })
    }
}

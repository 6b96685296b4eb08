/*
 * OkHttp interceptor that rebuilds each outgoing request with an Authorization header carrying the
 * stored token as-is, then passes it down the chain.
 */
package com.alletro.zive.network

import okhttp3.Interceptor
import okhttp3.Response

// Interceptor adding the user authorization token to each request.
internal class AuthorizationInterceptor : Interceptor {

    private var _userAuthorizationToken: String? = null
    val authorizationToken: String?
        get() = _userAuthorizationToken

    fun setAuthorizationToken(token: String) {
        _userAuthorizationToken = token
    }

    val isAuthorizationTokenSet: Boolean
        get() {
            return _userAuthorizationToken != null
        }

    /**
     * With no token set, the header is still added, with an empty value.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
            .newBuilder()
            .addHeader("Authorization", _userAuthorizationToken ?: "")
            .build()

        return chain.proceed(request)
    }
}

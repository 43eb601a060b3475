package br.com.nornelia.cliente.service

import android.util.Log

import okhttp3.Interceptor
import okhttp3.Response

/** Logs each backend call's method, path and status; the request itself goes out unchanged. */
class APIServiceInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        Log.d("APIService", "${request.method} ${request.url.encodedPath} -> ${response.code}")
        return response
    }
}

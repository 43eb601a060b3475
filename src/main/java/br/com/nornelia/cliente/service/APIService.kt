package br.com.nornelia.cliente.service

import android.util.Log

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.config.AppConstants
import br.com.nornelia.cliente.util.AktiveFirma

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** The backend's address: the system property `nornelia.api.url` when set (runs and tests), else the written URL. */
private val baseUrl: String get() = System.getProperty("nornelia.api.url") ?: "https://service-host.example/api"

/**
 * All backend actions go to the single base URL, selected by the "action" query parameter. Session
 * tokens are read from and written to secureStorage.
 */
class APIService(private val secureStorage: SecureStorage) {

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * SPKI pinning for the backend hosts. The apex and the clients
     * subdomain use the same two pins.
     */
    private val certificatePinner = CertificatePinner.Builder()
        .add("service-host.example", "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=")
        .add("service-host.example", "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=")
        .add("clients.service-host.example", "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=")
        .add("clients.service-host.example", "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=")
        .build()

    /**
     * One client is shared by every call. Connect, read and write each time out after 30 seconds,
     * and every host is checked against the pins.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .certificatePinner(certificatePinner)
        .addInterceptor(APIServiceInterceptor())
        .build()

    /**
     * Make an API request to the backend.
     *
     * @param action    The API action name
     * @param method    HTTP method: "POST" (default) or "GET"
     * @param body      Request body as a Map (for POST requests)
     * @param queryParams  Additional query parameters (for GET requests, or extra params)
     * @param responseType Class for deserialization
     * @return Deserialized response object
     * @throws APIException on HTTP errors or network failures
     */
    suspend fun <T> request(
        action: String,
        method: String = "POST",
        body: Map<String, Any?>? = null,
        queryParams: Map<String, String>? = null,
        responseType: Class<T>
    ): T {
        // Auto-attach empresa_id to GET requests when a company is selected and the action is listed
        var effectiveQueryParams = queryParams
        val empresaId = AktiveFirma.empresaId
        // The parameter is added only for GET, a positive company id and a listed action. For
        // example, {"page":"2"} with id 7 becomes {"page":"2","empresa_id":"7"}.
        if (method == "GET" && empresaId > 0 && AktiveFirma.LISTEN.contains(action)) {
            // An empresa_id passed by the caller is kept as is.
            if (queryParams?.containsKey("empresa_id") != true) {
                // Map plus builds a new map, so the caller's map is left unchanged.
                effectiveQueryParams = (queryParams ?: emptyMap()) + ("empresa_id" to empresaId.toString())
            }
        }

        // Auth endpoints skip token refresh
        val authActions = setOf("cliente_register", "forgot_password", "invite_validate")
        // A 401 from these actions is rethrown as is, with no refresh attempt.
        val needsTokenManagement = action !in authActions

        // First attempt
        try {
            // The retry reuses effectiveQueryParams, so both attempts send the same URL.
            return executeRequest(action, method, body, effectiveQueryParams, responseType)
        } catch (e: APIException) {
            if (e.statusCode == 401 && needsTokenManagement) {
                // Check if we have a refresh token before attempting
                val storedRefresh = secureStorage.getString(AppConstants.KEY_REFRESH_TOKEN)
                // Without a refresh token the session ends at once, with no network call.
                if (storedRefresh == null) {
                    // No refresh token — session is gone
                    secureStorage.clearSession()
                    SessionEvents.notifyExpired()
                    throw APIException(401, "Session expired", null, R.string.error_session_expired)
                }
                // Token expired — attempt refresh
                try {
                    // refreshToken clears the session itself on a non-success status. This path
                    // also covers network and parse failures.
                    refreshToken()
                } catch (refreshEx: Exception) {
                    // A cancelled caller is no failed refresh: the session stays.
                    if (refreshEx is CancellationException) throw refreshEx
                    // Refresh failed — session is dead, notify observers
                    secureStorage.clearSession()
                    SessionEvents.notifyExpired()
                    throw APIException(401, "Session expired", null, R.string.error_session_expired)
                }
                // Retry once with new token
                try {
                    // The retry happens only once. Only a second 401 ends the session; any other
                    // failure of it reaches the caller as it is.
                    return executeRequest(action, method, body, effectiveQueryParams, responseType)
                } catch (retryEx: APIException) {
                    if (retryEx.statusCode != 401) throw retryEx
                    // Retry after refresh also failed — session broken
                    secureStorage.clearSession()
                    SessionEvents.notifyExpired()
                    throw APIException(401, "Session expired", null, R.string.error_session_expired)
                }
            }
            // Other statuses, and a 401 from auth actions, propagate unchanged.
            throw e
        }
    }

    /** [request] with the response class taken from the type argument. */
    suspend inline fun <reified T> request(
        action: String,
        method: String = "POST",
        body: Map<String, Any?>? = null,
        queryParams: Map<String, String>? = null
    ): T = request(action, method, body, queryParams, T::class.java)

    /**
     * Core request execution — builds URL, attaches headers, parses response.
     */
    private suspend fun <T> executeRequest(
        action: String,
        method: String,
        body: Map<String, Any?>?,
        queryParams: Map<String, String>?,
        responseType: Class<T>
    ): T = withContext(Dispatchers.IO) {
        // Build URL with action parameter
        val urlBuilder = baseUrl.toHttpUrl().newBuilder()
            .addQueryParameter("action", action)

        // Add extra query params
        queryParams?.forEach { (key, value) ->
            urlBuilder.addQueryParameter(key, value)
        }

        val url = urlBuilder.build()

        // Auth endpoints are sent without the Authorization header
        val isAuthEndpoint = action in setOf("cliente_register", "forgot_password", "invite_validate")

        // Build request
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")

        // Attach Bearer token from SecureStorage (skip for auth endpoints)
        if (!isAuthEndpoint) {
            // Without a stored JWT the request still goes out, just unauthenticated.
            val token = secureStorage.getString(AppConstants.KEY_JWT)
            if (token != null) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
        }

        // Method + body
        when (method.uppercase()) {
            "GET" -> requestBuilder.get()
            else -> {
                // Every method other than GET is sent as POST. A null body becomes "{}".
                val jsonBody = if (body != null) gson.toJson(body) else "{}"
                requestBuilder.post(jsonBody.toRequestBody(jsonMediaType))
            }
        }

        // Execute
        val response: Response = client.newCall(requestBuilder.build()).await()
        // string() consumes the body, which can be read only once, so the error parsing below
        // reuses this text. A missing body is raised with the real status code.
        val responseBody = response.body?.string()
            ?: throw APIException(response.code, "Empty response body")

        if (!response.isSuccessful) {
            val errorMessage = try {
                // A body that is empty or not a JSON object makes this fail, and the generic
                // status message is used instead. "message" is preferred over "error".
                val errorObj = gson.fromJson(responseBody, Map::class.java)
                (errorObj["message"] as? String)
                    ?: (errorObj["error"] as? String)
                    ?: "Request failed with status ${response.code}"
            } catch (_: Exception) {
                "Request failed with status ${response.code}"
            }
            // The raw body is kept on the exception for callers that need more detail.
            throw APIException(response.code, errorMessage, responseBody)
        }

        // Parse response
        gson.fromJson(responseBody, responseType)
    }

    /**
     * Auth request sent without an Authorization header.
     */
    suspend fun <T> requestAuth(
        path: String,
        body: Map<String, Any?>,
        responseType: Class<T>
    ): T = withContext(Dispatchers.IO) {
        // There is no token and no 401 retry here; every error goes straight to the caller.
        val urlBuilder = baseUrl.toHttpUrl().newBuilder()
            .addQueryParameter("action", path)

        val url = urlBuilder.build()

        val requestBuilder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")

        val jsonBody = gson.toJson(body)
        requestBuilder.post(jsonBody.toRequestBody(jsonMediaType))

        val response: Response = client.newCall(requestBuilder.build()).await()
        val responseBody = response.body?.string()
            ?: throw APIException(response.code, "Empty response body")

        if (!response.isSuccessful) {
            val errorMessage = try {
                val errorObj = gson.fromJson(responseBody, Map::class.java)
                (errorObj["message"] as? String)
                    ?: (errorObj["error"] as? String)
                    ?: "Request failed with status ${response.code}"
            } catch (_: Exception) {
                "Request failed with status ${response.code}"
            }
            throw APIException(response.code, errorMessage, responseBody)
        }

        gson.fromJson(responseBody, responseType)
    }

    /**
     * E2E-specific request: uses the e2e_access_token instead of the auth JWT.
     *
     * @param path         The E2E backend path, relative to the base URL (an absolute URL stays as it is)
     * @param queryAction  Value for the `action` query param sent to the E2E endpoint
     * @param queryParams  Additional query parameters
     * @param body         JSON body for POST requests (null for GET)
     * @param responseType Class for deserialization
     */
    @Throws(APIException::class)
    suspend fun <T> requestE2EPath(
        path: String,                            // Relative to the base URL
        method: String = "POST",
        queryAction: String,                     // Value for the `action=...` query param sent to the endpoint
        queryParams: Map<String, String>? = null,
        body: Map<String, Any?>? = null,
        responseType: Class<T>
    ): T {
        try {
            return executeE2ERequest(path, method, queryAction, queryParams, body, responseType)
        } catch (e: APIException) {
            // Only a 401 triggers the E2E refresh, and the request is retried once.
            if (e.statusCode == 401) {
                try {
                    refreshE2EAccessToken()
                } catch (refreshEx: Exception) {
                    if (refreshEx is CancellationException) throw refreshEx
                    // Unlike request(), a failed E2E refresh here does not clear the session.
                    throw APIException(401, "Session expired", null, R.string.error_session_expired)
                }
                try {
                    return executeE2ERequest(path, method, queryAction, queryParams, body, responseType)
                } catch (retryEx: APIException) {
                    // As in request(): only a second 401 is reported as an expired session.
                    if (retryEx.statusCode != 401) throw retryEx
                    throw APIException(401, "Session expired", null, R.string.error_session_expired)
                }
            }
            throw e
        }
    }

    /**
     * Refresh the E2E access token by calling get_e2e_access_token using the auth JWT.
     * The new token is stored in SecureStorage under "e2e_access_token".
     */
    private suspend fun refreshE2EAccessToken(): Unit = withContext(Dispatchers.IO) {
        try {
            // This goes through request(), so a 401 on the JWT first runs the JWT
            // refresh-and-retry cycle, which may clear the session.
            val response = request("get_e2e_access_token", "GET", responseType = RefreshResponse::class.java)
            secureStorage.setString(AppConstants.KEY_E2E_ACCESS_TOKEN, response.accessToken)
            Log.d("APIService", "E2E access token refreshed silently")
        } catch (e: Exception) {
            Log.w("APIService", "E2E token refresh failed: ${e.message}")
            throw e
        }
    }

    private data class RefreshResponse(@SerializedName("access_token") val accessToken: String)

    /**
     * Core E2E request execution — uses e2e_access_token from SecureStorage.
     * path is resolved against the base URL.
     */
    private suspend fun <T> executeE2ERequest(
        path: String,                            // Relative to the base URL
        method: String,
        queryAction: String,                     // Value for the `action=...` query param
        queryParams: Map<String, String>?,
        body: Map<String, Any?>?,
        responseType: Class<T>
    ): T = withContext(Dispatchers.IO) {
        // path is resolved against the base URL, then the action query param is appended
        val urlBuilder = "$baseUrl/".toHttpUrl().resolve(path)!!.newBuilder()
            .addQueryParameter("action", queryAction)
        /**
         * addQueryParameter appends, so a key already present, including action, is sent twice
         * rather than replaced.
         */
        queryParams?.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value) }
        val url = urlBuilder.build()

        val requestBuilder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")

        // For streaming requests prefer the session JWT, then the SSE token, then the E2E access token
        val isSse = body?.get("stream") == true
        val e2eAccessToken = secureStorage.getString(AppConstants.KEY_E2E_ACCESS_TOKEN)
        val sseToken = secureStorage.getString("e2e_sse_token")

        /**
         * Only a Boolean true under "stream" selects the streaming order. A string "true" does
         * not.
         */
        val token = if (isSse) {
            val sessionJwt = secureStorage.getString(AppConstants.KEY_JWT)
            when {
                // Empty stored tokens are skipped, just like absent ones, and the next candidate
                // is tried.
                !sessionJwt.isNullOrEmpty() -> sessionJwt
                !sseToken.isNullOrEmpty()  -> sseToken
                !e2eAccessToken.isNullOrEmpty() -> e2eAccessToken
                else -> null
            }
        } else {
            // Non-streaming calls use only the E2E token, never the session JWT.
            e2eAccessToken
        }

        /**
         * With no usable token the request is sent without an Authorization header.
         */
        if (!token.isNullOrEmpty()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }

        when (method.uppercase()) {
            "GET" -> requestBuilder.get()
            else -> {
                val jsonBody = if (body != null) gson.toJson(body) else "{}"
                requestBuilder.post(jsonBody.toRequestBody(jsonMediaType))
            }
        }

        val response = client.newCall(requestBuilder.build()).await()
        val responseBody = response.body?.string()
            ?: throw APIException(response.code, "Empty response body")

        if (!response.isSuccessful) {
            val errorMessage = try {
                val errorObj = gson.fromJson(responseBody, Map::class.java)
                (errorObj["message"] as? String)
                    ?: (errorObj["error"] as? String)
                    ?: "Request failed with status ${response.code}"
            } catch (_: Exception) {
                "Request failed with status ${response.code}"
            }
            throw APIException(response.code, errorMessage, responseBody)
        }

        gson.fromJson(responseBody, responseType)
    }

    /**
     * Silently refresh the JWT using the stored refresh token.
     * Stores the new JWT + refresh token in SecureStorage.
     */
    @Throws(APIException::class, IOException::class)
    private suspend fun refreshToken() {
        // A refresh is only possible with a stored refresh token.
        val refreshToken = secureStorage.getString(AppConstants.KEY_REFRESH_TOKEN)
            ?: throw APIException(401, "No refresh token available")

        val urlBuilder = baseUrl.toHttpUrl().newBuilder()
            .addQueryParameter("action", "refresh_token")

        val body = mapOf("refresh_token" to refreshToken)
        val jsonBody = gson.toJson(body)

        val request = Request.Builder()
            .url(urlBuilder.build())
            .header("Content-Type", "application/json")
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()

        val response: Response = withContext(Dispatchers.IO) {
            client.newCall(request).await()
        }

        val responseBody = response.body?.string()
            ?: throw APIException(response.code, "Empty refresh response")

        if (!response.isSuccessful) {
            // On a rejected refresh the session is cleared before throwing.
            secureStorage.clearSession()
            throw APIException(response.code, "Token refresh failed", responseBody)
        }

        // Parse and store new tokens
        val json = gson.fromJson(responseBody, JsonObject::class.java)
        // New tokens may sit under "data" or at the top level. For example, {"data":{"token":"a"}}
        // and {"jwt":"a"} both yield "a".
        val data = json.getAsJsonObject("data") ?: json

        // "token" wins over "jwt" when both are present.
        val newJwt = data.get("token")?.asString
            ?: data.get("jwt")?.asString
        val newRefreshToken = data.get("refresh_token")?.asString

        // A missing value leaves the stored one untouched. A success response carrying neither
        // token still counts as a successful refresh.
        if (newJwt != null) {
            secureStorage.setString(AppConstants.KEY_JWT, newJwt)
        }
        if (newRefreshToken != null) {
            secureStorage.setString(AppConstants.KEY_REFRESH_TOKEN, newRefreshToken)
        }
    }

    /**
     * Suspend extension that bridges OkHttp's async Call to a coroutine.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancelling the coroutine cancels the call, and OkHttp then reports it here as a
                // failure. That failure is dropped because the coroutine has already ended with
                // cancellation.
                if (continuation.isCancelled) return
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The caller reads the body with string(), which consumes it.
                continuation.resume(response)
            }
        })
    }
}

package br.com.nornelia.cliente.service

import androidx.annotation.StringRes

/**
 * A failed backend call: the HTTP status (0 for a failure on this side), the message, the raw error
 * body where the server sent one, and the string resource (with its format arguments) that says
 * the same to the user.
 */
class APIException(
    val statusCode: Int,
    message: String,
    val responseBody: String? = null,
    @StringRes val messageRes: Int? = null,
    val args: List<Any> = emptyList(),
) : Exception(message)

/*
 * Wraps the server's notification actions on top of APIService.request: registering and removing
 * this device's push token, listing notifications page by page, and marking one as read. Each
 * method supplies an action name and an HTTP method, sending a body map for POST or query
 * parameters for GET. Only listNotifications returns parsed data; the others pass EmptyResponse
 * and return nothing.
 */
package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.config.AppConstants
import br.com.nornelia.cliente.model.NotificacoesResponse

class NotificationService(private val apiService: APIService) {

    suspend fun registerToken(fcmToken: String, deviceId: String) {
        apiService.request(
            action = "notif_register_token",
            method = "POST",
            body = mapOf(
                "fcm_token" to fcmToken,
                "plataforma" to "android",
                "device_id" to deviceId,
            ),
            responseType = EmptyResponse::class.java,
        )
    }

    /**
     * Any failure of the request is swallowed by runCatching, so callers get no error signal here,
     * unlike registerToken and markRead, whose exceptions reach the caller.
     */
    suspend fun unregisterToken(deviceId: String) {
        runCatching {
            apiService.request(
                action = "notif_unregister_token",
                method = "POST",
                body = mapOf("device_id" to deviceId),
                responseType = EmptyResponse::class.java,
            )
        }
    }

    /**
     * Page and limit are sent as strings in the query, e.g. page 2 with the default limit
     * AppConstants.PAGE_SIZE.
     */
    suspend fun listNotifications(page: Int = 1, limit: Int = AppConstants.PAGE_SIZE): NotificacoesResponse {
        return apiService.request(
            action = "notif_list",
            method = "GET",
            queryParams = mapOf(
                "page" to page.toString(),
                "limit" to limit.toString(),
            ),
            responseType = NotificacoesResponse::class.java,
        )
    }

    suspend fun markRead(notifId: Int) {
        apiService.request(
            action = "notif_read",
            method = "POST",
            body = mapOf("notif_id" to notifId),
            responseType = EmptyResponse::class.java,
        )
    }
}

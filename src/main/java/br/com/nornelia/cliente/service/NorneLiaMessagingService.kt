/*
 * Handles Firebase Cloud Messaging callbacks. When the token changes, it is sent to the server
 * through NotificationService on an IO coroutine, but only if a JWT is already stored. Otherwise
 * the change is just logged. Each incoming message is reduced to title, body, type and doc id.
 * These are announced to in-app receivers by a local broadcast, then posted as a notification
 * whose tap reopens MainActivity with the same type and doc id extras. The doc id's hash is both
 * the PendingIntent request code and the notification id, so pushes for one document replace each
 * other.
 */
package br.com.nornelia.cliente.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import br.com.nornelia.cliente.MainActivity
import br.com.nornelia.cliente.NorneLiaApp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.config.AppConstants
import br.com.nornelia.cliente.util.PushRouter
import br.com.nornelia.cliente.util.appString

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Recebe push notifications do Firebase (FCM).
 *
 * Dados de entrada (campo "data"):
 *   type:   tipo do evento
 *   doc_id: ID do documento
 *   badge:  contador opcional
 *
 * Notificação (campo "notification"):
 *   title, body
 */
class NorneLiaMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "NorneLiaFCM"
        /** Broadcast local enviado a cada push recebida. */
        const val ACTION_PUSH_RECEIVED = "br.com.nornelia.cliente.PUSH_RECEIVED"
    }

    // ── Token recebido / atualizado ──────────────────────────────────────────
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 8 characters of the token are logged.
        Log.d(TAG, "Neuer FCM-Token (${token.take(8)}…)")

        val secureStorage = SecureStorage(applicationContext)
        val existingJwt = secureStorage.getString(AppConstants.KEY_JWT)

        // A stored, non-blank JWT is the only login test; a null or blank one skips registration.
        if (!existingJwt.isNullOrBlank()) {
            // Usuário já logado — registra o token imediatamente.
            CoroutineScope(Dispatchers.IO).launch {
                // Runs on Dispatchers.IO because registration makes a network call, which the main
                // thread must not do. Any failure is only logged, with no retry here.
                try {
                    val apiService = APIService(secureStorage)
                    val notifService = NotificationService(apiService)
                    // If ANDROID_ID is null, the literal "unknown" is sent as the device id.
                    val deviceId = Settings.Secure.getString(
                        contentResolver, Settings.Secure.ANDROID_ID
                    ) ?: "unknown"
                    notifService.registerToken(token, deviceId)
                    Log.d(TAG, "FCM token registered on server")
                } catch (e: Exception) {
                    Log.e(TAG, "FCM registration failed: ${e.message}")
                }
            }
        } else {
            // Usuário não logado — nada é registrado aqui.
            Log.d(TAG, "No JWT — will register after login")
        }
    }

    // ── Push recebida ────────────────────────────────────────────────────────
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Title and body prefer the notification payload, then data keys; a missing title becomes
        // "NorneLia", a missing body empty.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: AppConstants.APP_NAME
        val body = message.notification?.body
            ?: message.data["body"]
            ?: ""
        // A missing type or doc id becomes an empty string, so the broadcast and intent extras are
        // never null.
        val type = message.data[PushRouter.EXTRA_TYPE] ?: ""
        val docId = message.data[PushRouter.EXTRA_DOC_ID] ?: ""

        Log.d(TAG, "Push empfangen: type=$type doc_id=$docId")

        // Avisa os receptores locais do app sobre a push.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_PUSH_RECEIVED).apply {
            putExtra(PushRouter.EXTRA_TYPE, type)
            putExtra(PushRouter.EXTRA_DOC_ID, docId)
        })

        // Contador opcional exibido na notificação.
        val newBadge = message.data["badge"]?.toIntOrNull()

        // For example, badge "3" gives 3 and sets the notification number, while "abc" or no badge
        // gives null and sets none.
        showNotification(title, body, type, docId, newBadge)
    }

    // ── Construir notificação ────────────────────────────────────────────────
    private fun showNotification(title: String, body: String, type: String, docId: String, badge: Int?) {
        // The channel is created before every post. Re-creating an existing channel does not reset
        // the user's settings for it.
        createNotificationChannel()

        val intent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity already exists in the task, activities above it are closed and it
            // receives the tap through onNewIntent instead of a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(PushRouter.EXTRA_TYPE, type)
            putExtra(PushRouter.EXTRA_DOC_ID, docId)
        }

        // Pushes with the same doc id share one PendingIntent, and FLAG_UPDATE_CURRENT swaps in
        // the newest extras. An empty doc id hashes to 0, so all such pushes share one too.
        val pendingIntent = PendingIntent.getActivity(
            this,
            docId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setAutoCancel dismisses the notification on tap, and BigTextStyle shows the full body
        // when expanded.
        val notification = NotificationCompat.Builder(this, NorneLiaApp.CHANNEL_DOCUMENTS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .apply {
                if (badge != null) setNumber(badge)
            }
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A doc id hashing to 0, such as the empty string, gets a timestamp id instead, so it does
        // not keep overwriting id 0. toInt keeps only the low 32 bits of the milliseconds.
        val notificationId = if (docId.hashCode() != 0) docId.hashCode() else
            System.currentTimeMillis().toInt()
        // Posting with an id already shown replaces that notification.
        manager.notify(notificationId, notification)
    }

    // ── Canal de notificação (Android 8+) ────────────────────────────────────
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NorneLiaApp.CHANNEL_DOCUMENTS,
            appString(this, R.string.notif_documents),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // The explicit label is needed because inside apply, this is the NotificationChannel.
            description = appString(this@NorneLiaMessagingService, R.string.notif_channel_new_documents_desc)
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}

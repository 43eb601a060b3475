/*
 * Application subclass that, when the process starts, stores itself as a static instance and
 * registers two notification channels: one at default importance and one at low importance, with
 * names and descriptions from string resources.
 */
package br.com.nornelia.cliente

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import br.com.nornelia.cliente.util.appString

class NorneLiaApp : Application() {

    companion object {
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var instance: NorneLiaApp
            private set

        /**
         * Notifications must be posted with one of these exact channel ids.
         */
        const val CHANNEL_DOCUMENTS = "nornelia_documents"
        const val CHANNEL_GENERAL = "nornelia_general"
    }

    override fun onCreate() {
        super.onCreate()
        // Set before channel setup, so anything called during that setup already sees the
        // instance.
        instance = this
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val channelDocuments = NotificationChannel(
            CHANNEL_DOCUMENTS,
            appString(R.string.notif_documents),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = appString(R.string.notif_channel_documents_desc)
        }

        val channelGeneral = NotificationChannel(
            CHANNEL_GENERAL,
            appString(R.string.notif_channel_general),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = appString(R.string.notif_channel_general_desc)
        }

        val manager = getSystemService(NotificationManager::class.java)
        // Re-creating an existing id on a later launch updates its name and description but keeps
        // the importance the user or system already holds.
        manager.createNotificationChannel(channelDocuments)
        manager.createNotificationChannel(channelGeneral)
    }
}

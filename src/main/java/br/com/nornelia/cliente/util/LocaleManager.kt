package br.com.nornelia.cliente.util

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList

/**
 * The app's language: the system's, or one chosen in Settings and kept across restarts. [wrap]
 * gives a context with the chosen language; MainActivity and [appString] read through it.
 */
object LocaleManager {
    /** The choices Settings offers; "" follows the system. */
    val LANGUAGES = listOf("", "pt", "en", "de")

    private const val PREFS = "nornelia_locale"
    private const val KEY_LANGUAGE = "language"

    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "") ?: ""

    /** Keeps the choice; the activity applies it when it is recreated. */
    fun setLanguage(context: Context, language: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply()
    }

    fun wrap(base: Context): Context {
        val language = getLanguage(base)
        if (language.isEmpty()) return base
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList.forLanguageTags(language))
        return base.createConfigurationContext(config)
    }
}

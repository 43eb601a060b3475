package br.com.nornelia.cliente.util

import android.content.Context
import androidx.annotation.StringRes
import br.com.nornelia.cliente.NorneLiaApp

/** Text of a string resource with its format arguments, from the application's resources. */
fun appString(@StringRes id: Int, vararg args: Any?): String = appString(NorneLiaApp.instance, id, *args)

/** Text of a string resource with its format arguments, in the language [LocaleManager] applies. */
fun appString(context: Context, @StringRes id: Int, vararg args: Any?): String {
    val localized = LocaleManager.wrap(context)
    return if (args.isEmpty()) localized.getString(id) else localized.getString(id, *args)
}

/** The same as [appString] for a context at hand. */
@JvmName("appStringOf")
fun Context.appString(@StringRes id: Int, vararg args: Any?): String = appString(this, id, *args)

package br.com.nornelia.cliente.ui.navigation

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

// Recorre la cadena de ContextWrapper hasta encontrar la FragmentActivity
internal fun alsActivity(context: Context): FragmentActivity? {
    // Walks base contexts until a FragmentActivity is found. A context that is not a
    // ContextWrapper, such as the end of the chain, yields null.
    var c: Context = context
    while (c is ContextWrapper) {
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}

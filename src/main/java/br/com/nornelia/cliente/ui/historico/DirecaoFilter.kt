/*
 * Three history direction choices, each carrying the string resource that labels it.
 */
package br.com.nornelia.cliente.ui.historico

import androidx.annotation.StringRes
import br.com.nornelia.cliente.R

enum class DirecaoFilter(@StringRes val labelRes: Int) {
    TODOS(R.string.historico_filter_all),
    ENVIADOS(R.string.historico_filter_sent),
    RECEBIDOS(R.string.historico_filter_received)
}

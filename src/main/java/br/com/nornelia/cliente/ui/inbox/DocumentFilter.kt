package br.com.nornelia.cliente.ui.inbox

import androidx.annotation.StringRes
import br.com.nornelia.cliente.R

/**
 * RECEBIDOS precedes ENVIADOS, the reverse of DirecaoFilter; ordinal follows declaration order.
 */
enum class DocumentFilter(@StringRes val labelRes: Int) {
    TODOS(R.string.inbox_filter_all),
    RECEBIDOS(R.string.inbox_filter_received),
    ENVIADOS(R.string.inbox_filter_sent)
}

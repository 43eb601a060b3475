package br.com.nornelia.cliente.ui.inbox

import androidx.annotation.StringRes
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.ui.components.istEnviado

/**
 * RECEBIDOS precedes ENVIADOS, the reverse of DirecaoFilter; ordinal follows declaration order.
 */
enum class DocumentFilter(@StringRes val labelRes: Int) {
    TODOS(R.string.inbox_filter_all),
    RECEBIDOS(R.string.inbox_filter_received),
    ENVIADOS(R.string.inbox_filter_sent);

    /** The documents this filter shows, split by direction as the direction badge reads it. */
    fun anwenden(documentos: List<Documento>): List<Documento> = when (this) {
        TODOS -> documentos
        RECEBIDOS -> documentos.filterNot { istEnviado(it.direcao) }
        ENVIADOS -> documentos.filter { istEnviado(it.direcao) }
    }
}

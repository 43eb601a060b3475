package br.com.nornelia.cliente.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** The company the user works in now. */
object AktiveFirma {
    /** Its id, which is also its end-to-end group id; 0 while none is chosen. Compose state. */
    var empresaId by mutableIntStateOf(0)

    /** The GET actions whose data belongs to one company: APIService adds `empresa_id` to them. */
    val LISTEN: Set<String> = setOf(
        "doc_list", "anf_monat_list", "anf_offen_count", "guias_list", "report_meus_impostos",
        "report_meus_documentos",
    )
}

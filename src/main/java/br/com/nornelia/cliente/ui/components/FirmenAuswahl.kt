package br.com.nornelia.cliente.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import br.com.nornelia.cliente.model.Empresa

/**
 * The company choice the top bar's ball shows: the main screen writes it, [FirmenKugelInLeiste]
 * reads it. Compose state, so the ball follows every change.
 */
object FirmenAuswahl {
    var empresas by mutableStateOf<List<Empresa>>(emptyList())
    var index by mutableIntStateOf(0)
    var onSelect by mutableStateOf<(Int) -> Unit>({})
}

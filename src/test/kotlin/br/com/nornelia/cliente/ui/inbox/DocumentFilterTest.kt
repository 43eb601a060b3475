package br.com.nornelia.cliente.ui.inbox

import br.com.nornelia.cliente.model.Documento
import org.junit.Assert.assertEquals
import org.junit.Test

class DocumentFilterTest {

    private val docs = listOf(
        Documento(id = 1, direcao = "contador_cliente"),
        Documento(id = 2, direcao = "cliente_contador"),
        Documento(id = 3, direcao = "contador_para_cliente"),
        Documento(id = 4, direcao = "cliente_para_contador"),
        Documento(id = 5, direcao = "enviado"),
        Documento(id = 6, direcao = null),
    )

    private fun ids(filter: DocumentFilter) = filter.anwenden(docs).map { it.id }

    @Test
    fun eachFilterKeepsItsDirectionInOrder() {
        assertEquals(listOf(1, 2, 3, 4, 5, 6), ids(DocumentFilter.TODOS))
        assertEquals(listOf(1, 3, 6), ids(DocumentFilter.RECEBIDOS))
        assertEquals(listOf(2, 4, 5), ids(DocumentFilter.ENVIADOS))
    }
}

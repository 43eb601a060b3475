/*
 * Pins the direction rule for documents: istEnviado counts the client-to-office values and
 * "enviado" as sent, and counts the office-to-client values and null as received.
 * DocumentDirectionBadge must label one badge of each direction with "Enviado" or "Recebido" to
 * match.
 */
package br.com.nornelia.cliente.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentDirectionBadgeTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun officeToClientIsReceivedAndClientToOfficeIsSent() {
        // Each value doubles as the assertion message, so a failure names the direction string
        // that broke.
        listOf("contador_cliente", "contador_para_cliente", null).forEach { assertFalse(it, istEnviado(it)) }
        listOf("cliente_contador", "cliente_para_contador", "enviado").forEach { assertTrue(it, istEnviado(it)) }
    }

    @Test
    fun badgeShowsContadorClienteAsReceived() {
        compose.setContent {
            Column {
                DocumentDirectionBadge("contador_cliente")
                DocumentDirectionBadge("cliente_contador")
            }
        }
        // There is one badge per direction in the same Column, so each label must occur exactly
        // once; a swapped or doubled label changes a count.
        compose.onAllNodesWithText("Recebido").assertCountEquals(1)
        compose.onAllNodesWithText("Enviado").assertCountEquals(1)
    }
}

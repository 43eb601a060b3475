package br.com.nornelia.cliente.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Dialog, in dem die Firmendaten bestätigt/ergänzt werden.
 *
 * Jede pendente Firma wird als bearbeitbares Formular dargestellt
 * (Razão social, Nome fantasia, CNPJ, Endereço, Cidade, Estado, CEP).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DadosConfirmarDialog(vm: DadosConfirmarViewModel) {
    val empresas = vm.pendentes
    // No pending firms means no dialog at all; nothing below runs.
    if (empresas.isEmpty()) return

    // Formular-Zustand je Firma parallel zur Liste (keyed by empresaId),
    // vorbelegt mit den bereits gespeicherten Daten.
    val formulare = remember(empresas) {
        // Keyed by empresaId, which may be null: firms sharing an id (including null) share one
        // entry, and the later firm's saved data wins.
        mutableStateMapOf<Int?, Map<String, String>>().apply {
            empresas.forEach { e ->
                put(
                    e.empresaId,
                    mapOf(
                        "razao_social" to (e.razaoSocial ?: ""),
                        "nome_fantasia" to (e.nomeFantasia ?: ""),
                        "cnpj" to (e.cnpj ?: ""),
                        "endereco" to (e.endereco ?: ""),
                        "cidade" to (e.cidade ?: ""),
                        "estado" to (e.estado ?: ""),
                        "cep" to (e.cep ?: ""),
                    ),
                )
            }
        }
    }

    // Back press and outside taps are ignored while a submit is running, so the dialog cannot
    // close mid-request.
    val aoFechar = remember(vm) { { if (!vm.enviando) vm.depois() } }

    Dialog(
        onDismissRequest = aoFechar,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Confirme seus dados") },
                    navigationIcon = { DepoisButton(vm) },
                    actions = { ConfirmarAction(vm, formulare) },
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A firm without an entry in formulare is skipped, not shown as an empty form.
                empresas.forEach { e ->
                    val form = formulare[e.empresaId] ?: return@forEach
                    // Ersetzt die Formular-Map, damit die Änderung neu komponiert wird.
                    val setzen: (String, String) -> Unit = { chave, valor ->
                        formulare[e.empresaId] = form + (chave to valor)
                    }
                    // Every field writes into the same per-firm map, so each keystroke replaces
                    // the whole map for that firm.
                    Feld("Razão social", form["razao_social"], { setzen("razao_social", it) })
                    Feld("Nome fantasia", form["nome_fantasia"], { setzen("nome_fantasia", it) })
                    // Keyboard type and capitalization only change the keyboard; typed text is not
                    // filtered.
                    Feld("CNPJ", form["cnpj"], { setzen("cnpj", it) }, KeyboardType.Number, KeyboardCapitalization.None)
                    Feld("Endereço", form["endereco"], { setzen("endereco", it) })
                    Feld("Cidade", form["cidade"], { setzen("cidade", it) })
                    Feld(
                        "Estado",
                        form["estado"],
                        { setzen("estado", it) },
                        capitalization = KeyboardCapitalization.Characters,
                    )
                    Feld("CEP", form["cep"], { setzen("cep", it) }, KeyboardType.Number, KeyboardCapitalization.None)
                }
            }
        }
    }
}

/**
 * A null value shows as an empty field.
 */
@Composable
private fun Feld(
    label: String,
    wert: String?,
    onChange: (String) -> Unit,
    tastatur: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Words,
) {
    OutlinedTextField(
        value = wert ?: "",
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = tastatur, capitalization = capitalization),
    )
}

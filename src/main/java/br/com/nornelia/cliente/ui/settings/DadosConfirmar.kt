/*
 * Shows a full-width dialog that lists each pending company from the view model as a card with
 * read-only name and tax regime plus seven editable text fields. The edit state is a snapshot
 * state map keyed by empresaId, and each entry is an immutable map from field key to text. Every
 * edit replaces a company's whole entry, so Compose sees the change and recomposes. The same map
 * goes to ConfirmarAction in the top bar, and closing the dialog calls vm.depois() only while
 * vm.enviando is false. Feld is the single-line text field behind every editable entry.
 */
package br.com.nornelia.cliente.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.nornelia.cliente.R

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
    // With no pending companies the composable emits nothing, so no dialog appears and no form
    // state is built.
    if (empresas.isEmpty()) return

    // Formular-Zustand je Firma parallel zur Liste (keyed by empresaId),
    // vorbelegt mit den bereits gespeicherten Daten.
    val formulare = remember(empresas) {
        // Reseeded when the pending list changes; typed values survive recomposition. Null source
        // fields are seeded as empty text.
        mutableStateMapOf<Int, Map<String, String>>().apply {
            // Entries are stored with put, so a later company with the same empresaId replaces the
            // entry of an earlier one.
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

    // Remembered per vm so Dialog gets the same lambda on each recomposition; while vm.enviando is
    // true, back presses and outside taps do nothing.
    val aoFechar = remember(vm) { { if (!vm.enviando) vm.depois() } }

    // usePlatformDefaultWidth = false lets the Scaffold span the screen width instead of the
    // platform's narrower dialog width.
    Dialog(
        onDismissRequest = aoFechar,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The Scaffold's inner padding is applied to the LazyColumn so the first item does not sit
        // under the TopAppBar.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.dados_title)) },
                    navigationIcon = { DepoisButton(vm) },
                    actions = { ConfirmarAction(vm, formulare) },
                )
            },
        ) { padding ->
            // ── Formulário dinâmico por empresa ────────────────────────────
            LazyColumn(
                modifier = Modifier.padding(padding),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // ── Cabeçalho ──────────────────────────────────────────────────
                item {
                    Text(
                        stringResource(R.string.dados_confirm_sub),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The error line appears under the subtitle only while vm.fehler is non-null.
                    vm.fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
                // Keying items by empresaId, the same key as the form map, keeps each card tied to
                // its company when the list reorders.
                items(
                    items = empresas,
                    key = { it.empresaId }
                ) { emp ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Nome do tenant (somente leitura)
                            Text(
                                emp.anzeigename,
                                style = MaterialTheme.typography.titleMedium
                            )

                            // Every pending firm is seeded above, so the fallback only guards
                            // the lookup.
                            val f = formulare[emp.empresaId] ?: emptyMap()

                            // f is the entry read during this composition, and the new map copies
                            // it with one key replaced. For example, with cnpj "12", typing "3"
                            // stores a copy whose cnpj is "123" and whose other six keys are
                            // unchanged.
                            fun aendern(feld: String, wert: String) {
                                formulare[emp.empresaId] = f + (feld to wert)
                            }

                            // Razão Social
                            Feld(stringResource(R.string.settings_field_company_name), f["razao_social"]) {
                                // Each Feld below writes back under the same key it reads, so the
                                // text shown and the text stored stay in step.
                                aendern("razao_social", it)
                            }
                            // Nome Fantasia
                            Feld(stringResource(R.string.dados_trade_name), f["nome_fantasia"]) {
                                aendern("nome_fantasia", it)
                            }
                            // CNPJ
                            Feld(stringResource(R.string.settings_field_cnpj), f["cnpj"], keyboardType = KeyboardType.Number) {
                                aendern("cnpj", it)
                            }
                            // Regime tributário (somente leitura)
                            val regime = emp.regimeTributario?.takeIf { it.isNotBlank() }
                            // The regime line is skipped when regimeTributario is null, empty or
                            // only whitespace.
                            if (regime != null) {
                                val label = stringResource(R.string.settings_field_regime)
                                // Underscores become spaces and only the first character is
                                // uppercased, so "lucro_presumido" is shown as "Lucro presumido"
                                // after the label.
                                Text(
                                    "$label: ${regime.replace("_", " ").replaceFirstChar { it.uppercase() }}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // Endereço
                            Feld(stringResource(R.string.settings_field_address), f["endereco"]) {
                                // Address and city use the default text keyboard with no
                                // capitalization.
                                aendern("endereco", it)
                            }
                            // Cidade
                            Feld(stringResource(R.string.settings_field_city), f["cidade"]) {
                                aendern("cidade", it)
                            }
                            // Estado + CEP
                            Feld(stringResource(R.string.dados_state), f["estado"],
                                capitalization = KeyboardCapitalization.Characters
                            ) { aendern("estado", it) }
                            // Keyboard type and capitalization only change the keyboard: pasted or
                            // typed non-digits still reach the map. The same applies to CNPJ.
                            Feld(stringResource(R.string.settings_field_zip), f["cep"],
                                keyboardType = KeyboardType.Number
                            ) { aendern("cep", it) }
                        }
                    }

                    // The divider sits inside each item after its card, so one also follows the
                    // last company.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                }
            }
        }
    }
}

/**
 * Shared text field for every editable entry: a null value shows as empty text, and onChange gets
 * the raw new text on each edit.
 */
@Composable
private fun Feld(
    label: String,
    value: String?,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    onChange: (String) -> Unit
) {
    // singleLine with ImeAction.Next makes Enter move focus to the next field instead of adding a
    // newline.
    OutlinedTextField(
        value = value ?: "",
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            capitalization = capitalization,
            imeAction = ImeAction.Next
        ),
        modifier = Modifier.fillMaxWidth()
    )
}

package br.com.nornelia.cliente.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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

@Composable
private fun DadosConfirmarDialog(
    empresas: List<EmpresaAConfirmar>,
    onConfirmarERepetir: () -> Unit,
    onConfirmarEncerrar: () -> Unit
) {
    // Estado dos formulários editáveis por empresa
    val formulare = remember {
        // Seeded only on first composition: remember has no key, so a later, different empresas
        // list does not reseed or drop entries, and typed values survive recomposition. Null
        // source fields get no key and show as empty text.
        mutableStateMapOf<Int, Map<String, String>>().also { map ->
            empresas.forEach { e ->
                map[e.empresaId] = buildMap {
                    e.razaoSocial?.let { put("razao_social", it) }
                    e.nomeFantasia?.let { put("nome_fantasia", it) }
                    e.cnpj?.let { put("cnpj", it) }
                    e.endereco?.let { put("endereco", it) }
                    e.cidade?.let { put("cidade", it) }
                    e.estado?.let { put("estado", it) }
                    e.cep?.let { put("cep", it) }
                }
            }
        }
    }

    // Back press and outside taps are ignored, so the dialog stays until the caller acts on one of
    // the two button callbacks.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        )
    ) {
        // Fractions of the window the dialog gets: 96% of the width and 92% of the height.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {

                // ── Cabeçalho ──────────────────────────────────────────────────
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        stringResource(R.string.dados_confirm_header),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                    Text(
                        stringResource(R.string.dados_confirm_sub),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f)
                    )
                }

                // ── Formulário dinâmico por empresa ────────────────────────────
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // empresaId is the LazyColumn key, so it must be unique within the list.
                    // Compose rejects duplicate keys, and formulare would merge their fields under
                    // one entry.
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

                                // Falls back to empty for ids with no seeded entry, which can
                                // happen for empresas added after the first composition.
                                val f = formulare[emp.empresaId] ?: emptyMap()

                                fun aendern(feld: String, wert: String) {
                                    // Writes a new immutable map under the id, so the state map
                                    // sees a change and recomposes. f is re-read on that
                                    // recomposition, so the next keystroke builds on this value.
                                    formulare[emp.empresaId] = f + (feld to wert)
                                }

                                // Razão Social
                                Feld(stringResource(R.string.settings_field_company_name), f["razao_social"]) {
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
                                // Blank or null regimes hide the line. Only underscores are
                                // replaced and only the first character is uppercased, so
                                // "lucro_presumido" shows as "Lucro presumido".
                                if (regime != null) {
                                    val label = stringResource(R.string.settings_field_regime)
                                    Text(
                                        "$label: ${regime.replace("_", " ").replaceFirstChar { it.uppercase() }}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // Endereço
                                Feld(stringResource(R.string.settings_field_address), f["endereco"]) {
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
                                // The Number keyboard does not filter input, so pasted or typed
                                // non-digits still reach the map. The same applies to CNPJ.
                                Feld(stringResource(R.string.settings_field_zip), f["cep"],
                                    keyboardType = KeyboardType.Number
                                ) { aendern("cep", it) }
                            }
                        }

                        // Drawn inside each item, so one divider follows every card, including the
                        // last.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                    }
                }

                // ── Rodapé com botões ──────────────────────────────────────────
                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
                    Button(
                        onClick = onConfirmarERepetir,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.dados_confirm_more))
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = onConfirmarEncerrar,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.dados_confirm_finish))
                    }
                }
            }
        }
    }
}

@Composable
private fun Feld(
    label: String,
    value: String?,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    onChange: (String) -> Unit
) {
    // Null values are shown as empty text. singleLine with ImeAction.Next makes Enter move focus
    // to the next field instead of adding a newline.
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

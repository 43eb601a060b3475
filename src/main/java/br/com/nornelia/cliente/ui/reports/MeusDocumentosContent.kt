/*
 * Renders a report-filter form: a document-type dropdown, a start and end period pair shown as
 * read-only date fields, and a search button. All displayed values and callbacks come in through
 * the constructor, and `invoke` only reads them, apart from `docTypeExpanded`, which the dropdown
 * both reads and writes. Taps on each period field are turned into its click callback by
 * collecting that field's own interaction source in a coroutine.
 */
package br.com.nornelia.cliente.ui.reports

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.ui.theme.DcBlue

/**
 * Except for `docTypeExpanded`, the constructor values are plain immutable values, so new text or
 * a new type appears only when the caller recomposes with a new instance holding the new values.
 */
internal class MeusDocumentosContent(
    private val onLoadDocumentos: () -> Unit,
    private val docTypeExpanded: MutableState<Boolean>,
    private val selectedDocType: String,
    private val onDocTypeSelected: (String) -> Unit,
    private val docTypes: List<String>,
    private val periodoInicio: String,
    private val periodoFim: String,
    private val onPeriodoInicioClick: () -> Unit,
    private val onPeriodoFimClick: () -> Unit,
) {
    /**
     * Because `invoke` is an operator, a holder can call an instance like a composable function,
     * as `content()`; the opt-in is required by `ExposedDropdownMenuBox`.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The box reads `docTypeExpanded.value` and writes each requested change straight
            // back, so opening and closing live entirely in that one shared `MutableState`.
            ExposedDropdownMenuBox(
                expanded = docTypeExpanded.value,
                onExpandedChange = { docTypeExpanded.value = it }
            ) {
                // This call gets the same `MutableState` object, so any write it makes to it also
                // changes the box's expanded flag.
                DocTypeMenuItems(selectedDocType, docTypeExpanded, onDocTypeSelected, docTypes)
            }

            Spacer(Modifier.height(12.dp))

            // Both fields use `weight(1f)`, so they split the row equally after the 12dp gap is
            // taken out.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // `onValueChange` does nothing, so the text changes only when the caller passes a
                // new `periodoInicio`; the field stays enabled so that it still takes touch input.
                OutlinedTextField(
                    value = periodoInicio,
                    onValueChange = {},
                    modifier = Modifier
                        .weight(1f),
                    enabled = true,
                    readOnly = true,
                    label = { Text(stringResource(R.string.reports_period_start)) },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.CalendarMonth,
                            contentDescription = stringResource(R.string.reports_period_start)
                        )
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = DcBlue,
                        focusedLabelColor  = DcBlue
                    ),
                    // The field is read-only, so a tap is detected through its press interactions
                    interactionSource = remember { MutableInteractionSource() }.also { interactionSource ->
                        LaunchedEffect(interactionSource) {
                            // The effect is keyed only on the remembered source, so it starts once
                            // per field and is cancelled when the field leaves composition; it
                            // keeps the `onPeriodoInicioClick` captured when it started.
                            collectPeriodoInicioInteractions(interactionSource, onPeriodoInicioClick)
                        }
                    }
                )
                // The end field repeats the start field's pattern with its own remembered source,
                // so a tap here never triggers the start callback.
                OutlinedTextField(
                    value = periodoFim,
                    onValueChange = {},
                    modifier = Modifier
                        .weight(1f),
                    enabled = true,
                    readOnly = true,
                    label = { Text(stringResource(R.string.reports_period_end)) },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.CalendarMonth,
                            contentDescription = stringResource(R.string.reports_period_end)
                        )
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = DcBlue,
                        focusedLabelColor  = DcBlue
                    ),
                    interactionSource = remember { MutableInteractionSource() }.also { interactionSource ->
                        LaunchedEffect(interactionSource) {
                            // As with the start field, the effect keeps the callback captured at
                            // its first launch, because the callback is not part of the key.
                            collectPeriodoFimInteractions(interactionSource, onPeriodoFimClick)
                        }
                    }
                )
            }

            Spacer(Modifier.height(12.dp))

            // The button passes nothing to `onLoadDocumentos`, so the caller must take the
            // selected type and period from its own state.
            Button(
                onClick = onLoadDocumentos,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(containerColor = DcBlue),
                content = {
                    Text(stringResource(R.string.search))
                }
            )
         }
    }
}

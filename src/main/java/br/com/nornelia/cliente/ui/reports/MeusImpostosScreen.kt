package br.com.nornelia.cliente.ui.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.ImpostoTipo
import br.com.nornelia.cliente.ui.components.formatBRL

/** Month names, January first, for the twelve monthly sums. */
private val MONTHS = intArrayOf(
    R.string.historico_month_january, R.string.historico_month_february, R.string.historico_month_march,
    R.string.historico_month_april, R.string.historico_month_may, R.string.historico_month_june,
    R.string.historico_month_july, R.string.historico_month_august, R.string.historico_month_september,
    R.string.historico_month_october, R.string.historico_month_november, R.string.historico_month_december
)

/**
 * The taxes of one year: per tax type its twelve monthly sums and total, and the year's total.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeusImpostosScreen(
    selectedYear: Int,
    impostoTipos: List<ImpostoTipo>,
    totalAno: Double,
    isLoading: Boolean,
    errorMessage: String?,
    onYearChange: (Int) -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.reports_my_taxes)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(Modifier.fillMaxWidth(), Arrangement.Center, Alignment.CenterVertically) {
                    IconButton(onClick = { onYearChange(selectedYear - 1) }) {
                        Icon(Icons.Filled.ChevronLeft, stringResource(R.string.reports_previous_year))
                    }
                    Text(selectedYear.toString(), style = MaterialTheme.typography.titleLarge)
                    IconButton(onClick = { onYearChange(selectedYear + 1) }) {
                        Icon(Icons.Filled.ChevronRight, stringResource(R.string.reports_next_year))
                    }
                }
            }
            errorMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            when {
                isLoading -> item { CircularProgressIndicator() }
                impostoTipos.isEmpty() -> item {
                    Text(stringResource(R.string.reports_no_taxes_year, selectedYear.toString()))
                }
                else -> {
                    item {
                        Text(
                            stringResource(R.string.reports_total_year, formatBRL(totalAno)),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    items(impostoTipos) { tipo -> ImpostoTipoCard(tipo) }
                }
            }
        }
    }
}

@Composable
private fun ImpostoTipoCard(tipo: ImpostoTipo) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        HorizontalDivider()
        Text(tipo.tipo, style = MaterialTheme.typography.titleSmall)
        tipo.meses.forEachIndexed { i, valor ->
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                Text(stringResource(MONTHS[i]), style = MaterialTheme.typography.bodyMedium)
                Text(formatBRL(valor), style = MaterialTheme.typography.bodyMedium)
            }
        }
        Text(stringResource(R.string.reports_total_value, formatBRL(tipo.total)), style = MaterialTheme.typography.bodyLarge)
    }
}

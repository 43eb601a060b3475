/*
 * Shows GuiasScreen for the guias held by a GuiasViewModel and reloads them when the active
 * company id changes and on every ON_RESUME. A payment is reported either directly or after the
 * user picks a receipt document. Between launching the picker and its result, the chosen Guia is
 * parked in belegFuer so the callback knows which guia the file belongs to. The receipt is read
 * fully into memory and sent together with its display name and MIME type.
 */
package br.com.nornelia.cliente.ui.navigation

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import br.com.nornelia.cliente.model.Guia
import br.com.nornelia.cliente.ui.guias.GuiasScreen
import br.com.nornelia.cliente.util.AktiveFirma
import br.com.nornelia.cliente.viewmodel.GuiasViewModel
import br.com.nornelia.cliente.viewmodel.HomeViewModel

/**
 * Route „Guias": Lese-/Zahlungs-Ansicht der Finanzguias. Monatswechsel,
 * Pull-to-Refresh und Rückkehr in den Vordergrund laden neu; eine Zahlung
 * kann mit oder ohne Beleg gemeldet werden.
 */
@Composable
fun AnimatedContentScope.GuiasRoute(
    backStackEntry: NavBackStackEntry,
    homeViewModel: HomeViewModel,
) {
    val context = LocalContext.current
    val vm: GuiasViewModel = viewModel()

    // Firmenwechsel → Guias der neu gewählten Firma laden.
    var geladeneFirma by remember { mutableIntStateOf(AktiveFirma.empresaId) }
    // Comparing with geladeneFirma skips the first run, so entering the route does not load here;
    // that first load comes from the ON_RESUME observer below.
    LaunchedEffect(AktiveFirma.empresaId) {
        if (geladeneFirma != AktiveFirma.empresaId) {
            // Updated before loading, so a later re-run with the same id does not load again.
            geladeneFirma = AktiveFirma.empresaId
            vm.load()
        }
    }

    // Rückkehr in den Vordergrund (ON_RESUME) → Guias neu laden.
    val guiasLifecycle = LocalLifecycleOwner.current
    DisposableEffect(guiasLifecycle) {
        val beobachter = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.load()
        }
        // Adding an observer replays lifecycle events up to the current state, so an already
        // resumed owner triggers one load right away.
        guiasLifecycle.lifecycle.addObserver(beobachter)
        // Runs on leaving composition or when the owner changes, so a discarded composition never
        // triggers further loads.
        onDispose { guiasLifecycle.lifecycle.removeObserver(beobachter) }
    }

    // Beleg-Picker: gewählte Guia als Zielmerker, nach der Auswahl die Datei
    // einlesen und zusammen mit der Zahlungsmeldung senden.
    val belegFuer = remember { mutableStateOf<Guia?>(null) }
    val belegWaehler = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) onResult@{ uri: Uri? ->
        val guia = belegFuer.value
        // Cleared before the checks, so a cancelled pick leaves no stale target for the next
        // launch.
        belegFuer.value = null
        // A cancelled pick reports nothing, not even a payment without a receipt.
        if (uri == null || guia == null) return@onResult
        // The whole file is read into memory. If it can't be opened or read (deleted, access
        // revoked), nothing is sent.
        val daten = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?: return@onResult
        // The name comes from DISPLAY_NAME, else from the last path segment after its final '/',
        // e.g. "Download/boleto.pdf" gives "boleto.pdf", else "comprovante".
        val name = context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { c ->
            val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 for a missing column, and moveToFirst fails on an empty
            // cursor; both cases fall back to the path.
            if (i >= 0 && c.moveToFirst()) c.getString(i) else null
        } ?: (uri.lastPathSegment?.substringAfterLast('/') ?: "comprovante")
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        // The Triple holds bytes, name and MIME type in that order, and the completion callback is
        // ignored here.
        vm.zahlungMelden(guia, Triple(daten, name, mime)) {}
    }

    GuiasScreen(
        guias = vm.guias,
        monatsTitel = vm.monatsTitel,
        summeOffen = vm.summeOffen,
        anzahlOffen = vm.anzahlOffen,
        loading = vm.isLoading,
        errorMessage = vm.errorMessage,
        laeuftMeldung = vm.laeuftMeldung,
        onMonatWechseln = remember(vm) {
            { monat: Int -> vm.monatWechseln(monat) }
        },
        onClearError = remember(vm) { { vm.clearError() } },
        onReload = remember(vm, homeViewModel) {
            { vm.load(); homeViewModel.refresh() }
        },
        onZahlungMelden = remember(belegWaehler, vm) {
            { guia: Guia, mitBeleg: Boolean ->
                if (mitBeleg) {
                    // Mit Beleg: erst Beleg wählen, dann melden
                    belegFuer.value = guia
                    // The picker only offers PDF, JPEG and PNG files; its result arrives in the
                    // launcher callback above.
                    belegWaehler.launch(
                        arrayOf("application/pdf", "image/jpeg", "image/png"),
                    )
                } else vm.zahlungMelden(guia, null) {}
            }
        },
    )
}

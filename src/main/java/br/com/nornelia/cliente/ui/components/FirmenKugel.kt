/*
 * Draws a company as a coloured circle showing its short code, and builds a company switcher on
 * top of it. Colour and short code both come from FirmenFarbe, keyed by empresaId and by name. The
 * switcher shows the current company's circle, and tapping it opens a dropdown with one row per
 * company. Whether the menu is open is kept locally in remembered state. The top-bar variant takes
 * the list, the index and the selection handler from FirmenAuswahl and passes them straight
 * through.
 */
package br.com.nornelia.cliente.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.nornelia.cliente.model.Empresa

/** Runde, farbige Kugel mit dem Kürzel einer Firma, ohne echtes Logo. */
@Composable
fun FirmenKugelBild(empresaId: Int, name: String, groesse: Dp = 36.dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(groesse)
            .clip(CircleShape)
            .background(FirmenFarbe.farbe(empresaId))
            .border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            FirmenFarbe.kuerzel(name),
            color = Color.White,
            fontSize = (groesse.value * 0.38f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Kugel wird nur angezeigt, wenn der Benutzer Zugriff auf mehr als eine Firma hat. Tap
 *  zeigt ein Dropdown mit allen Firmen; die aktuell gewählte ist markiert. */
@Composable
fun FirmenKugel(empresas: List<Empresa>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    if (empresas.size <= 1) return
    // If selectedIndex is out of range, the circle shows the first company instead. first() cannot
    // throw here, because the guard above ensures at least two entries.
    val aktuell = empresas.getOrNull(selectedIndex) ?: empresas.first()
    var offen by remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(end = 12.dp), contentAlignment = Alignment.TopStart) {
        FirmenKugelBild(
            empresaId = aktuell.empresaId,
            name = aktuell.displayName,
            modifier = Modifier
                .clickable { offen = true }
                .testTag("dc.firmenKugel"),
        )
        DropdownMenu(expanded = offen, onDismissRequest = { offen = false }) {
            empresas.forEachIndexed { index, emp ->
                DropdownMenuItem(
                    text = { Text(emp.displayName) },
                    leadingIcon = { FirmenKugelBild(emp.empresaId, emp.displayName) },
                    trailingIcon = { if (index == selectedIndex) Text("✓") },
                    onClick = {
                        onSelect(index)
                        offen = false
                    },
                )
            }
        }
    }
}

/**
 * Variante für die Topbar. Liest den Firmen-Auswahl-Zustand aus `FirmenAuswahl`.
 * Bei höchstens einer Firma erzeugt diese Composable keine Ausgabe.
 */
@Composable
fun FirmenKugelInLeiste() {
    // FirmenAuswahl.index is passed unchecked, so the out-of-range fallback in FirmenKugel
    // applies.
    FirmenKugel(empresas = FirmenAuswahl.empresas, selectedIndex = FirmenAuswahl.index, onSelect = { FirmenAuswahl.onSelect(it) })
}

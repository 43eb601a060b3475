/*
 * Builds a composed Modifier that adds an AutofillNode to the autofill tree and keeps the node's
 * window bounds up to date. It asks the autofill service to fill the field when it gains focus and
 * cancels the request when focus leaves. The node's fill callback reads the latest lambdas through
 * rememberUpdatedState, so recomposing with new callbacks does not need a new node.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package br.com.nornelia.cliente.ui.components

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree

/**
 * Meldet das Feld beim Autofill-Dienst an.
 *
 * Bei [DcAutofill.KEINE] bleibt der Modifier unverändert; ohne Autofill-Dienst passiert beim
 * Fokuswechsel nichts. [beiFuellung] erhält den ausgefüllten Wert, danach wird [nachFuellung]
 * aufgerufen.
 */
fun Modifier.dcAutofill(
    art: DcAutofill,
    beiFuellung: (String) -> Unit,
    nachFuellung: () -> Unit = {},
): Modifier = composed {
    val typen = when (art) {
        DcAutofill.KEINE -> return@composed this
        // Username fields also accept email addresses, so either kind of saved credential can fill
        // them.
        DcAutofill.BENUTZERNAME -> listOf(AutofillType.Username, AutofillType.EmailAddress)
        DcAutofill.PASSWORT -> listOf(AutofillType.Password)
    }
    val dienst = LocalAutofill.current
    val aktuellesFuellen = rememberUpdatedState(beiFuellung)
    val aktuellesDanach = rememberUpdatedState(nachFuellung)
    // The node is remembered per art only; it keeps the type list it was created with.
    val knoten = remember(art) {
        AutofillNode(autofillTypes = typen, onFill = { wert ->
            aktuellesFuellen.value(wert)
            aktuellesDanach.value()
        })
    }
    val baum = LocalAutofillTree.current
    // This runs on each recomposition and adds the same remembered node again.
    baum += knoten
    this
        .onGloballyPositioned { knoten.boundingBox = it.boundsInWindow() }
        .onFocusChanged { zustand ->
            if (dienst == null) return@onFocusChanged
            // The service uses the bounding box set during positioning to place its suggestions
            // next to the field.
            if (zustand.isFocused) dienst.requestAutofillForNode(knoten)
            else dienst.cancelAutofillForNode(knoten)
        }
}

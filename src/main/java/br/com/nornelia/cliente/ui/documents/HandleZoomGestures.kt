package br.com.nornelia.cliente.ui.documents

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Reconhece gestos de zoom com 2 dedos (e arraste quando com zoom > 1) sobre a imagem.
 *
 * O zoom é limitado entre 1 e 5. Quando o zoom resultante fica em até 1.01, offsetX/Y
 * são travados em 0 (sem pan); acima disso, o movimento dos dedos é somado ao offset.
 *
 * Os eventos cuja posição mudou são consumidos enquanto o gesto é processado.
 */
suspend fun AwaitPointerEventScope.handleZoomGestures(
    scaleState: MutableState<Float>,
    offsetXState: MutableState<Float>,
    offsetYState: MutableState<Float>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the first down.
    awaitFirstDown(requireUnconsumed = false)
    var event = awaitPointerEvent()
    while (true) {
        val fingersPressed = event.changes.count { it.pressed }
        // Processa gestos de 2 dedos (pinça) E arraste com 1 dedo apenas com zoom já aplicado.
        val isPinchZoom = fingersPressed >= 2 || scaleState.value > 1.01f
        if (isPinchZoom) {
            val scale = scaleState.value
            val zoomChange = event.calculateZoom()
            // With one finger calculateZoom yields 1, so a one-finger drag keeps the scale.
            // Example: scale 4 with zoomChange 1.5 gives 6, clamped to 5.
            val newScale = (scale * zoomChange).coerceIn(1f, 5f)

            if (newScale <= 1.01f) {
                // Sem zoom: trava pan em 0 para a imagem retornar ao centro.
                offsetXState.value = 0f
                offsetYState.value = 0f
            } else {
                // Zoom válido: aplica pan (movimento dos dedos) ao offset.
                val pan = event.calculatePan()
                // Pan is added in raw pixels, not divided by the scale.
                offsetXState.value = offsetXState.value + pan.x
                offsetYState.value = offsetYState.value + pan.y
            }
            // Atualiza o scale depois de aplicar o pan.
            scaleState.value = newScale

            // Consome eventos para impedir propagação para qualquer outro gesture.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }

        // Checked after processing, so movement carried by the release event is still applied.
        if (event.changes.none { it.pressed }) return  // todos os dedos soltos.
        event = awaitPointerEvent()
    }
}

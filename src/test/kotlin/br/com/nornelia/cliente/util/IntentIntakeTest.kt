/*
 * Exercises SharedFileIntake and PushRouter with hand-built intents. SharedFileIntake keeps the
 * stream URIs of an ACTION_SEND or ACTION_SEND_MULTIPLE intent until consume hands them out once.
 * PushRouter turns a push tap's string extras into either a raised anforderung flag or a pending
 * positive document id. Both are objects whose state outlives a single test, so the @Before method
 * empties them first.
 */
package br.com.nornelia.cliente.util

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The intents MainActivity hands to SharedFileIntake and PushRouter. */
@RunWith(RobolectricTestRunner::class)
class IntentIntakeTest {

    @Before
    fun leer() {
        // Each call resets one piece of state: the waiting files, the pending document id and the
        // request flag.
        SharedFileIntake.clear()
        PushRouter.consume()
        PushRouter.anforderungErledigt()
    }

    @Test
    fun shareWithOneStreamIsHandedOutOnce() {
        val uri = Uri.parse("content://galeria/nota.pdf")
        SharedFileIntake.offer(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri))

        // A later share without a stream leaves the waiting one alone.
        SharedFileIntake.offer(Intent(Intent.ACTION_SEND))
        // pending shows the waiting list without removing it, while consume returns the list and
        // empties it.
        assertEquals(listOf(uri), SharedFileIntake.pending.value)
        assertEquals(listOf(uri), SharedFileIntake.consume())
        // A second consume gives an empty list, not null.
        assertEquals(emptyList<Uri>(), SharedFileIntake.consume())
    }

    @Test
    fun shareWithTwoStreamsKeepsBoth() {
        // An ArrayList is used because putParcelableArrayListExtra takes one.
        val uris = arrayListOf(Uri.parse("content://a/1.pdf"), Uri.parse("content://a/2.jpg"))
        SharedFileIntake.offer(
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        )
        // Both URIs come back in the order they were shared.
        assertEquals(uris, SharedFileIntake.consume())
    }

    @Test
    fun requestTapRaisesTheFlagOnceAndRoutesNoDocument() {
        // The type "anforderung" wins over the doc id: the flag rises and no document is routed.
        val intent = Intent()
            .putExtra(PushRouter.EXTRA_TYPE, "anforderung")
            .putExtra(PushRouter.EXTRA_DOC_ID, "12")
        PushRouter.offer(intent)
        assertTrue(PushRouter.anforderung.value)
        assertNull(PushRouter.pending.value)

        PushRouter.anforderungErledigt()
        // Offering the same intent object again after the flag was cleared leaves it down.
        PushRouter.offer(intent)
        assertFalse(PushRouter.anforderung.value)
    }

    @Test
    fun numericDocIdIsRoutedOnce() {
        // The surrounding spaces are trimmed before the id is read as a number.
        PushRouter.offer(Intent().putExtra(PushRouter.EXTRA_TYPE, "novo_documento").putExtra(PushRouter.EXTRA_DOC_ID, " 17 "))
        assertEquals(17, PushRouter.consume())
        // consume hands out the id once and then clears it.
        assertNull(PushRouter.consume())
    }

    @Test
    fun docIdThatIsNoNumberOrNotPositiveIsIgnored() {
        // Without a type, a non-numeric id leaves nothing pending.
        PushRouter.offer(Intent().putExtra(PushRouter.EXTRA_DOC_ID, "abc"))
        assertNull(PushRouter.pending.value)
        // dokumentId takes the type and the raw id: zero is refused as not positive, and the type
        // "doc_deleted" is refused even with a valid id.
        assertNull(PushRouter.dokumentId(null, "0"))
        assertNull(PushRouter.dokumentId("doc_deleted", "5"))
    }
}

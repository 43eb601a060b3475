/*
 * Exercises account recovery, token refresh and account deletion at the service level, with no UI,
 * against the server that StandIn starts. setUp builds SecureStorage, APIService and AuthService
 * over one storage, the same way the app does, so tokens and keys written by one service are read
 * by the others. refused() turns an expected APIException into a value, so that its status code
 * can be checked.
 */
package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.jobs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What the job tests don't reach, through the service classes joined as the app joins them,
 * against the backend's stand-in (stubs/server) that the job tests' fixture [StandIn] starts.
 */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {

    /**
     * Used as a plain rule, so each test gets a new server and cleared keys and pins.
     */
    @get:Rule
    val standIn = StandIn()
    private lateinit var storage: SecureStorage
    private lateinit var api: APIService
    private lateinit var auth: AuthService
    private val email get() = standIn.email
    private val senha get() = standIn.senha

    @Before
    fun setUp() {
        storage = SecureStorage(standIn.context)
        api = APIService(storage)
        auth = AuthService(api, storage)
    }

    /**
     * Returns the APIException the block throws. A block that returns normally, or throws any
     * other type, fails with "not refused", because the as? cast yields null and the elvis
     * operator throws.
     */
    private suspend fun refused(block: suspend () -> Unit): APIException =
        runCatching { block() }.exceptionOrNull() as? APIException ?: throw AssertionError("not refused")

    @Test
    fun recoveryCodeKeepsTheIdentityKey() = runBlocking {
        val code = auth.register(standIn.invite(), "Ana Souza", email, senha).recoveryCode
        // copyOf is needed because zeroizeAllKeys overwrites the held key arrays in place.
        val identity = E2EV3CryptoService.x25519Private!!.copyOf()
        E2EV3CryptoService.zeroizeAllKeys(storage)

        // Lowercased and regrouped into hyphenated blocks of four, to show that recovery accepts
        // the code as a user would type it.
        auth.recoverWithCode(email, code.lowercase().chunked(4).joinToString("-"), "nova-senha-2")
        auth.login(email, "nova-senha-2")
        assertArrayEquals(identity, E2EV3CryptoService.x25519Private)
        // lade returns the companies whose group keys it loaded; after recovery that is the one
        // company from StandIn.
        assertEquals(setOf(standIn.empresaId), GruppenschluesselLader.lade(api))
    }

    @Test
    fun expiredTokenIsRefreshed() = runBlocking {
        standIn.signedIn()
        val jwt = storage.getString("jwt")
        // Moves the server's clock 960,000 ms (16 minutes) ahead through the lambda StandIn gave
        // it, so that the next call must refresh the session.
        standIn.clock += 16 * 60_000L
        assertTrue(DocumentService(api).listDocuments().documentos!!.isEmpty())
        assertTrue(auth.recoveryStatus().hasRecoveryCode)
        // A changed jwt in storage shows that the refresh took place and was saved.
        assertFalse(jwt == storage.getString("jwt"))

        // Refused after the refresh for its own cause: that answer, and the session stays.
        standIn.clock += 16 * 60_000L
        // The server's 404 for a missing document reaches the caller, and the following call still
        // succeeds, so the refusal did not end the session.
        assertEquals(404, refused { DocumentService(api).confirmDocument(999) }.statusCode)
        assertTrue(auth.recoveryStatus().hasRecoveryCode)
    }

    @Test
    fun deletionWithAWrongPasswordIsRefused() = runBlocking<Unit> {
        standIn.signedIn()
        val deletion = AccountDeletionService(api, storage)
        // A refused deletion must leave the keys and the password as they were, which the next two
        // lines check.
        assertEquals(403, refused { deletion.deleteAccount(email, "senha-errada") }.statusCode)
        assertTrue(E2EV3CryptoService.hasKeys())
        auth.login(email, senha)
    }
}

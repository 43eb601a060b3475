package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.util.RecoveryCodeInput

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * The client's end-to-end crypto: password keys, identity keys, recovery, group keys, documents
 * and fields. The private identity keys are held in memory, and all four identity keys are kept
 * hex-encoded in [SecureStorage] ("e2e_x25519_priv", "e2e_x25519_pub", "e2e_ed25519_priv",
 * "e2e_ed25519_pub"); group keys live in memory only.
 *
 * Constructions, byte for byte (a server reproduces them from this list alone). "AES-GCM" is
 * AES-256-GCM with a 12-byte IV and a 128-bit tag, output ciphertext || tag. "HKDF" is
 * HKDF-SHA256 (RFC 5869) with 32 bytes of output. Strings are UTF-8. X25519 and Ed25519 keys are
 * the raw 32-byte encodings of RFC 7748 / RFC 8032. "Random" is SecureRandom.
 * - Password keys: Argon2id version 1.3 (0x13) over the password, salt = salt, t = time,
 *   m = mem KiB, p = parallelism, no secret, no associated data, 64 bytes out;
 *   authKey = bytes 0..31, cryptoKey = bytes 32..63.
 * - Auth verifier = SHA-256(authKey). Login proof = HMAC-SHA256(key = verifier, data = nonce),
 *   the nonce being the challenge's hex-decoded bytes.
 * - Recovery code: 24 characters from A-Z0-9, first normalised with RecoveryCodeInput.bereinige
 *   (upper case, only A-Z0-9, at most 24). Recovery verifier = HKDF(ikm = code, salt = salt,
 *   info = "nornelia-recovery-verifier"); recovery crypto key = HKDF(same ikm and salt,
 *   info = "nornelia-recovery-key"). Recovery proof = login proof with the recovery verifier.
 * - Private keys: nonce = 12 random bytes; kX = HKDF(ikm = cryptoKey, salt = empty (the same as
 *   32 zero bytes), info = "nornelia-x25519-priv"), kEd = the same with info
 *   "nornelia-ed25519-priv"; x25519Enc = AES-GCM(kX, nonce, x25519Priv),
 *   ed25519Enc = AES-GCM(kEd, nonce, ed25519Priv), no AAD.
 * - Recovery blob = AES-GCM(recovery crypto key, random nonce, x25519Priv || ed25519Priv), no AAD.
 * - Group-key wrap: ephemeral X25519 pair (e, E); shared = X25519(e, recipientPub);
 *   KEK = HKDF(ikm = shared, salt = E || recipientPub, info = "nornelia-group-key-wrap");
 *   wrappedKey = AES-GCM(KEK, random iv, groupKey), no AAD; sent as (E, wrappedKey, iv).
 * - Document v3 for (docId, groupId, version, groupKey): aad = "nornelia-v3|docId|groupId|version"
 *   (numbers in decimal; docId is the document id, or "acervo-<id>" for the Acervo);
 *   docKey = 32 random bytes; encryptedBlob = AES-GCM(docKey, blobIv, fileData, AAD = aad);
 *   wrappedDocKey = AES-GCM(groupKey, docKeyIv, docKey, AAD = aad);
 *   encFilename = AES-GCM(groupKey, filenameIv, fileName) and
 *   encMime = AES-GCM(groupKey, mimeIv, mimeType), no AAD; four independent random IVs.
 *   signaturePayloadHash = SHA-256 over, each part preceded by its length as 4 bytes big-endian:
 *   aad, blobIv, encryptedBlob, wrappedDocKey, docKeyIv, encFilename, filenameIv, encMime, mimeIv.
 *   signature = Ed25519 (pure) by the uploader's identity key over the 32 hash bytes;
 *   fileSize = size of fileData. A reader recomputes the hash from the received fields and accepts
 *   the document only if it equals the received hash and the signature verifies with the signer's
 *   key.
 * - Fields (amounts, descriptions, file names): AES-GCM(groupKey, random iv, text), no AAD.
 */
object E2EV3CryptoService {

    private const val KEY_X25519_PRIV = "e2e_x25519_priv"
    private const val KEY_X25519_PUB = "e2e_x25519_pub"
    private const val KEY_ED25519_PRIV = "e2e_ed25519_priv"
    private const val KEY_ED25519_PUB = "e2e_ed25519_pub"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val RECOVERY_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    private val random = SecureRandom()

    /** Group keys by (groupId, version). */
    private val groupKeys = ConcurrentHashMap<Pair<Int, Int>, ByteArray>()

    /** The highest key version seen per group: the one new uploads use. */
    private val groupKeyVersions = ConcurrentHashMap<Int, Int>()

    @Volatile
    var x25519Private: ByteArray? = null
        private set

    @Volatile
    var ed25519Private: ByteArray? = null
        private set

    // ── Identity keys ─────────────────────────────────────────────────────────

    /** Loads the identity keys kept in [storage]; without them, none are held. */
    @Synchronized
    fun initialize(storage: SecureStorage) {
        x25519Private = storage.getString(KEY_X25519_PRIV)?.let(::hexToBytes)
        ed25519Private = storage.getString(KEY_ED25519_PRIV)?.let(::hexToBytes)
    }

    /** Holds copies of the keys (callers may wipe theirs) and keeps them in [storage]. */
    @Synchronized
    fun setKeys(
        x25519Priv: ByteArray,
        x25519Pub: ByteArray,
        ed25519Priv: ByteArray,
        ed25519Pub: ByteArray,
        storage: SecureStorage,
    ) {
        x25519Private = x25519Priv.copyOf()
        ed25519Private = ed25519Priv.copyOf()
        storage.setString(KEY_X25519_PRIV, bytesToHex(x25519Priv))
        storage.setString(KEY_X25519_PUB, bytesToHex(x25519Pub))
        storage.setString(KEY_ED25519_PRIV, bytesToHex(ed25519Priv))
        storage.setString(KEY_ED25519_PUB, bytesToHex(ed25519Pub))
    }

    fun hasKeys(): Boolean = x25519Private != null && ed25519Private != null

    /**
     * Overwrites the held identity keys with zeros, forgets them here and in [storage], and clears
     * the group keys.
     */
    @Synchronized
    fun zeroizeAllKeys(storage: SecureStorage) {
        x25519Private?.fill(0)
        ed25519Private?.fill(0)
        x25519Private = null
        ed25519Private = null
        listOf(KEY_X25519_PRIV, KEY_X25519_PUB, KEY_ED25519_PRIV, KEY_ED25519_PUB)
            .forEach(storage::removeString)
        clearGroupKeyCaches()
    }

    fun generateSalt(): ByteArray = randomBytes(16)

    fun generateKeyPairs(): E2EKeyPairs {
        val x = X25519PrivateKeyParameters(random)
        val ed = Ed25519PrivateKeyParameters(random)
        return E2EKeyPairs(x.encoded, x.generatePublicKey().encoded, ed.encoded, ed.generatePublicKey().encoded)
    }

    /** 24 characters from A-Z0-9, without separators. */
    fun generateRecoveryCode(): String =
        String(CharArray(RecoveryCodeInput.ZEICHEN) { RECOVERY_ALPHABET[random.nextInt(RECOVERY_ALPHABET.length)] })

    // ── Password and recovery ─────────────────────────────────────────────────

    fun deriveKeys(password: String, salt: ByteArray, params: Argon2Params): DerivedKeys {
        val argon2 = Argon2BytesGenerator()
        argon2.init(
            Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withSalt(salt)
                .withIterations(params.time)
                .withMemoryAsKB(params.mem)
                .withParallelism(params.parallelism)
                .build()
        )
        val pw = password.toByteArray(Charsets.UTF_8)
        val out = ByteArray(64)
        argon2.generateBytes(pw, out)
        pw.fill(0)
        return DerivedKeys(out.copyOfRange(0, 32), out.copyOfRange(32, 64)).also { out.fill(0) }
    }

    fun computeAuthVerifier(authKey: ByteArray): ByteArray = sha256(authKey)

    fun computeLoginProof(verifier: ByteArray, nonce: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(verifier, "HmacSHA256"))
        return mac.doFinal(nonce)
    }

    fun computeRecoveryVerifier(code: String, salt: ByteArray): ByteArray =
        hkdf(recoveryIkm(code), salt, "nornelia-recovery-verifier")

    fun deriveRecoveryCryptoKey(code: String, salt: ByteArray): ByteArray =
        hkdf(recoveryIkm(code), salt, "nornelia-recovery-key")

    fun encryptPrivateKeys(x25519Priv: ByteArray, ed25519Priv: ByteArray, cryptoKey: ByteArray): EncryptedPrivateKeys {
        val nonce = randomBytes(IV_BYTES)
        return EncryptedPrivateKeys(
            withSubkey(cryptoKey, "nornelia-x25519-priv") { aesGcm(true, it, nonce, x25519Priv, null) },
            withSubkey(cryptoKey, "nornelia-ed25519-priv") { aesGcm(true, it, nonce, ed25519Priv, null) },
            nonce,
        )
    }

    fun decryptPrivateKeys(
        x25519Enc: ByteArray,
        ed25519Enc: ByteArray,
        nonce: ByteArray,
        cryptoKey: ByteArray,
    ): Pair<ByteArray, ByteArray> = Pair(
        withSubkey(cryptoKey, "nornelia-x25519-priv") { aesGcm(false, it, nonce, x25519Enc, null) },
        withSubkey(cryptoKey, "nornelia-ed25519-priv") { aesGcm(false, it, nonce, ed25519Enc, null) },
    )

    /** Returns (blob, nonce). */
    fun encryptRecoveryBlob(x25519Priv: ByteArray, ed25519Priv: ByteArray, key: ByteArray): Pair<ByteArray, ByteArray> {
        val plain = x25519Priv + ed25519Priv
        return try {
            encrypt(plain, key, null)
        } finally {
            plain.fill(0)
        }
    }

    /** Returns (x25519Priv, ed25519Priv). */
    fun decryptRecoveryBlob(blob: ByteArray, nonce: ByteArray, key: ByteArray): Pair<ByteArray, ByteArray> {
        val plain = decrypt(blob, nonce, key, null)
        try {
            require(plain.size == 64) { "Recovery blob holds ${plain.size} bytes, not 64" }
            return Pair(plain.copyOfRange(0, 32), plain.copyOfRange(32, 64))
        } finally {
            plain.fill(0)
        }
    }

    /** Returns (recovery verifier, blob, nonce) for [code], sealing the identity keys held now. */
    fun buildRecoveryMaterial(code: String, salt: ByteArray): Triple<ByteArray, ByteArray, ByteArray> {
        val x = x25519Private ?: error("No identity keys held")
        val ed = ed25519Private ?: error("No identity keys held")
        val key = deriveRecoveryCryptoKey(code, salt)
        try {
            val (blob, nonce) = encryptRecoveryBlob(x, ed, key)
            return Triple(computeRecoveryVerifier(code, salt), blob, nonce)
        } finally {
            key.fill(0)
        }
    }

    // ── Fields and documents ──────────────────────────────────────────────────

    /** AES-GCM with a random IV; returns (ciphertext || tag, iv). */
    fun encrypt(plain: ByteArray, key: ByteArray, aad: ByteArray?): Pair<ByteArray, ByteArray> {
        val iv = randomBytes(IV_BYTES)
        return Pair(aesGcm(true, key, iv, plain, aad), iv)
    }

    /** Opens [encrypt]'s output; throws when the tag does not verify. */
    fun decrypt(ciphertext: ByteArray, iv: ByteArray, key: ByteArray, aad: ByteArray?): ByteArray =
        aesGcm(false, key, iv, ciphertext, aad)

    /**
     * Seals a document for a group and signs it with the held Ed25519 key. [docId] is the
     * document id, or "acervo-<id>" for the Acervo.
     */
    fun encryptDocument(
        fileData: ByteArray,
        fileName: String,
        mimeType: String,
        docId: String,
        groupId: Int,
        groupKeyVersion: Int,
        groupKey: ByteArray,
    ): E2EV3EncryptedDocument {
        val signingKey = ed25519Private ?: throw IllegalStateException("No identity keys held")
        val aad = "nornelia-v3|$docId|$groupId|$groupKeyVersion"
        val aadBytes = aad.toByteArray(Charsets.UTF_8)
        val docKey = randomBytes(32)
        try {
            val (encryptedBlob, blobIv) = encrypt(fileData, docKey, aadBytes)
            val (wrappedDocKey, docKeyIv) = encrypt(docKey, groupKey, aadBytes)
            val (encFilename, filenameIv) = encrypt(fileName.toByteArray(Charsets.UTF_8), groupKey, null)
            val (encMime, mimeIv) = encrypt(mimeType.toByteArray(Charsets.UTF_8), groupKey, null)
            val hash = payloadHash(
                aadBytes, blobIv, encryptedBlob, wrappedDocKey, docKeyIv, encFilename, filenameIv, encMime, mimeIv,
            )
            val signer = Ed25519Signer()
            signer.init(true, Ed25519PrivateKeyParameters(signingKey))
            signer.update(hash, 0, hash.size)
            return E2EV3EncryptedDocument(
                encryptedBlob, blobIv, wrappedDocKey, docKeyIv, encFilename, filenameIv, encMime, mimeIv,
                signer.generateSignature(), hash, aad, fileData.size,
            )
        } finally {
            docKey.fill(0)
        }
    }

    /**
     * Checks the signature first: when it or the payload hash fails, returns signatureValid = false
     * with empty contents and decrypts nothing. Otherwise decrypts; a GCM failure throws.
     */
    fun decryptDocument(
        encrypted: E2EV3EncryptedDocument,
        encryptionKey: ByteArray,
        signerEd25519PublicKey: ByteArray,
    ): E2EV3DecryptedDocument {
        val aadBytes = encrypted.aad.toByteArray(Charsets.UTF_8)
        val hash = with(encrypted) {
            payloadHash(
                aadBytes, blobIv, encryptedBlob, wrappedDocKey, docKeyIv, encFilename, filenameIv, encMime, mimeIv,
            )
        }
        val valid = MessageDigest.isEqual(hash, encrypted.signaturePayloadHash) &&
            verifyEd25519(hash, encrypted.signature, signerEd25519PublicKey)
        if (!valid) return E2EV3DecryptedDocument(ByteArray(0), "", "", false)

        fun text(ciphertext: ByteArray, iv: ByteArray) =
            String(decrypt(ciphertext, iv, encryptionKey, null), Charsets.UTF_8)
        val docKey = decrypt(encrypted.wrappedDocKey, encrypted.docKeyIv, encryptionKey, aadBytes)
        try {
            return E2EV3DecryptedDocument(
                plaintext = decrypt(encrypted.encryptedBlob, encrypted.blobIv, docKey, aadBytes),
                filename = text(encrypted.encFilename, encrypted.filenameIv),
                mimeType = text(encrypted.encMime, encrypted.mimeIv),
                signatureValid = true,
            )
        } finally {
            docKey.fill(0)
        }
    }

    /**
     * Decrypts a text field (Base64 ciphertext, hex IV) with the cached keys of [groupId], newest
     * version first. Null when the input is malformed or no key opens it.
     */
    fun decryptField(encB64: String, ivHex: String, groupId: Int): String? {
        val (ciphertext, iv) = try {
            base64ToBytes(encB64) to hexToBytes(ivHex)
        } catch (_: IllegalArgumentException) {
            return null
        }
        return groupKeys.entries
            .filter { it.key.first == groupId }
            .sortedByDescending { it.key.second }
            .firstNotNullOfOrNull { (_, key) ->
                try {
                    String(decrypt(ciphertext, iv, key, null), Charsets.UTF_8)
                } catch (_: Exception) {
                    null
                }
            }
    }

    // ── Group keys ────────────────────────────────────────────────────────────

    fun unwrapGroupKey(wrapped: WrappedGroupKey, x25519Priv: ByteArray): ByteArray {
        val own = X25519PrivateKeyParameters(x25519Priv)
        val ownPub = own.generatePublicKey().encoded
        val kek = wrapKek(own, wrapped.ephemeralPublicKey, wrapped.ephemeralPublicKey, ownPub)
        try {
            return decrypt(wrapped.wrappedKey, wrapped.iv, kek, null)
        } finally {
            kek.fill(0)
        }
    }

    fun cacheGroupKey(key: ByteArray, groupId: Int, version: Int) {
        groupKeys[groupId to version] = key.copyOf()
    }

    /** Keeps the highest [version] seen for [groupId]. */
    fun cacheGroupKeyVersion(version: Int, groupId: Int) {
        groupKeyVersions.merge(groupId, version, ::maxOf)
    }

    fun cachedGroupKey(groupId: Int, version: Int): ByteArray? = groupKeys[groupId to version]

    fun cachedGroupKeyVersion(groupId: Int): Int? = groupKeyVersions[groupId]

    fun clearGroupKeyCaches() {
        groupKeys.values.forEach { it.fill(0) }
        groupKeys.clear()
        groupKeyVersions.clear()
    }

    // ── Encodings ─────────────────────────────────────────────────────────────

    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Accepts either letter case; throws IllegalArgumentException on anything but hex pairs. */
    fun hexToBytes(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Odd hex length" }
        return ByteArray(hex.length / 2) { i ->
            val hi = Character.digit(hex[2 * i], 16)
            val lo = Character.digit(hex[2 * i + 1], 16)
            require(hi >= 0 && lo >= 0) { "Not hex at ${2 * i}" }
            ((hi shl 4) or lo).toByte()
        }
    }

    /** Standard alphabet with padding, no line breaks. */
    fun bytesToBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** Standard alphabet; whitespace and line breaks are ignored. */
    fun base64ToBytes(b64: String): ByteArray = Base64.getDecoder().decode(b64.filterNot(Char::isWhitespace))

    // ── Primitives ────────────────────────────────────────────────────────────

    private fun randomBytes(n: Int) = ByteArray(n).also(random::nextBytes)

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(ikm, salt, info.toByteArray(Charsets.UTF_8)))
        return ByteArray(32).also { hkdf.generateBytes(it, 0, it.size) }
    }

    private fun recoveryIkm(code: String) = RecoveryCodeInput.bereinige(code).toByteArray(Charsets.UTF_8)

    private inline fun <T> withSubkey(cryptoKey: ByteArray, info: String, block: (ByteArray) -> T): T {
        val subkey = hkdf(cryptoKey, ByteArray(0), info)
        try {
            return block(subkey)
        } finally {
            subkey.fill(0)
        }
    }

    private fun wrapKek(
        own: X25519PrivateKeyParameters,
        peerPub: ByteArray,
        ephemeralPub: ByteArray,
        recipientPub: ByteArray,
    ): ByteArray {
        val shared = ByteArray(32)
        own.generateSecret(X25519PublicKeyParameters(peerPub), shared, 0)
        try {
            return hkdf(shared, ephemeralPub + recipientPub, "nornelia-group-key-wrap")
        } finally {
            shared.fill(0)
        }
    }

    /** AES-256-GCM, 128-bit tag appended to the ciphertext; decryption throws on a bad tag. */
    private fun aesGcm(encrypt: Boolean, key: ByteArray, iv: ByteArray, input: ByteArray, aad: ByteArray?): ByteArray {
        require(key.size == 32) { "AES-256 needs a 32-byte key" }
        val gcm = GCMBlockCipher.newInstance(AESEngine.newInstance())
        gcm.init(encrypt, AEADParameters(KeyParameter(key), TAG_BITS, iv, aad))
        val out = ByteArray(gcm.getOutputSize(input.size))
        val n = gcm.processBytes(input, 0, input.size, out, 0)
        gcm.doFinal(out, n)
        return out
    }

    private fun payloadHash(vararg parts: ByteArray): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { out ->
            parts.forEach {
                out.writeInt(it.size)
                out.write(it)
            }
        }
        return sha256(buffer.toByteArray())
    }

    private fun verifyEd25519(message: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean = try {
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(publicKey))
        verifier.update(message, 0, message.size)
        verifier.verifySignature(signature)
    } catch (_: IllegalArgumentException) {
        false
    }
}

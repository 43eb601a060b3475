package br.com.nornelia.cliente.service

data class DerivedKeys(
    val authKey: ByteArray,
    val cryptoKey: ByteArray
) {
    /** Sobrescreve as duas chaves com zeros. */
    fun zeroize() {
        // Clears in place; holders of these same arrays see zeros afterwards.
        authKey.fill(0)
        cryptoKey.fill(0)
    }
}

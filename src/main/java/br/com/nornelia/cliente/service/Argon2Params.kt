package br.com.nornelia.cliente.service

/**
 * Argon2id-Parameter. Werte vom Server werden in [fromChallenge] gegen einen
 * unverhandelbaren Sicherheitsboden geprüft.
 */
data class Argon2Params(
    val time: Int = 3,
    val mem: Int = 65536,
    val parallelism: Int = 4
) {
    companion object {
        const val MIN_TIME = 3
        const val MIN_MEM = 65536
        const val MIN_PARALLELISM = 4
        const val MIN_SALT_BYTES = 16

        /**
         * Validiert die Server-Werte und wirft eine IllegalArgumentException,
         * falls irgendein Wert unter dem Sicherheitsboden liegt.
         */
        fun fromChallenge(time: Int, mem: Int, parallelism: Int, saltBytes: Int): Argon2Params {
            // One value below its floor rejects the whole set, e.g. mem=32768 with t=3, p=4.
            require(time >= MIN_TIME && mem >= MIN_MEM && parallelism >= MIN_PARALLELISM && saltBytes >= MIN_SALT_BYTES) {
                "Unsichere Argon2-Parameter vom Server: t=$time m=$mem p=$parallelism salt=$saltBytes"
            }
            // saltBytes is only checked here; the result keeps time, mem and parallelism.
            return Argon2Params(time = time, mem = mem, parallelism = parallelism)
        }
    }
}

/*
 * Plain value pairing a new user id with its recovery code.
 */
package br.com.nornelia.cliente.service

data class RegisterResult(
    val userId: Int,
    val recoveryCode: String
)

package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/**
 * A successful login: the tokens, the profile, and the identity key material (private keys sealed
 * with the crypto key, base64; nonce and public keys hex). Keys are installed only when all five
 * key fields are present.
 */
data class LoginResponse(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("nome") val nome: String,
    @SerializedName("email") val email: String,
    @SerializedName("jwt") val jwt: String,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("api_key") val apiKey: String? = null,
    @SerializedName("cliente_id") val clienteId: Int,
    @SerializedName("cliente_nome") val clienteNome: String,
    @SerializedName("escritorio_id") val escritorioId: Int,
    @SerializedName("escritorio_nome") val escritorioNome: String,
    @SerializedName("x25519_priv_enc") val x25519PrivEnc: String? = null,
    @SerializedName("ed25519_priv_enc") val ed25519PrivEnc: String? = null,
    @SerializedName("priv_enc_nonce") val privEncNonce: String? = null,
    @SerializedName("x25519_pub") val x25519Pub: String? = null,
    @SerializedName("ed25519_pub") val ed25519Pub: String? = null,
)

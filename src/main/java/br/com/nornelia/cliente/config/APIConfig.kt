/*
 * Holds the API base address as a compile-time constant.
 */
package br.com.nornelia.cliente.config

object APIConfig {
    const val BASE_URL = "https://service.example/api"
}

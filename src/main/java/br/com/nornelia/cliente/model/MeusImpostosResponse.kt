package br.com.nornelia.cliente.model

/** Resposta normalizada (sem mapeamento de JSON). */
data class MeusImpostosResponse(
    val tipos: List<ImpostoTipo>,
    val totalAno: Double,
)

package br.com.nornelia.cliente.model

/** Tipo de imposto com seus valores mensais e o total. */
data class ImpostoTipo(
    val tipo: String,
    val meses: List<Double>,
    val total: Double,
)

package br.com.nornelia.cliente.util

/**
 * Formats a Brazilian phone number while it is typed: the digits (at most 11) as "(11) 2345-6789"
 * or, with the mobile ninth digit, "(11) 92345-6789"; a partial number shows as far as it goes.
 */
fun formatTelefoneProgressive(raw: String): String {
    val d = raw.filter { it.isDigit() }.take(11)
    if (d.isEmpty()) return ""
    if (d.length <= 2) return "($d"
    val ddd = "(${d.take(2)}) "
    val rest = d.drop(2)
    val split = if (d.length == 11) 5 else 4
    return if (rest.length <= split) ddd + rest else ddd + rest.take(split) + "-" + rest.drop(split)
}

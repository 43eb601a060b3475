package br.com.nornelia.cliente.ui.components

/**
 * Art der Auto-Ausfüllen-Anmeldung für ein Eingabefeld.
 */
enum class DcAutofill { KEINE, BENUTZERNAME, PASSWORT }

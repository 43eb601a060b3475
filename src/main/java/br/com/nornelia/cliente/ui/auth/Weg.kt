package br.com.nornelia.cliente.ui.auth

/** Schritte der Anmeldung: Auswahl, mit Code oder per Mail. */
private enum class Weg { AUSWAHL, MIT_CODE, PER_MAIL }

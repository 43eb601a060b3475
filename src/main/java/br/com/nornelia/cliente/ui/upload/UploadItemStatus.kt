package br.com.nornelia.cliente.ui.upload

/** Where an item of the upload queue stands. */
enum class UploadItemStatus { PENDENTE, ENVIANDO, ENVIADO, ERRO }

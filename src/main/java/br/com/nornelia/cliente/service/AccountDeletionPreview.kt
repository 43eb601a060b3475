package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/**
 * What deleting the account would remove ([scope]) and what keeps it from going ahead: `blockers`
 * holds `last_admin` or `last_key_holder`.
 */
data class AccountDeletionPreview(
    @SerializedName("scope") val scope: DeletionScope = DeletionScope(),
    @SerializedName("blockers") val blockers: List<String> = emptyList(),
)

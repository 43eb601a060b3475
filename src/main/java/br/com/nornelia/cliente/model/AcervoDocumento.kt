/*
 * Gson-mapped record of an archived document. The description and notes arrive encrypted, each
 * with its own IV. The display properties decrypt them on read through E2EV3CryptoService, keyed
 * by the document's group id.
 */
package br.com.nornelia.cliente.model

import br.com.nornelia.cliente.service.E2EV3CryptoService
import com.google.gson.annotations.SerializedName

data class AcervoDocumento(
    @SerializedName("id") val id: Int,
    @SerializedName("tipo_id")  val tipoId: Int,
    @SerializedName("tipo_codigo") val tipoCodigo: String,
    @SerializedName("tipo_nome") val tipoNome: String,
    @SerializedName("categoria_codigo") val categoriaCodigo: String,
    @SerializedName("categoria_nome") val categoriaNome: String,
    @SerializedName("categoria_icon") val categoriaIcon: String? = null,
    @SerializedName("group_id") val groupId: Int? = null,
    @SerializedName("encrypted_descricao") val encryptedDescricao: String? = null,
    @SerializedName("descricao_iv") val descricaoIv: String? = null,
    @SerializedName("encrypted_observacoes") val encryptedObservacoes: String? = null,
    @SerializedName("observacoes_iv") val observacoesIv: String? = null,
    @SerializedName("ano_referencia") val anoReferencia: Int? = null,
    @SerializedName("file_name") val fileName: String,
    @SerializedName("file_size") val fileSize: Int,
    @SerializedName("mime_type") val mimeType: String,
    @SerializedName("data_emissao") val dataEmissao: String? = null,
    @SerializedName("data_validade") val dataValidade: String? = null,
    @SerializedName("dias_ate_vencimento") val diasAteVencimento: Int? = null,
    @SerializedName("tem_validade") val temValidade: Boolean? = null,
    @SerializedName("versao") val versao: Int,
    @SerializedName("versao_atual") val versaoAtual: Boolean? = null,
    @SerializedName("uploaded_by_nome") val uploadedByNome: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
) {
    /** Descricao decriptada ou fallback para tipo_nome */
    val displayDescricao: String get() = decryptField(encryptedDescricao, descricaoIv) ?: tipoNome
    // Decrypted again on every read, with nothing cached. Unlike displayDescricao, this has no
    // fallback and yields null when decryption can't run.
    val displayObservacoes: String? get() = decryptField(encryptedObservacoes, observacoesIv)

    // Guard order: a null groupId returns null first, then a null, empty or whitespace-only
    // ciphertext or IV. E.g. groupId 5 with both strings present calls the service with gid 5.
    private fun decryptField(enc: String?, iv: String?): String? {
        val gid = groupId ?: return null
        if (enc.isNullOrBlank() || iv.isNullOrBlank()) return null
        // The service's result is returned as is, so a null from it also reaches callers.
        return E2EV3CryptoService.decryptField(enc, iv, gid)
    }
}

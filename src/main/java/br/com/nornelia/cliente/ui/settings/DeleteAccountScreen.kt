package br.com.nornelia.cliente.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.service.APIException
import br.com.nornelia.cliente.service.AccountDeletionPreview
import br.com.nornelia.cliente.service.AccountDeletionService
import kotlinx.coroutines.launch

/**
 * Deleting the own account: first the server's preview of what goes, what stays and what blocks
 * it, then the password (it never leaves the device; it proves the login) and the final
 * confirmation. [onDeleted] runs once the account is gone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeleteAccountScreen(
    login: String,
    service: AccountDeletionService,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var versuch by remember { mutableIntStateOf(0) }
    var preview by remember { mutableStateOf<AccountDeletionPreview?>(null) }
    var pruefFehler by remember { mutableStateOf(false) }
    var weiter by remember { mutableStateOf(false) }
    var senha by remember { mutableStateOf("") }
    var laeuft by remember { mutableStateOf(false) }
    var fehler by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(versuch) {
        pruefFehler = false
        preview = try { service.preview() } catch (e: Exception) { pruefFehler = true; null }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.delete_account_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !laeuft) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.delete_account_notice), color = MaterialTheme.colorScheme.error)
            val p = preview
            when {
                pruefFehler -> {
                    Text(stringResource(R.string.delete_account_error_check), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { versuch++ }) { Text(stringResource(R.string.retry)) }
                }
                p == null -> {
                    CircularProgressIndicator()
                    Text(stringResource(R.string.delete_account_checking))
                }
                !weiter -> {
                    Text(stringResource(R.string.delete_account_will_delete), style = MaterialTheme.typography.titleSmall)
                    Posten(R.string.delete_account_wd_credentials, p.scope.refreshTokens)
                    Posten(R.string.delete_account_wd_keys, p.scope.groupKeySlots + p.scope.orgKeySlots)
                    Posten(R.string.delete_account_wd_profile, p.scope.empresaLinks)
                    Posten(R.string.delete_account_wd_push, p.scope.pushTokens)
                    Text(stringResource(R.string.delete_account_will_remain), style = MaterialTheme.typography.titleSmall)
                    Posten(R.string.delete_account_wr_audit)
                    Posten(R.string.delete_account_wr_documents, p.scope.documentsKept)
                    Posten(R.string.delete_account_wr_public_key)
                    p.blockers.forEach { blocker ->
                        val text = when (blocker) {
                            "last_admin" -> stringResource(R.string.delete_account_blocker_last_admin)
                            "last_key_holder" -> stringResource(R.string.delete_account_blocker_last_key_holder)
                            else -> blocker
                        }
                        Text(text, color = MaterialTheme.colorScheme.error)
                    }
                    Button(
                        onClick = { weiter = true },
                        enabled = p.blockers.isEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.delete_account_continue)) }
                }
                else -> {
                    Text(stringResource(R.string.delete_account_confirm_identity), style = MaterialTheme.typography.titleSmall)
                    Text(stringResource(R.string.delete_account_password_hint))
                    OutlinedTextField(
                        value = senha,
                        onValueChange = { senha = it; fehler = null },
                        label = { Text(stringResource(R.string.delete_account_password)) },
                        singleLine = true,
                        enabled = !laeuft,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    fehler?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                    Button(
                        onClick = {
                            laeuft = true
                            scope.launch {
                                try {
                                    service.deleteAccount(login, senha)
                                    onDeleted()
                                } catch (e: Exception) {
                                    // A wrong password comes back as 403 (a 401 would mean an expired token).
                                    fehler = if ((e as? APIException)?.statusCode == 403) {
                                        R.string.delete_account_error_password
                                    } else {
                                        R.string.delete_account_error_failed
                                    }
                                }
                                laeuft = false
                            }
                        },
                        enabled = senha.isNotEmpty() && !laeuft,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.delete_account_confirm)) }
                }
            }
        }
    }
}

/** One line of the preview; a count above 0 follows the text. */
@Composable
private fun Posten(@StringRes text: Int, anzahl: Int = 0) {
    Text(stringResource(text) + if (anzahl > 0) " ($anzahl)" else "", Modifier.padding(start = 12.dp))
}

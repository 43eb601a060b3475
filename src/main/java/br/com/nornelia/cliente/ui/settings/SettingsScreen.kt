/*
 * Builds the profile tab as one scrolling column of titled sections. It reads profile, session,
 * cache size, loading and message state from SettingsViewModel and sends edits and actions back to
 * it; all navigation goes through the callback parameters. Two local flags open the logout
 * confirmation and the password-change dialog, which are composed after the Scaffold so they
 * appear over it. Private helpers supply the repeated pieces (section header, label/value row,
 * clickable entry, text field), and the profile block switches between a read-only view and the
 * ProfilBearbeiten form based on vm.isEditing.
 */
package br.com.nornelia.cliente.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.service.E2EV3CryptoService
import br.com.nornelia.cliente.service.KeyPinStore
import br.com.nornelia.cliente.ui.navigation.alsActivity
import br.com.nornelia.cliente.util.AktiveFirma
import br.com.nornelia.cliente.util.LocaleManager
import br.com.nornelia.cliente.util.RecoveryCodeInput
import br.com.nornelia.cliente.util.formatTelefoneProgressive
import br.com.nornelia.cliente.viewmodel.SettingsViewModel
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/**
 * The profile tab: my data (editable), company and office, security, storage, documents,
 * notifications, language, help and about, logout and the way to delete the account.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    onNavigateToKeyBackup: () -> Unit,
    onNavigateToNotificationsSettings: () -> Unit,
    onNavigateToPessoaDocs: (userId: Int) -> Unit,
    onNavigateToEmpresaAcervo: (empresaId: Int) -> Unit,
    onNavigateToMeusImpostos: () -> Unit,
    onNavigateToMeusDocumentos: () -> Unit,
    onNavigateToDocTypes: () -> Unit,
    onNavigateToDeleteAccount: () -> Unit,
    onLogout: () -> Unit,
) {
    // Used for reading and storing the language, for the activity recreate, and for the package
    // version lookup.
    val context = LocalContext.current
    // Plain remember, so an open logout confirmation is not restored after a configuration change.
    var sairFragen by remember { mutableStateOf(false) }
    var senhaAendern by remember { mutableStateOf(false) }
    // Picks the company whose empresaId matches the active one and otherwise falls back to the
    // first. For example, with companies 7 and 9, an active id of 9 picks 9, while 0 or an unknown
    // id picks 7. The result is null when the profile or its list is null, and also when the list
    // is empty.
    val empresa = vm.profile?.empresas?.let { l -> l.firstOrNull { it.empresaId == AktiveFirma.empresaId } ?: l.firstOrNull() }
    // The view model outlives the tab, so the cache size is read again each time Settings is shown.
    LaunchedEffect(Unit) { vm.updateCacheSize() }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.settings_title)) }) }) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
            // Drawn above everything else, so the bar sits at the top of the column during any
            // load.
            if (vm.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Success and error messages are independent; both can show at once, in primary and
            // error colours.
            vm.statusMessage?.let { Text(it, Modifier.padding(horizontal = 16.dp), MaterialTheme.colorScheme.primary) }
            vm.errorMessage?.let { Text(it, Modifier.padding(horizontal = 16.dp), MaterialTheme.colorScheme.error) }

            Secao(R.string.settings_profile)
            val p = vm.profile
            // Editing is checked before the profile, so the form replaces the read-only rows even
            // if the profile is null.
            if (vm.isEditing) {
                ProfilBearbeiten(vm)
            } else if (p != null) {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_my_data), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = vm::toggleEditing) { Text(stringResource(R.string.edit)) }
                }
                Zeile(R.string.settings_field_name, p.nome)
                Zeile(R.string.settings_field_email, p.email)
                // A missing phone becomes an empty string before formatting, so the formatter
                // never receives null.
                Zeile(R.string.settings_field_phone, formatTelefoneProgressive(p.telefone ?: ""))
                Zeile(R.string.settings_field_cpf, p.cpf)
                Zeile(R.string.settings_field_address, p.endereco)
                Zeile(R.string.settings_field_city, p.cidade)
                Zeile(R.string.settings_field_state, p.estado)
                Zeile(R.string.settings_field_zip, p.cep)
            } else if (!vm.isLoading) {
                Text(stringResource(R.string.settings_profile_not_loaded), Modifier.padding(horizontal = 16.dp))
            }

            Secao(R.string.settings_company)
            // With no matching company these fall back to the session's client name, CNPJ and
            // office; the tax regime has no fallback and then shows only its label.
            Zeile(R.string.settings_field_company_name, empresa?.razaoSocial ?: vm.session?.clienteNome)
            Zeile(R.string.settings_field_cnpj, empresa?.cnpj ?: vm.session?.clienteCnpj)
            Zeile(R.string.settings_field_regime, empresa?.regimeTributario)
            Secao(R.string.settings_office)
            Zeile(R.string.settings_field_accountant, empresa?.escritorioNome ?: vm.session?.escritorioNome)

            Secao(R.string.settings_security)
            Zeile(R.string.settings_field_crypto, stringResource(R.string.e2ee_badge))
            // remember with no keys computes the fingerprint once while this screen stays
            // composed; a null result hides the whole item. Keys that appear later are only seen
            // after the screen leaves and re-enters composition.
            remember { eigenerFingerprint() }?.let { fp ->
                ListItem(
                    headlineContent = { Text(stringResource(R.string.settings_key_fingerprint)) },
                    supportingContent = {
                        Column {
                            SelectionContainer { Text(fp) }
                            Text(stringResource(R.string.settings_key_fingerprint_hint))
                        }
                    },
                )
            }
            // The relogin switch appears only when biometrics are available; its checked state is
            // the view model's, changed through setBiometricRelogin.
            if (vm.biometricAvailable) {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.settings_biometric_relogin)) },
                    trailingContent = { Switch(checked = vm.biometricReloginEnabled, onCheckedChange = vm::setBiometricRelogin) },
                )
            }
            Eintrag(R.string.keybackup_title, onClick = onNavigateToKeyBackup)
            // The trailing lambda is the onClick; it only raises the local flag, and the dialog
            // itself is composed at the end of this function.
            Eintrag(R.string.settings_change_password) { senhaAendern = true }

            Secao(R.string.settings_storage)
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_local_cache)) },
                supportingContent = { Text(stringResource(R.string.settings_offline_hint)) },
                trailingContent = { Text(vm.cacheSize) },
            )
            // The shown size comes from vm.cacheSize, which the LaunchedEffect above refreshes
            // each time the tab is shown.
            TextButton(onClick = vm::clearCache, Modifier.padding(horizontal = 8.dp)) { Text(stringResource(R.string.settings_clear_cache)) }

            Secao(R.string.settings_documents)
            // Offered only when a session exists, since the route needs that session's userId.
            vm.session?.let { s -> Eintrag(R.string.settings_my_documents, Icons.Outlined.Badge) { onNavigateToPessoaDocs(s.userId) } }
            // An empresaId of 0 is treated as no active company, so the company archive entry is
            // hidden.
            if (AktiveFirma.empresaId != 0) {
                Eintrag(R.string.acervo_company_title, Icons.Outlined.Business) { onNavigateToEmpresaAcervo(AktiveFirma.empresaId) }
            }
            Eintrag(R.string.reports_my_taxes, Icons.AutoMirrored.Outlined.ReceiptLong, onNavigateToMeusImpostos)
            Eintrag(R.string.reports_my_documents, Icons.Outlined.Assessment, onNavigateToMeusDocumentos)
            Eintrag(R.string.settings_document_types, Icons.Outlined.Category, onNavigateToDocTypes)
            Eintrag(R.string.settings_notifications, onClick = onNavigateToNotificationsSettings)

            Secao(R.string.settings_language)
            // The initial selection comes from LocaleManager; the local copy moves the radio mark
            // at once on tap.
            var sprache by remember { mutableStateOf(LocaleManager.getLanguage(context)) }
            // zip pairs LocaleManager.LANGUAGES with these names by position and stops at the
            // shorter list. The two orders must match, and a language with no name here is not
            // listed.
            val namen = listOf(R.string.language_system, R.string.language_pt, R.string.language_en, R.string.language_de)
            LocaleManager.LANGUAGES.zip(namen).forEach { (code, name) ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = sprache == code) {
                        // The choice is kept first; recreating the activity makes it take the language as a whole.
                        LocaleManager.setLanguage(context, code)
                        sprache = code
                        // If alsActivity yields null, nothing is recreated and only the stored
                        // choice and the radio mark change.
                        alsActivity(context)?.recreate()
                    }.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so that the selectable row handles the tap and the whole row
                    // is the touch target.
                    RadioButton(selected = sprache == code, onClick = null)
                    Text(stringResource(name), Modifier.padding(12.dp))
                }
            }

            Secao(R.string.settings_help)
            // A null value makes Zeile show only the label, so these help and about rows are
            // headings without text or action.
            Zeile(R.string.settings_help_how_it_works, null)
            Zeile(R.string.settings_privacy, null)
            Zeile(R.string.settings_support, null)
            Secao(R.string.settings_about)
            Zeile(R.string.settings_about_hint, null)
            // runCatching turns a failing package lookup into null, and Zeile then shows only the
            // label; remember runs the lookup once while the screen stays composed.
            val version = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() }
            Zeile(R.string.settings_field_version, version)

            OutlinedButton(onClick = { sairFragen = true }, Modifier.fillMaxWidth().padding(16.dp)) {
                Text(stringResource(R.string.settings_logout))
            }
            // The delete entry is only a navigation row; any confirmation happens on the
            // destination screen.
            ListItem(
                headlineContent = { Text(stringResource(R.string.delete_account_entry), color = MaterialTheme.colorScheme.error) },
                supportingContent = { Text(stringResource(R.string.delete_account_entry_hint)) },
                modifier = Modifier.clickable(onClick = onNavigateToDeleteAccount),
            )
        }
    }

    if (sairFragen) {
        // Confirm clears the flag before calling onLogout; dismissing by tapping outside or by
        // Cancel only clears the flag.
        AlertDialog(
            onDismissRequest = { sairFragen = false },
            text = { Text(stringResource(R.string.settings_logout_confirm)) },
            confirmButton = { TextButton(onClick = { sairFragen = false; onLogout() }) { Text(stringResource(R.string.settings_logout)) } },
            dismissButton = { TextButton(onClick = { sairFragen = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Closing resets the local flag and then calls clearPasswordChangeState on the view model.
    if (senhaAendern) SenhaAendernDialog(vm) { senhaAendern = false; vm.clearPasswordChangeState() }
}

/** The profile form. The phone is formatted as it is typed, with the cursor kept at its end. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfilBearbeiten(vm: SettingsViewModel) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every editable field writes straight into the view model's edit properties, which
        // saveProfile and toggleEditing read.
        Feld(R.string.settings_field_name, vm.editNome) { vm.editNome = it }
        // Email and CPF are shown but not sent on save, so they are not editable.
        Feld(R.string.settings_field_email, vm.editEmail, enabled = false) {}
        // The TextFieldValue is rebuilt on each composition with the selection at the end of the
        // text. The cursor therefore always returns to the end, so characters that the formatter
        // inserts never leave it in the middle.
        OutlinedTextField(
            value = TextFieldValue(vm.editTelefone, TextRange(vm.editTelefone.length)),
            onValueChange = { vm.editTelefone = formatTelefoneProgressive(it.text) },
            label = { Text(stringResource(R.string.settings_field_phone)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth().testTag("settings.telefone"),
        )
        Feld(R.string.settings_field_cpf, vm.editCpf, enabled = false) {}
        Feld(R.string.settings_field_address, vm.editEndereco) { vm.editEndereco = it }
        Feld(R.string.settings_field_city, vm.editCidade) { vm.editCidade = it }
        // Local open state for the state menu; it is closed after a pick or on dismiss.
        var offen by remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(expanded = offen, onExpandedChange = { offen = it }) {
            // Read-only with an ignored onValueChange, so editEstado can change only through the
            // menu items below.
            OutlinedTextField(
                value = vm.editEstado,
                onValueChange = {},
                readOnly = true,
                label = { Text(stringResource(R.string.settings_field_state)) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = offen) },
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            )
            ExposedDropdownMenu(expanded = offen, onDismissRequest = { offen = false }) {
                // Only values from UF_LIST can be chosen, so the state field never holds free
                // text.
                SettingsViewModel.UF_LIST.forEach { uf ->
                    DropdownMenuItem(text = { Text(uf) }, onClick = { vm.editEstado = uf; offen = false })
                }
            }
        }
        // The positional KeyboardType picks a numeric keyboard for the CEP; the text itself is
        // stored unfiltered.
        Feld(R.string.settings_field_zip, vm.editCep, KeyboardType.Number) { vm.editCep = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons are disabled while isSaving is true; cancel reuses toggleEditing to
            // leave the form.
            OutlinedButton(onClick = vm::toggleEditing, enabled = !vm.isSaving) { Text(stringResource(R.string.cancel)) }
            Button(onClick = vm::saveProfile, enabled = !vm.isSaving) { Text(stringResource(R.string.settings_save_changes)) }
        }
    }
}

/** Current, new and repeated password; after the change, the new recovery code the server made. */
@Composable
private fun SenhaAendernDialog(vm: SettingsViewModel, onClose: () -> Unit) {
    // The three fields live only in this dialog's composition; they start empty each time the
    // dialog is opened.
    var atual by remember { mutableStateOf("") }
    var nova by remember { mutableStateOf("") }
    var repetir by remember { mutableStateOf("") }
    // Once the view model reports a new code, the dialog switches from the form to the result view
    // for the rest of its life.
    val novoCodigo = vm.newRecoveryCodeAfterChange
    AlertDialog(
        onDismissRequest = { if (!vm.isChangingPassword) onClose() },
        title = { Text(stringResource(if (novoCodigo != null) R.string.change_pw_success_title else R.string.settings_change_password)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (novoCodigo != null) {
                    Text(stringResource(R.string.change_pw_new_code_label))
                    SelectionContainer { Text(RecoveryCodeInput.formatiere(novoCodigo), style = MaterialTheme.typography.titleMedium) }
                    Text(stringResource(R.string.keybackup_only_once))
                } else {
                    Feld(R.string.change_pw_current, atual, senha = true) { atual = it }
                    Feld(R.string.change_pw_new, nova, senha = true) { nova = it }
                    Feld(R.string.change_pw_confirm, repetir, senha = true) { repetir = it }
                    Text(stringResource(R.string.change_pw_hint), style = MaterialTheme.typography.bodySmall)
                    // The mismatch text waits until something is typed in the repeat field, so an
                    // empty form shows no error.
                    if (repetir.isNotEmpty() && repetir != nova) {
                        Text(stringResource(R.string.register_password_mismatch), color = MaterialTheme.colorScheme.error)
                    }
                    vm.passwordChangeError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        },
        confirmButton = {
            if (novoCodigo != null) {
                TextButton(onClick = onClose) { Text(stringResource(R.string.ok)) }
            } else {
                // Requires a current password, a new one of at least 8 characters that matches the
                // repeat, and no change in progress. For example, a 7-character match stays
                // disabled, while an 8-character match enables the button.
                TextButton(
                    onClick = { vm.changePassword(atual, nova) },
                    enabled = atual.isNotEmpty() && nova.length >= 8 && nova == repetir && !vm.isChangingPassword,
                ) { Text(stringResource(R.string.change_pw_action)) }
            }
        },
        dismissButton = {
            if (novoCodigo == null) TextButton(onClick = onClose, enabled = !vm.isChangingPassword) { Text(stringResource(R.string.cancel)) }
        },
    )
}

@Composable
private fun Secao(@StringRes titel: Int) {
    // Section header: primary-coloured small title with extra top padding to separate the blocks.
    Text(
        stringResource(titel),
        Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** A label with its value; a blank value shows no line below the label. */
@Composable
private fun Zeile(@StringRes label: Int, wert: String?) {
    // Null, empty and whitespace-only values all hide the supporting line; for example, "  " shows
    // just the label.
    ListItem(
        headlineContent = { Text(stringResource(label)) },
        supportingContent = wert?.takeIf { it.isNotBlank() }?.let { { Text(it) } },
    )
}

@Composable
private fun Eintrag(@StringRes text: Int, icon: ImageVector? = null, onClick: () -> Unit) {
    // The icon is optional; without one the entry has no leading slot. The whole row is clickable.
    ListItem(
        headlineContent = { Text(stringResource(text)) },
        leadingContent = icon?.let { { Icon(it, null) } },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

@Composable
private fun Feld(
    @StringRes label: Int,
    wert: String,
    tastatur: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    senha: Boolean = false,
    onChange: (String) -> Unit,
) {
    // When senha is true, the text is masked and the password keyboard is used regardless of
    // tastatur.
    OutlinedTextField(
        value = wert,
        onValueChange = onChange,
        label = { Text(stringResource(label)) },
        singleLine = true,
        enabled = enabled,
        visualTransformation = if (senha) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (senha) KeyboardType.Password else tastatur),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The fingerprint of the user's own Ed25519 key, formed by KeyPinStore as a signer's, for comparing
 * with the office's; null while no identity keys are held.
 */
private fun eigenerFingerprint(): String? = E2EV3CryptoService.ed25519Private?.let { privat ->
    KeyPinStore.fingerprint(Ed25519PrivateKeyParameters(privat, 0).generatePublicKey().encoded)
}

package br.com.nornelia.cliente.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.model.Empresa
import br.com.nornelia.cliente.service.PasswortSpeicher
import br.com.nornelia.cliente.service.SchluesselStatus
import br.com.nornelia.cliente.ui.acervo.PessoaDocsScreen
import br.com.nornelia.cliente.ui.auth.ForgotPasswordScreen
import br.com.nornelia.cliente.ui.auth.OnboardingScreen
import br.com.nornelia.cliente.ui.auth.RecoveryCodeScreen
import br.com.nornelia.cliente.ui.components.FirmenAuswahl
import br.com.nornelia.cliente.ui.components.FirmenKugelInLeiste
import br.com.nornelia.cliente.ui.components.SchluesselTauschHinweis
import br.com.nornelia.cliente.ui.settings.DadosConfirmarDialog
import br.com.nornelia.cliente.ui.settings.DadosConfirmarViewModel
import br.com.nornelia.cliente.util.AktiveFirma
import br.com.nornelia.cliente.util.PushRouter
import br.com.nornelia.cliente.util.SharedFileIntake
import br.com.nornelia.cliente.viewmodel.AuthViewModel
import br.com.nornelia.cliente.viewmodel.HomeViewModel
import br.com.nornelia.cliente.viewmodel.SettingsViewModel
import br.com.nornelia.cliente.viewmodel.UploadViewModel

/**
 * List order is the order of the bottom bar items and of the "is this a main tab" check.
 */
val mainTabs = listOf(
    MainTab.Inbox,
    MainTab.Pendencias,
    MainTab.Guias,
    MainTab.Upload,
    MainTab.Settings
)

@Composable
fun NorneLiaNavGraph(
    navController: NavHostController,
    authViewModel: AuthViewModel
) {
    val isAuthenticated = authViewModel.isAuthenticated
    val startDestination = when {
        isAuthenticated -> Screen.Main.route
        // A first start without a session begins with the onboarding.
        !authViewModel.hasCompletedOnboarding -> Screen.Onboarding.route
        else -> Screen.Login.route
    }

    // Credenciales introducidas en el login: para el login automático tras un autofill
    // y para ofrecer guardarlas después de entrar
    val navKontext = LocalContext.current
    val loginEmail = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    // Cuenta los rellenos automáticos (autofill) del formulario de login
    val autofillZaehler = remember { mutableIntStateOf(0) }

    // Tras un autofill con credenciales completas → iniciar sesión
    LaunchedEffect(autofillZaehler.intValue) {
        // The counter starts at 0, so the first run of this effect does nothing. Login only fires
        // after at least one autofill, with both fields filled, no request in flight and no
        // session yet, so repeated autofills cannot start overlapping logins.
        if (autofillZaehler.intValue > 0 &&
            loginEmail.value.isNotBlank() &&
            loginPassword.value.isNotBlank() &&
            !authViewModel.isLoading &&
            !authViewModel.isAuthenticated
        ) {
            authViewModel.login(loginEmail.value, loginPassword.value)
        }
    }

    // Login: ofrecer guardar las credenciales y entrar a Main.
    // Logout: navegar al login limpiando todo el back stack (anti back-button)
    // The state last acted on, kept across recreation: the start destination already fits the
    // first one, and a recreated activity reruns the effect with an unchanged value.
    var authZuletzt by rememberSaveable { mutableStateOf(isAuthenticated) }
    LaunchedEffect(isAuthenticated) {
        if (isAuthenticated == authZuletzt) return@LaunchedEffect
        authZuletzt = isAuthenticated
        if (isAuthenticated) {
            // alsActivity() returns null when no FragmentActivity wraps the context; the save
            // offer is then skipped but navigation still happens.
            val activity = alsActivity(navKontext)
            if (activity != null &&
                loginEmail.value.isNotBlank() &&
                loginPassword.value.isNotBlank() &&
                !authViewModel.zugangSchonHinterlegt(loginEmail.value, loginPassword.value)
            ) {
                // The pair is only recorded as stored when anbieten reports success, so a declined
                // or failed offer can be shown again on a later login.
                if (PasswortSpeicher.anbieten(activity, loginEmail.value, loginPassword.value)) {
                    authViewModel.merkeZugangHinterlegt(loginEmail.value, loginPassword.value)
                }
            }
            // The password is cleared once the save offer is done, so it is not kept in
            // composition state while the user is inside the app. The email stays until logout.
            loginPassword.value = ""
            // A start with a session already begins on Main: a second Main beside it would run
            // its own company choice against the first one's and take a push tap's target with it.
            if (navController.currentDestination?.route != Screen.Main.route) {
                navController.navigate(Screen.Main.route) {
                    // popUpTo(0) with inclusive removes every entry, the graph root included, so
                    // Back from Main cannot return to the login screen.
                    popUpTo(0) { inclusive = true }
                }
            }
        } else if (authViewModel.hasCompletedOnboarding) {
            // Before the onboarding is done, it stays on screen instead of the login.
            loginEmail.value = ""
            loginPassword.value = ""
            navController.navigate(Screen.Login.route) {
                // After logout the whole back stack is dropped so Back cannot reopen authenticated
                // screens; email and password are cleared so a later autofill starts from empty
                // fields.
                popUpTo(0) { inclusive = true }
            }
        }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable(Screen.Onboarding.route) {
            OnboardingScreen(onFinish = {
                authViewModel.completeOnboarding()
                navController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } }
            })
        }

        composable(Screen.Login.route) { entry ->
            LoginDestination(authViewModel, navController, loginEmail, loginPassword, autofillZaehler)(this, entry)
        }

        composable(
            route = Screen.Register.route,
            arguments = listOf(navArgument("token") { type = NavType.StringType })
        ) { navBackStackEntry ->
            InviteRouteContent(authViewModel, navController).Render(this, navBackStackEntry)
        }

        composable(Screen.ForgotPassword.route) {
            LaunchedEffect(Unit) { ResetRecoveryState(authViewModel).execute() }
            ForgotPasswordScreen(
                viewModel = authViewModel,
                onNavigateBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(Screen.Main.route) {
            MainScreen(authViewModel = authViewModel)
        }
    }
}

@Composable
fun MainScreen(authViewModel: AuthViewModel) {
    // Primer login → mostrar el código de recuperación 1 vez (no sigue a la app hasta confirmar)
    val codigoRecuperacion = authViewModel.ersterWiederherstellungscode
    // While a first recovery code is pending, nothing below runs: no tab controller, no hoisted
    // state and no effects are created until it is confirmed.
    if (codigoRecuperacion != null) {
        RecoveryCodeScreen(
            recoveryCode = codigoRecuperacion,
            onConfirm = { authViewModel.wiederherstellungscodeBestaetigt() }
        )
        return
    }
    val tabNavController = rememberNavController()
    val navBackStackEntry by tabNavController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    // A share or a push tap that started the app arrives before the tabs' NavHost has its graph (it
    // is composed later, inside the Scaffold); the jumps to a tab wait for its first destination.
    val tabsBereit = currentDestination != null

    // Estado HOISTEADO fuera del NavHost para sobrevivir a cambios de tab.
    val sharedSelectedDoc = remember { mutableStateOf<Documento?>(null) }
    // These holders live above the tab NavHost so Inbox and doc_detail share the selected document
    // and its loaded bytes. Switching tabs or leaving the detail route does not reset them.
    val sharedDocData = remember { mutableStateOf<ByteArray?>(null) }
    val sharedDocMimeType = remember { mutableStateOf<String?>(null) }
    val sharedDocFilename = remember { mutableStateOf<String?>(null) }
    val sharedDocLoading = remember { mutableStateOf(false) }
    val sharedDocError = remember { mutableStateOf<String?>(null) }

    // SettingsViewModel compartido entre las pantallas del NavHost de tabs
    val settingsViewModel: SettingsViewModel = viewModel()

    // Archivos compartidos pendientes (SharedFileIntake): saltar al tab de Upload.
    // El ViewModel de upload se ancla a la Activity cuando existe.
    val sharedActivity = alsActivity(LocalContext.current)
    // The upload ViewModel is taken from the Activity store when one is found. Without an Activity
    // it falls back to the nearest owner.
    val uploadViewModel: UploadViewModel = if (sharedActivity != null) {
        viewModel(viewModelStoreOwner = sharedActivity)
    } else {
        viewModel()
    }
    val pendingSharedState = SharedFileIntake.pending.collectAsState()
    val pendingShared by pendingSharedState
    // The effect reruns when the pending share list or geteiltWartet changes. Either one being set
    // is enough to switch to Upload; saveState and restoreState keep the other tabs' state across
    // the jump.
    LaunchedEffect(pendingShared, uploadViewModel.geteiltWartet, tabsBereit) {
        if (tabsBereit && (pendingShared.isNotEmpty() || uploadViewModel.geteiltWartet)) {
            tabNavController.navigate(MainTab.Upload.route) {
                popUpTo(tabNavController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    // === SELECTOR DE EMPRESA GLOBAL ===
    // Cargado una sola vez al entrar al MainScreen
    val profile = settingsViewModel.profile
    val empresas = profile?.empresas ?: emptyList()
    // The index starts at 0 and is only an index. getOrNull yields null when the list is empty or
    // shorter than the index, for example before the profile loads.
    var selectedEmpresaIndex by remember { mutableIntStateOf(0) }
    val selectedEmpresa = empresas.getOrNull(selectedEmpresaIndex)

    LaunchedEffect(Unit) {
        // The profile is only requested when none is loaded yet, so recomposing MainScreen does
        // not refetch it.
        if (settingsViewModel.profile == null) settingsViewModel.loadProfile()
    }

    // Asistente obligatorio de datos de la cuenta
    val dadosViewModel: DadosConfirmarViewModel = viewModel()
    LaunchedEffect(Unit) { dadosViewModel.carregar() }
    DadosConfirmarDialog(dadosViewModel)

    LaunchedEffect(selectedEmpresa, empresas) {
        // Without a valid selection the first company is used for uploads. With no companies at
        // all, empresaId is not set, but pruefen still runs with an empty list.
        val empId = selectedEmpresa?.empresaId ?: empresas.firstOrNull()?.empresaId
        // Sincronizar empresaId con UploadViewModel
        if (empId != null) uploadViewModel.empresaId = empId
        // Revisar qué empresas aún necesitan configurar su clave de cifrado
        SchluesselStatus.pruefen(
            uploadViewModel.getApplication(),
            empresas.map { it.empresaId }
        )
    }

    val homeViewModel: HomeViewModel = viewModel()
    // El inbox filtra por la empresa activa: al cambiar la empresa o la ruta se recarga.
    val empresaActiva = AktiveFirma.empresaId
    // empresaActiva is read from AktiveFirma, which the SideEffect below writes after composition.
    // A change of company therefore triggers a refresh on the next recomposition, and so does
    // every tab or route change.
    LaunchedEffect(empresaActiva, currentDestination?.route) { homeViewModel.refresh() }
    // Al volver del background, refrescar (push recibido, estados cambiados)
    val mainLifecycle = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: the observer is removed on dispose or owner change, so refresh
    // is never registered twice.
    DisposableEffect(mainLifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Every ON_RESUME refreshes the inbox, including the first resume after entering
                // MainScreen.
                homeViewModel.refresh()
            }
        }
        mainLifecycle.lifecycle.addObserver(observer)
        onDispose { mainLifecycle.lifecycle.removeObserver(observer) }
    }

    // Push "Solicitud de documentos": navegar a Pendencias y marcar la solicitud como atendida.
    val anforderung by PushRouter.anforderung.collectAsState()
    LaunchedEffect(anforderung, tabsBereit) {
        if (anforderung && tabsBereit) {
            tabNavController.navigate(MainTab.Pendencias.route) {
                // Unlike tab clicks, this popUpTo saves no state, so Pendencias opens fresh from
                // the push.
                popUpTo(tabNavController.graph.findStartDestination().id)
                launchSingleTop = true
            }
            // The flag is reset after navigating so the same request does not navigate again on
            // the next recomposition.
            PushRouter.anforderungErledigt()
        }
    }

    // Push tocado con ID de documento → navegar al inbox
    val pushDocId by PushRouter.pending.collectAsState()
    LaunchedEffect(pushDocId, tabsBereit) {
        // The document id is not consumed here. This effect only ensures the Inbox tab is showing,
        // and it reruns only when the id changes or the tabs get their graph.
        if (pushDocId != null && tabsBereit) {
            // Navegar al inbox si no estamos ya ahí
            if (currentDestination?.route != MainTab.Inbox.route) {
                tabNavController.navigate(MainTab.Inbox.route) {
                    popUpTo(tabNavController.graph.findStartDestination().id)
                    launchSingleTop = true
                }
            }
        }
    }

    // Sincronizar empresa seleccionada al estado global (FirmenAuswahl y AktiveFirma)
    SideEffect {
        // SideEffect runs after every committed recomposition, so the global selector always
        // mirrors this screen's list and index. Selecting through FirmenAuswahl writes back into
        // selectedEmpresaIndex.
        FirmenAuswahl.empresas = empresas
        FirmenAuswahl.index = selectedEmpresaIndex
        FirmenAuswahl.onSelect = { selectedEmpresaIndex = it }
        // 0 stands for "no company selected" when the list is empty or the index is out of range.
        AktiveFirma.empresaId = selectedEmpresa?.empresaId ?: 0
    }

    // The bar only shows on the five main tab routes. Detail routes such as doc_detail or
    // pessoa_docs/{userId} hide it.
    val showBottomBar = mainTabs.any { it.route == currentDestination?.route }

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.onSurface
                ) {
                    NavBarTabs(currentDestination, tabNavController, uploadViewModel, homeViewModel, pendingSharedState)
                }
            }
        },
        topBar = {
            // The active company, its ball for switching when there is more than one, and the
            // notice for companies whose key exchange is still pending.
            if (showBottomBar) {
                Column(Modifier.statusBarsPadding()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = selectedEmpresa?.displayName ?: stringResource(R.string.app_name),
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        FirmenKugelInLeiste()
                    }
                    val ohneSchluessel = empresas.map { it.empresaId }.filter { SchluesselStatus.istOffen(it) }
                    if (ohneSchluessel.isNotEmpty()) {
                        SchluesselTauschHinweis(ohneSchluessel, Modifier.padding(horizontal = 16.dp))
                    }
                }
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = tabNavController,
            startDestination = MainTab.Inbox.route,
            modifier = Modifier.padding(innerPadding)
        ) {
            composable(MainTab.Inbox.route) { entry ->
                InboxTabContent(
                    tabNavController, sharedSelectedDoc, sharedDocData, sharedDocMimeType,
                    sharedDocFilename, sharedDocError
                )(this, entry)
            }
            composable("doc_detail") { entry ->
                DocumentDetailDestination(
                    settingsViewModel = settingsViewModel,
                    tabNavController = tabNavController,
                    selectedDoc = sharedSelectedDoc,
                    docData = sharedDocData,
                    docMimeType = sharedDocMimeType,
                    docFilename = sharedDocFilename,
                    docLoading = sharedDocLoading,
                    docError = sharedDocError,
                    backStackEntry = entry
                )
            }
            composable(MainTab.Pendencias.route) { entry ->
                PendenciasDestination(homeViewModel, uploadViewModel, tabNavController)(this, entry)
            }
            composable(MainTab.Guias.route) { entry ->
                GuiasRoute(entry, homeViewModel)
            }
            composable(MainTab.Upload.route) {
                MainScreenUploadContent(this, pendingShared, uploadViewModel)
            }
            composable(MainTab.Settings.route) { entry ->
                SettingsComposable(settingsViewModel, tabNavController, authViewModel)(this, entry)
            }
            composable("doc_types") { entry ->
                DocTypesComposable(tabNavController)(this, entry)
            }
            composable("delete_account") { entry ->
                DeleteAccountComposable(settingsViewModel, tabNavController, authViewModel)(this, entry)
            }
            composable("key_backup") { entry ->
                KeyBackupComposable(settingsViewModel, tabNavController)(this, entry)
            }
            composable("notificacoes_settings") { entry ->
                NotificacoesSettingsEntry(tabNavController)(this, entry)
            }
            composable(
                route = "pessoa_docs/{userId}",
                arguments = listOf(navArgument("userId") { type = NavType.IntType })
            ) { backStackEntry ->
                PessoaDocsScreen(
                    userId = backStackEntry.arguments?.getInt("userId") ?: return@composable
                )
            }
            composable(
                route = "empresa_acervo/{empresaId}",
                arguments = listOf(navArgument("empresaId") { type = NavType.IntType })
            ) { backStackEntry ->
                AcervoDestination(backStackEntry)
            }
            composable("meus_impostos") { entry ->
                MeusImpostosTab(tabNavController, entry)
            }
            composable("meus_documentos") { entry ->
                MeusDocumentosTab(tabNavController, entry)
            }
        }
    }
}

/**
 * Selector de empresa como menú desplegable.
 */
@Composable
private fun EmpresaSelector(
    empresas: List<Empresa>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // A stale or out-of-range index shows the select_company text instead of failing.
    val selected = empresas.getOrNull(selectedIndex)

    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 2.dp
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Botón con el nombre de la empresa y flecha
            TextButton(
                onClick = { expanded = true },
                modifier = Modifier.align(Alignment.CenterEnd)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = selected?.let { "${it.displayName} (${it.cnpj})" }
                            ?: stringResource(R.string.select_company),
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Default.KeyboardArrowDown,
                        null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }

            // Menú desplegable
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                empresas.forEachIndexed { index, emp ->
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text(
                                    emp.displayName,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = if (index == selectedIndex)
                                        FontWeight.Bold
                                    else FontWeight.Normal
                                )
                                Text(
                                    emp.cnpj.orEmpty(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                                )
                            }
                        },
                        onClick = {
                            onSelect(index)
                            expanded = false
                        },
                        leadingIcon = {
                            if (index == selectedIndex) {
                                Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary)
                            }
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun PlaceholderScreen(name: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = name,
            style = MaterialTheme.typography.headlineMedium
        )
    }
}

package br.com.nornelia.cliente

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import br.com.nornelia.cliente.service.BiometricReloginManager
import br.com.nornelia.cliente.service.SessionEvents
import br.com.nornelia.cliente.ui.navigation.NorneLiaNavGraph
import br.com.nornelia.cliente.ui.navigation.Screen
import br.com.nornelia.cliente.ui.theme.NorneLiaTheme
import br.com.nornelia.cliente.util.LocaleManager
import br.com.nornelia.cliente.util.PushRouter
import br.com.nornelia.cliente.util.SharedFileIntake
import br.com.nornelia.cliente.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    private val authViewModel: AuthViewModel by viewModels()

    // Armazena intent recebido via onNewIntent (deep link com app ja aberto)
    private val neuerIntent = mutableStateOf<Intent?>(null)

    // Evita prompts biometricos em cascata se varias expiracoes chegarem ao mesmo tempo
    // (so um relogin deve rodar).
    private var reloginLaeuft = false

    // Launcher para POST_NOTIFICATIONS (Android 13+)
    private val notificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* sem acao: usuario decide */ }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions need no
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context is applied before any resources load, so the whole activity uses the
        // LocaleManager locale.
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ensureNotificationPermission()
        // Captura a URI de compartilhar-para logo no primeiro intent. A recreated activity took it
        // before, and the upload queue still holds it.
        if (savedInstanceState == null) SharedFileIntake.offer(intent)
        PushRouter.offer(intent)
        beobachteSitzungsablauf()

        setContent {
            NorneLiaTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val navController = rememberNavController()
                    NorneLiaNavGraph(
                        navController = navController,
                        authViewModel = authViewModel
                    )

                    // Processa o intent inicial ou os recebidos via onNewIntent (deep links)
                    val spaeterIntent = neuerIntent.value
                    // Keyed on the latest new intent, so the effect restarts on each onNewIntent.
                    // On first composition the key is null and the activity's launch intent is
                    // used, but not by a recreated activity, which handled it before.
                    LaunchedEffect(spaeterIntent) {
                        handleDeepLink(spaeterIntent ?: intent.takeIf { savedInstanceState == null }, navController)
                    }
                }
            }
        }
    }

    /** Observa SessionEvents.expired: tenta re-autenticar via biometria;
     *  se nao houver biometria habilitada ou disponivel, encerra a sessao. */
    private fun beobachteSitzungsablauf() {
        lifecycleScope.launch {
            SessionEvents.expired.collect {
                // An expiry that arrives while a prompt is still open is skipped, so only one
                // biometric relogin runs at a time.
                if (reloginLaeuft) return@collect
                // Without biometric relogin enabled, or without usable hardware below, the session
                // is ended instead of prompting.
                if (!authViewModel.canBiometricRelogin()) {
                    authViewModel.sitzungBeendet()
                    return@collect
                }
                val manager = BiometricReloginManager(this@MainActivity)
                if (!manager.canAuthenticate()) {
                    authViewModel.sitzungBeendet()
                    return@collect
                }
                reloginLaeuft = true
                // The prompt runs beside the collector, so expiries that arrive meanwhile are
                // received and skipped above rather than queued for a second prompt.
                launch {
                    try {
                        val ok = manager.prompt()
                        if (ok) {
                            authViewModel.reauthenticateBiometric()
                            // Nao navegamos manualmente aqui.
                        } else {
                            // A declined prompt ends the session, as when no biometric is available.
                            authViewModel.sitzungBeendet()
                        }
                    } finally {
                        // This is reset in finally, so a failed, thrown or cancelled prompt never
                        // blocks later expiries.
                        reloginLaeuft = false
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity intent, so the fallback in the effect sees the newest intent, not
        // the launch one.
        setIntent(intent)
        // Captura URI de novo file.
        SharedFileIntake.offer(intent)
        PushRouter.offer(intent)
        neuerIntent.value = intent
    }

    private fun handleDeepLink(intent: Intent?, navController: NavHostController) {
        val data = intent?.data ?: return

        // Esperado: /convite/{token}
        if (data.host !in listOf("portal.example", "www.portal.example")) return

        val path = data.path ?: return
        // The token is everything after "/convite/", slashes included. An empty token does not
        // match.
        val matchConvite = Regex("""^/convite/(.+)$""").find(path)

        if (matchConvite != null) {
            val token = matchConvite.groupValues[1]
            navController.navigate(Screen.Register.createRoute(token)) {
                // Handling the same link again leaves one Register screen on top instead of
                // stacking copies.
                launchSingleTop = true
            }
        }
    }
}

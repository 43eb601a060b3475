package br.com.nornelia.cliente.jobs

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.cliente.MainActivity
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.AuthService
import br.com.nornelia.cliente.service.E2EV3CryptoService
import br.com.nornelia.cliente.service.GruppenschluesselLader
import br.com.nornelia.cliente.service.KeyPinStore
import br.com.nornelia.cliente.service.SchluesselStatus
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.util.AktiveFirma
import br.com.nornelia.cliente.util.PushRouter
import br.com.nornelia.cliente.util.SharedFileIntake
import br.com.nornelia.stubs.keystore.AndroidKeyStoreStandIn
import br.com.nornelia.stubs.server.StandInServer
import com.google.gson.JsonObject
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * For the job tests: the device's keystore and the backend's stand-in (with one company, the
 * office's side) around each test, and the app started as the system starts it.
 */
class StandIn : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    var clock = System.currentTimeMillis()
    lateinit var server: StandInServer
    var empresaId = 0
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    val email = "ana@padaria.example"
    val senha = "senha-forte-1"

    override fun before() {
        // Had something handed Compose's main dispatcher a task just as the last test ended, the
        // sandbox dropped the post that runs it, and the dispatcher would wait for it for ever,
        // the global snapshot with it: its callback posted again runs what it holds.
        val compose = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) =
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(compose)
        (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
        AndroidKeyStoreStandIn.install()
        server = StandInServer(0) { clock }.start()
        System.setProperty("nornelia.api.url", server.baseUrl)
        // The app's singletons outlive a test in the same sandbox: start each one clean. The
        // ViewModel factory keeps the first Application it saw, and each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val storage = SecureStorage(context)
        E2EV3CryptoService.zeroizeAllKeys(storage)
        KeyPinStore.initialize(storage)
        KeyPinStore.clear()
        SchluesselStatus.zuruecksetzen()
        AktiveFirma.empresaId = 0
        SharedFileIntake.clear()
        PushRouter.consume()
        PushRouter.anforderungErledigt()
        // FileProvider keeps each authority's roots, and with them the last test's cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        empresaId = company("Padaria Exemplo Ltda", "Padaria Exemplo")
    }

    override fun after() {
        scenarios.forEach { it.close() }
        // The app's calls still under way end, those the stopped stand-in cuts off fail, and what
        // they hand to the main thread runs, all before the sandbox drops the looper's queue: a
        // dropped task would leave Compose's main dispatcher waiting for it in every later test.
        awaitQuiet()
        server.stop()
        awaitQuiet()
        System.clearProperty("nornelia.api.url")
    }

    /** Runs the main looper until no coroutine or HTTP worker has been busy for three looks. */
    private fun awaitQuiet() {
        var quietLooks = 0
        awaitUntil {
            val busy = Thread.getAllStackTraces().keys.any {
                (it.name.startsWith("DefaultDispatcher-worker") || it.name.startsWith("OkHttp")) &&
                    (it.state == Thread.State.RUNNABLE || it.state == Thread.State.BLOCKED)
            }
            quietLooks = if (busy) 0 else quietLooks + 1
            quietLooks == 3
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun office(json: String): JsonObject = server.office(json)

    fun company(razaoSocial: String, nomeFantasia: String): Int =
        office("""{"action":"company","razao_social":"$razaoSocial","nome_fantasia":"$nomeFantasia"}""")
            .get("empresa_id").asInt

    /** An invite of the office for [email] to [empresa]; its token. */
    fun invite(empresa: Int = empresaId): String =
        office("""{"action":"invite","email":"$email","nome":"Ana","empresa_id":$empresa}""").get("token").asString

    /** The onboarding seen, as after a first start. */
    fun onboardingDone() {
        context.getSharedPreferences("nornelia_app_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("has_completed_onboarding", true).commit()
    }

    /** Registered from an invite through the app's services, the onboarding seen; the recovery code. */
    fun registered(): String = runBlocking {
        onboardingDone()
        val storage = SecureStorage(context)
        AuthService(APIService(storage), storage).register(invite(), "Ana Souza", email, senha).recoveryCode
    }

    /** Registered and logged in through the app's services: the state a login leaves. */
    fun signedIn() {
        registered()
        val storage = SecureStorage(context)
        val api = APIService(storage)
        runBlocking {
            AuthService(api, storage).login(email, senha)
            GruppenschluesselLader.lade(api)
        }
    }

    /** Starts MainActivity as the system does, with [intent]'s action, data and extras. */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(
            (intent ?: Intent(Intent.ACTION_MAIN)).setClass(context, MainActivity::class.java)
        ).also { scenarios += it }

    /**
     * Runs the main looper, its clock moving on so frames are drawn, until [done] holds; the
     * app's calls run on other threads meanwhile.
     */
    fun awaitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }
}

/*
 * Host launcher, not app code: starts NorneLia under Robolectric (the Android host) the way the
 * system starts it on a phone, for a look at the app by hand. It installs the keystore stand-in,
 * starts the backend's stand-in in-process (or uses a running one), points the app at it, builds
 * the intent the system would hand over (launcher tap, invite link, shared file, push tap),
 * launches MainActivity with it, lets it settle, prints the texts on the screen and, where the
 * native runtime has a library for this machine, saves a screenshot to target/launch.png. It does
 * nothing the app does itself. Not a test: surefire's default includes leave it out; run it alone:
 *
 *   mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [options]
 *
 * Options (system properties): -Dlaunch.api=<base URL of a running stand-in> or -Dlaunch.port=<port
 * for the in-process one> (default: any free port); at most one of -Dlaunch.link=<invite link>,
 * -Dlaunch.share=<path of a file>, -Dlaunch.push=<extras, e.g. type=anforderung or doc_id=12,
 * several joined with &>; -Dlaunch.locale=<the device's language, as a qualifier: pt-rBR, de>
 * (Robolectric's device speaks en-US).
 */
package br.com.nornelia.stubs.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.cliente.MainActivity
import br.com.nornelia.stubs.keystore.AndroidKeyStoreStandIn
import br.com.nornelia.stubs.server.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Robolectric's runner, in NATIVE graphics (real drawing, so a screenshot) except on Linux arm64,
 * where Robolectric's native runtime (nativeruntime 1.0.19) has no library: LEGACY there.
 * -Drobolectric.graphicsMode=NATIVE or LEGACY, given on the command line, overrides the choice.
 */
class LauncherRunner(testClass: Class<*>) : RobolectricTestRunner(testClass.also {
    if (System.getProperty(GRAPHICS).isNullOrBlank()) {
        val linuxArm = System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch") in setOf("aarch64", "arm64")
        System.setProperty(GRAPHICS, if (linuxArm) "LEGACY" else "NATIVE")
    }
})

private const val GRAPHICS = "robolectric.graphicsMode"

@RunWith(LauncherRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Launcher {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun option(name: String): String? = System.getProperty("launch.$name")?.takeIf { it.isNotBlank() }

    @Test
    fun launch() {
        AndroidKeyStoreStandIn.install()
        option("locale")?.let { RuntimeEnvironment.setQualifiers("+$it") }
        val server = if (option("api") == null) StandInServer(option("port")?.toInt() ?: 0).start() else null
        val api = option("api") ?: server!!.baseUrl
        System.setProperty("nornelia.api.url", api)
        try {
            val intent = systemIntent()
            println("NorneLia launcher: backend $api${if (server != null) " (in-process stand-in)" else ""}")
            @Suppress("DEPRECATION") // Bundle.get: the extras are strings and a Uri
            val extras = intent.extras?.let { e -> e.keySet().associateWith { e.get(it) } }
            println("Intent: $intent" + (intent.data?.let { " data $it" } ?: "") + (extras?.let { " extras $it" } ?: ""))
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                settle()
                printTexts()
                scenario.onActivity(::screenshot)
            }
        } finally {
            server?.stop()
            System.clearProperty("nornelia.api.url")
        }
    }

    /** The intent the system hands to MainActivity, resolved to it as the system resolves it. */
    private fun systemIntent(): Intent {
        val link = option("link")
        val share = option("share")
        val push = option("push")
        val intent = when {
            link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            share != null -> File(share).absoluteFile.let { file ->
                require(file.isFile) { "launch.share: no file at $file" }
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                Intent(Intent.ACTION_SEND).setType(type ?: "application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // As the notification's PendingIntent carries it (NorneLiaMessagingService): string extras.
            push != null -> Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).apply {
                push.split('&', ',').filter { '=' in it }.forEach {
                    putExtra(it.substringBefore('=').trim(), it.substringAfter('=').trim())
                }
            }
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        return intent.setComponent(ComponentName(context, MainActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Idles the main looper and Compose for about 4 s, while the app's IO threads do their calls. */
    private fun settle() = repeat(40) {
        compose.waitForIdle()
        Thread.sleep(100)
    }

    /** The texts on screen, one a line, in the order of the Compose tree (unmerged). */
    private fun printTexts() {
        println("── Screen texts ──")
        compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.isNotBlank()) println(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotBlank()) println("[field] ${it.text}") }
        }
        println("──────────────────")
    }

    private fun screenshot(activity: MainActivity) {
        if (System.getProperty(GRAPHICS) != "NATIVE") {
            println("No screenshot: LEGACY graphics on ${System.getProperty("os.name")} ${System.getProperty("os.arch")} " +
                "(Robolectric's native runtime, which draws, has no library for Linux arm64).")
            return
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/launch.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}

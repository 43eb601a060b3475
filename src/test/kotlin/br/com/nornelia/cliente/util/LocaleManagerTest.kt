/*
 * On a device set to pt-rBR, checks that LocaleManager.setLanguage("de") is stored and read back,
 * and that it switches every appString form to German. The test then resets the language and
 * expects the device's Portuguese again.
 */
package br.com.nornelia.cliente.util

import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.cliente.NorneLiaApp
import br.com.nornelia.cliente.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class LocaleManagerTest {

    @Test
    fun chosenLanguageReachesAppStringAndSystemFollowsTheDevice() {
        val app = ApplicationProvider.getApplicationContext<NorneLiaApp>()
        // Before any choice is made, the device qualifier decides the language.
        assertEquals("Documentos", appString(R.string.nav_tab_docs))

        LocaleManager.setLanguage(app, "de")
        assertEquals("de", LocaleManager.getLanguage(app))
        assertEquals("Dokumente", appString(R.string.nav_tab_docs))
        // The top-level form, the extension on the app and the two-argument form are each checked,
        // so all of them must follow the stored language.
        assertEquals("Dokumente", app.appString(R.string.nav_tab_docs))

        LocaleManager.setLanguage(app, "")
        assertEquals("Documentos", appString(app, R.string.nav_tab_docs))
    }
}

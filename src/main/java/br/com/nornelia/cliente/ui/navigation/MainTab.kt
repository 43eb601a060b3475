/*
 * Because MainTab is sealed and each tab is a data object, a when over a MainTab can list all five
 * tabs with no else branch, and each tab prints by its own name.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.ui.graphics.vector.ImageVector
import br.com.nornelia.cliente.R

/**
 * Tabs da navbar principal: rota, rotulo e icone de cada uma.
 */
sealed class MainTab(
    val route: String,
    @param:StringRes val labelRes: Int,
    val icon: ImageVector
) {
    /**
     * Each route starts with tab_, so none clashes with the top-level routes in Screen such as
     * login or main.
     */
    data object Guias : MainTab("tab_guias", R.string.nav_tab_guias, Icons.Outlined.ReceiptLong)
    data object Pendencias : MainTab("tab_pendencias", R.string.nav_tab_pendencias, Icons.Outlined.Schedule)
    data object Upload : MainTab("tab_upload", R.string.nav_tab_upload, Icons.Outlined.Upload)
    /**
     * The route reads inbox but the label comes from the docs string, so the two names differ for
     * this tab.
     */
    data object Inbox : MainTab("tab_inbox", R.string.nav_tab_docs, Icons.Default.Description)
    data object Settings : MainTab("tab_settings", R.string.nav_tab_profile, Icons.Default.Person)
}

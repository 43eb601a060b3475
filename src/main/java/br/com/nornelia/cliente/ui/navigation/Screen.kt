package br.com.nornelia.cliente.ui.navigation

import android.net.Uri

/**
 * Rotas top-level do app (auth + shell principal).
 */
sealed class Screen(val route: String) {
    data object Login : Screen("login")
    /**
     * createRoute("abc") yields "register/abc", filling the {token} placeholder in route. The
     * token is encoded, so one with slashes still matches the single {token} segment.
     */
    data object Register : Screen("register/{token}") {
        fun createRoute(token: String) = "register/${Uri.encode(token)}"
    }
    data object ForgotPassword : Screen("forgot_password")
    data object Onboarding : Screen("onboarding")
    data object Main : Screen("main")
}

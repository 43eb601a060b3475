/*
 * Checks a first start: with the onboarding flag unset, the launched activity shows the onboarding
 * title. Tapping the start button then leads to the login screen, which is recognised by its
 * forgot-password link. No polling is needed, because neither screen waits on the server.
 */
package br.com.nornelia.cliente.jobs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.nornelia.cliente.R
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartSmokeTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun text(id: Int) = standIn.context.getString(id)

    @Test
    fun firstStartShowsOnboardingThenLogin() {
        standIn.launch()
        compose.onNodeWithText(text(R.string.onboarding_title)).assertExists()
        compose.onNodeWithText(text(R.string.onboarding_start)).performClick()
        compose.onNodeWithText(text(R.string.login_forgot_password)).assertExists()
    }
}

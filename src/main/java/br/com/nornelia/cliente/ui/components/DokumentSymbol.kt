/*
 * Turns SF Symbol names into Material icons, and document category keys into colours, for Compose
 * screens. symbol works in two steps. First, materialName looks up the SF name in SF_ZU_MATERIAL
 * and gets a Material name string. Then a when maps that string to an ImageVector. An unknown name
 * falls back to "description", which gives the Description icon. farbe and farbwert look up a
 * category in KATEGORIE_FARBE and fall back to FARBE_STANDARD. The object holds only read-only
 * maps and constants, so its functions can be called in any order.
 */
package br.com.nornelia.cliente.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.CurrencyExchange
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.MonetizationOn
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

object DokumentSymbol {
    /**
     * This is the colour for any category missing from KATEGORIE_FARBE. It is the same value as
     * the "outros" entry, so an unknown category looks exactly like "outros".
     */
    private const val FARBE_STANDARD = 0xFF64748BL

    /** Mapeia nomes SF Symbol (chaves) para nomes de ícones Material. */
    internal val SF_ZU_MATERIAL: Map<String, String> =
        mapOf(
            "banknote" to "payments",
            "barcode.viewfinder" to "qr_code_scanner",
            "building" to "location_city",
            "building.2" to "apartment",
            "building.2.crop.circle" to "storefront",
            "building.columns" to "account_balance",
            "cart" to "shopping_cart",
            "chart.bar" to "bar_chart",
            "chart.line.uptrend.xyaxis" to "trending_up",
            "chart.pie" to "pie_chart",
            "checkmark.circle" to "check_circle",
            "checkmark.seal" to "verified",
            "creditcard" to "credit_card",
            "doc" to "description",
            "doc.richtext" to "article",
            "doc.text" to "receipt",
            "doc.text.fill" to "assignment",
            "doc.text.magnifyingglass" to "find_in_page",
            "dollarsign.arrow.circlepath" to "currency_exchange",
            "dollarsign.circle" to "monetization_on",
            "globe" to "public",
            "heart.text.square" to "health_and_safety",
            "list.bullet.rectangle" to "list_alt",
            "person.3" to "groups",
            "person.badge.minus" to "person_remove",
            "person.badge.plus" to "person_add",
            "person.badge.shield.checkmark" to "verified_user",
            "shippingbox" to "inventory_2",
            "signature" to "draw",
            "sun.max" to "wb_sunny",
            "text.page" to "article",
            "tray.and.arrow.down" to "move_to_inbox",
            "truck.box" to "local_shipping",
        )

    /**
     * Lookups use the exact key and are case-sensitive. "guias" gets its own entry, while "Guias"
     * or " guias" falls through to FARBE_STANDARD. Each value is a packed ARGB Long with alpha
     * 0xFF, so every category colour is fully opaque.
     */
    internal val KATEGORIE_FARBE: Map<String, Long> =
        mapOf(
            "notas" to 0xFF3B82F6L,
            "guias" to 0xFFF59E0BL,
            "extratos" to 0xFF10B981L,
            "folha" to 0xFF8B5CF6L,
            "rh" to 0xFFA855F7L,
            "declaracoes" to 0xFF6366F1L,
            "relatorios" to 0xFF0EA5E9L,
            "certidoes" to 0xFF14B8A6L,
            "internacional" to 0xFF06B6D4L,
            "transporte" to 0xFFB45309L,
            "honorarios" to 0xFFEC4899L,
            "outros" to 0xFF64748BL,
        )

    /**
     * Retorna o nome do ícone Material Symbol a partir de um nome SF Symbol.
     * Defensivo: nunca retorna null.
     */
    fun materialName(sfIcon: String): String = SF_ZU_MATERIAL[sfIcon] ?: "description"

    /** Cor por categoria com fallback determinístico. */
    fun farbe(kategorie: String): Color = Color(farbwert(kategorie))
    /**
     * Returns the raw ARGB Long that farbe wraps in a Color, for callers that need the number
     * itself. For example, farbwert("rh") is 0xFFA855F7L and farbwert("inexistente") is
     * FARBE_STANDARD.
     */
    fun farbwert(kategorie: String): Long = KATEGORIE_FARBE[kategorie] ?: FARBE_STANDARD

    /** Converte para ImageVector Material usado nas telas Compose. */
    fun symbol(sfIcon: String): ImageVector {
        // The branches cover every value in SF_ZU_MATERIAL, so the else branch is only a guard. If
        // a map entry gets a new Material name without a matching branch here, it silently shows
        // the Description icon. Both "doc.richtext" and "text.page" map to "article", so they
        // share the Article icon. As a trace, symbol("truck.box") goes to "local_shipping" and
        // returns LocalShipping, while symbol("xyz") goes to "description" and returns
        // Description.
        return when (materialName(sfIcon)) {
            "description" -> Icons.Outlined.Description
            "receipt" -> Icons.Outlined.Receipt
            "article" -> Icons.AutoMirrored.Outlined.Article
            "payments" -> Icons.Outlined.Payments
            "monetization_on" -> Icons.Outlined.MonetizationOn
            "account_balance" -> Icons.Outlined.AccountBalance
            "currency_exchange" -> Icons.Outlined.CurrencyExchange
            "move_to_inbox" -> Icons.Outlined.MoveToInbox
            "local_shipping" -> Icons.Outlined.LocalShipping
            "inventory_2" -> Icons.Outlined.Inventory2
            "trending_up" -> Icons.AutoMirrored.Outlined.TrendingUp
            "bar_chart" -> Icons.Outlined.BarChart
            "pie_chart" -> Icons.Outlined.PieChart
            "public" -> Icons.Outlined.Public
            "assignment" -> Icons.AutoMirrored.Outlined.Assignment
            "list_alt" -> Icons.AutoMirrored.Outlined.ListAlt
            "verified" -> Icons.Outlined.Verified
            "verified_user" -> Icons.Outlined.VerifiedUser
            "groups" -> Icons.Outlined.Groups
            "person_add" -> Icons.Outlined.PersonAdd
            "person_remove" -> Icons.Outlined.PersonRemove
            "draw" -> Icons.Outlined.Draw
            "apartment" -> Icons.Outlined.Apartment
            "storefront" -> Icons.Outlined.Storefront
            "location_city" -> Icons.Outlined.LocationCity
            "credit_card" -> Icons.Outlined.CreditCard
            "qr_code_scanner" -> Icons.Outlined.QrCodeScanner
            "find_in_page" -> Icons.Outlined.FindInPage
            "check_circle" -> Icons.Outlined.CheckCircle
            "health_and_safety" -> Icons.Outlined.HealthAndSafety
            "wb_sunny" -> Icons.Outlined.WbSunny
            "shopping_cart" -> Icons.Outlined.ShoppingCart
            else -> Icons.Outlined.Description
        }
    }
}

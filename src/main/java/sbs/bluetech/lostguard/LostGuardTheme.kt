/*
 * Builds the app's Compose theme. A font family made from four bundled weights feeds a typography
 * that copies every Material 3 default style with that family swapped in. The theme composable
 * then wraps Material's theme in a right-to-left layout direction, using that typography and a
 * default light colour scheme. Callers pass their whole UI as content, and nothing here holds
 * mutable state.
 */
package sbs.bluetech.lostguard

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection

/**
 * Each Font entry ties one weight to one resource, so any style weight other than Normal, Medium,
 * SemiBold or Bold is resolved by Compose from these four.
 */
private val Vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

/**
 * Material 3's default styles with every one set in Vazirmatn.
 */
private val VazirmatnTypography = Typography().run {
    // Only fontFamily is replaced: copy keeps each style's size, weight, line height and letter
    // spacing as Material defines them.
    Typography(
        displayLarge = displayLarge.copy(fontFamily = Vazirmatn),
        displayMedium = displayMedium.copy(fontFamily = Vazirmatn),
        displaySmall = displaySmall.copy(fontFamily = Vazirmatn),
        headlineLarge = headlineLarge.copy(fontFamily = Vazirmatn),
        headlineMedium = headlineMedium.copy(fontFamily = Vazirmatn),
        headlineSmall = headlineSmall.copy(fontFamily = Vazirmatn),
        titleLarge = titleLarge.copy(fontFamily = Vazirmatn),
        titleMedium = titleMedium.copy(fontFamily = Vazirmatn),
        titleSmall = titleSmall.copy(fontFamily = Vazirmatn),
        bodyLarge = bodyLarge.copy(fontFamily = Vazirmatn),
        bodyMedium = bodyMedium.copy(fontFamily = Vazirmatn),
        bodySmall = bodySmall.copy(fontFamily = Vazirmatn),
        labelLarge = labelLarge.copy(fontFamily = Vazirmatn),
        labelMedium = labelMedium.copy(fontFamily = Vazirmatn),
        labelSmall = labelSmall.copy(fontFamily = Vazirmatn),
    )
}

/**
 * The app's Material 3 theme: a plain light colour scheme, Vazirmatn type and a right-to-left
 * layout for the Persian texts.
 */
@Composable
fun LostGuardTheme(content: @Composable () -> Unit) {
    // The direction is provided outside MaterialTheme, so every composable in content, Material
    // components included, lays out right to left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // lightColorScheme() with no arguments gives Material's baseline light colours, and no
        // dark scheme is chosen, so the system dark setting does not change colours.
        MaterialTheme(
            colorScheme = lightColorScheme(),
            typography = VazirmatnTypography,
            content = content,
        )
    }
}

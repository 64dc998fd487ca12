/*
 * Resolves light or dark mode from a ColorMode and picks a color scheme, either the platform's
 * dynamic colors or tonal HSV variants of a seed color. In dark mode it can turn background and
 * surface black, then wraps content in MaterialExpressiveTheme and exposes the dark flag through
 * LocalDarkMode. In a real window, a DisposableEffect sets bar icon contrast and returns
 * RestoreInsetsAppearance to undo it; findActivity locates that window.
 */
package com.example.chatkit.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.example.chatkit.data.ColorMode

/**
 * Composables outside ChatKitTheme read false here; inside it they get the resolved dark flag.
 */
val LocalDarkMode = compositionLocalOf { false }

/**
 * 预设种子色（ARGB）。
 * 动态取色（Android 12+）开启时优先使用系统取色，忽略此种子色。
 */
val seedColors: List<Pair<String, Long>> = listOf(
    "丁香紫" to 0xFF6750A4,
    "湖蓝" to 0xFF00639B,
    "松绿" to 0xFF2E6A4F,
    "琥珀" to 0xFF9C5A00,
    "玫红" to 0xFF9C4159,
    "青灰" to 0xFF3F6367,
)

/** 保留种子色的色相，按给定明度、饱和度倍率与色相偏移生成颜色 */
private fun tonal(
    seed: Long,
    lightness: Float,
    saturationScale: Float = 1f,
    hueShift: Float = 0f
): Color {
    val hsv = FloatArray(3)
    // toInt keeps the low 32 bits, which hold the ARGB value that colorToHSV expects.
    android.graphics.Color.colorToHSV(seed.toInt(), hsv)
    // The modulo wraps the shifted hue; for example, 330 + 60 = 390 becomes 30.
    hsv[0] = (hsv[0] + hueShift) % 360f
    // Clamped so that a scale above 1 cannot push saturation out of the valid HSV range.
    hsv[1] = (hsv[1] * saturationScale).coerceIn(0f, 1f)
    // Lightness replaces the value channel outright, so the seed's own brightness is discarded and
    // only its hue and scaled saturation carry over.
    hsv[2] = lightness
    // HSVToColor without an alpha argument returns a fully opaque color.
    return Color(android.graphics.Color.HSVToColor(hsv))
}

/**
 * Roles not passed below keep the defaults of darkColorScheme or lightColorScheme.
 */
fun schemeFromSeed(seed: Long, dark: Boolean): ColorScheme {
    // tertiary 系列在种子色色相上偏移 60° 作为第三色。
    val p  = tonal(seed, if (dark) 0.78f else 0.40f, if (dark) 0.62f else 0.75f)
    // Containers invert the main tone: in dark mode they sit low (0.30) under a bright primary
    // (0.78), and in light mode high (0.90) over a darker primary (0.40).
    val pc = tonal(seed, if (dark) 0.30f else 0.90f, if (dark) 0.75f else 0.35f)
    val s  = tonal(seed, if (dark) 0.72f else 0.40f, if (dark) 0.35f else 0.40f)
    val sc = tonal(seed, if (dark) 0.26f else 0.92f, if (dark) 0.45f else 0.20f)
    val t  = tonal(seed, if (dark) 0.74f else 0.42f, 0.40f, 60f)   // tertiary 调色
    val tc = tonal(seed, if (dark) 0.28f else 0.90f, if (dark) 0.45f else 0.25f, 60f)

    // Dark onPrimary is a dim tone (0.2) to contrast with the bright primary, while the light
    // branch puts plain white on a 0.40 primary.
    return if (dark) darkColorScheme(
        primary = p,
        onPrimary = tonal(seed, 0.2f, 0.9f),
        primaryContainer = pc,
        onPrimaryContainer = tonal(seed, 0.92f, 0.45f),
        secondary = s,
        secondaryContainer = sc,
        onSecondaryContainer = tonal(seed, 0.9f, 0.28f),
        tertiary = t,
        tertiaryContainer = tc,
    ) else lightColorScheme(
        primary = p,
        onPrimary = Color.White,
        primaryContainer = pc,
        onPrimaryContainer = tonal(seed, 0.22f, 0.7f),
        secondary = s,
        secondaryContainer = sc,
        onSecondaryContainer = tonal(seed, 0.22f, 0.45f),
        tertiary = t,
        tertiaryContainer = tc,
    )
}

@Composable
fun ChatKitTheme(
    colorMode: ColorMode = ColorMode.SYSTEM,
    amoled: Boolean = false,
    dynamicColor: Boolean = true,
    seedColor: Long = 0xFF6750A4,
    content: @Composable () -> Unit
) {
    // SYSTEM follows the device setting and updates when it changes; LIGHT and DARK fix the mode.
    val darkTheme = when (colorMode) {
        ColorMode.SYSTEM -> isSystemInDarkTheme()
        ColorMode.LIGHT -> false
        ColorMode.DARK -> true
    }

    val context = LocalContext.current
    // Recomputed only when the mode, the dynamic flag or the seed changes.
    val colorScheme = remember(darkTheme, dynamicColor, seedColor) {
        when {
            // Dynamic color needs API 31, so older devices fall back to the seed even when
            // dynamicColor is true.
            dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            }
            else -> schemeFromSeed(seedColor, darkTheme)
        }
    }
    // Kept separate so toggling amoled reuses the cached base scheme instead of rebuilding it.
    val finalScheme = remember(colorScheme, amoled, darkTheme) {
        // amoled has no effect in light mode, and only background and surface turn black, so other
        // surface roles keep their tones.
        if (darkTheme && amoled) {
            colorScheme.copy(
                background = Color.Black,
                surface = Color.Black
            )
        } else {
            colorScheme
        }
    }

    val view = LocalView.current
    // Edit mode has no real activity window, so bar styling is skipped there.
    if (!view.isInEditMode) {
        // When view or darkTheme changes, the previous result's dispose restores the old flags
        // before this block runs again and captures them anew.
        DisposableEffect(view, darkTheme) {
            val window = view.context.findActivity()?.window
                ?: return@DisposableEffect NoOpDisposableEffectResult()
            val controller = WindowCompat.getInsetsController(window, view)
            // Captured before overwriting so that disposal puts back whatever appearance was there
            // before.
            val prevStatus = controller.isAppearanceLightStatusBars
            val prevNav = controller.isAppearanceLightNavigationBars

            // 浅色状态栏需要深色图标，深色状态栏需要浅色图标
            controller.isAppearanceLightStatusBars = !darkTheme
            controller.isAppearanceLightNavigationBars = !darkTheme

            RestoreInsetsAppearance(controller, prevStatus, prevNav)
        }
    }

    CompositionLocalProvider(LocalDarkMode provides darkTheme) {
        MaterialExpressiveTheme(
            colorScheme = finalScheme,
            motionScheme = MotionScheme.expressive(),
            typography = Typography(),
            content = content
        )
    }
}

/**
 * Follows baseContext because LocalContext may wrap the activity, and returns null once a context
 * that is not a ContextWrapper is reached without finding an Activity.
 */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

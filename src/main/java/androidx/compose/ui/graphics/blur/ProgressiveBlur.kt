// Its own facade name: ui-graphics' ProgressiveBlurKt, whose accessors the library's radial specs
// call, stays whole on the class path.
@file:JvmName("ProgressiveBlurResolveKt")

package androidx.compose.ui.graphics.blur

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset

/**
 * Resolves [center] to a position in pixels, defaulting to the middle of [size] when [center] is
 * unspecified.
 */
private fun resolveGradientCenter(
    center: DpOffset,
    size: Size,
    density: Density
): Offset {
    // A specified center is given in Dp from the top-left of the bounds and is converted to pixels
    // with the given density.
    return if (center != DpOffset.Unspecified) {
        with(density) { Offset(center.x.toPx(), center.y.toPx()) }
    } else {
        // An unspecified center uses the middle of the bounds, e.g. (100, 50) for a 200 x 100
        // size.
        Offset(size.width / 2f, size.height / 2f)
    }
}

/**
 * Resolves [fallOffRadius] to fall-off radius in pixels, defaulting to 'fit' this
 * [size].
 */
private fun resolveGradientRadius(
    fallOffRadius: Dp,
    size: Size,
    density: Density
): Float {
    // Any NaN or infinite radius, such as Dp.Unspecified or Dp.Infinity, falls back to half the
    // shorter edge, e.g. 50px for a 200 x 100 size.
    return if (fallOffRadius.value.isNaN() || !fallOffRadius.value.isFinite()) {
        // Choose the shortest edge of the size
        size.minDimension / 2f
    } else {
        with(density) { fallOffRadius.toPx() }
    }
}

package androidx.compose.ui.graphics.blur

import android.graphics.RenderEffect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RuntimeShaderBlurRenderEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.unit.Density

/**
 * A [RuntimeShaderBlurRenderEffect] that blurs content according to a [BlurVerticalGradient]
 * spec. The effect applies a linear gradient blur between the spec's start and end positions.
 *
 * Note this implementation relies on shaders and RuntimeEffects to perform the blurring effect.
 *
 * @param spec the vertical gradient describing the blur.
 * @param size size of the drawing bounds within a [GraphicsLayerScope.renderEffect].
 * @param density screen density for interpreting Dp's.
 * @param edgeTreatment tile mode used at the edges of the blur pass.
 */
internal class VerticalBlurRenderEffect(
    private val spec: BlurVerticalGradient,
    size: Size,
    density: Density,
    edgeTreatment: TileMode,
) : RuntimeShaderBlurRenderEffect(spec, size, density, edgeTreatment) {
    override fun buildRuntimeShaderEffect(): RenderEffect? {
        // Density is in scope so the spec's start and end convert from Dp to pixels.
        return with(density) {
            // Unlike the radial effects, there is no zero-radius early return here; whatever
            // fastLinearEffect returns, including null, is passed through.
            fastLinearEffect(
                spec.start.toPx(),
                spec.end.toPx(),
                size,
                true,
                isDecal
            )
        }
    }
}

package androidx.compose.ui.graphics.blur

import android.graphics.RenderEffect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RuntimeShaderBlurRenderEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.unit.Density

/**
 * A [RuntimeShaderBlurRenderEffect] that blurs content according to a [BlurRadialGradient] spec.
 * The blur intensity goes from the spec's start radius to its end radius around the center
 * resolved by the spec.
 *
 * Note this implementation relies on shaders and RuntimeEffects to perform the blurring effect.
 *
 * @param spec the radial gradient describing the blur.
 * @param size size of the drawing bounds within a [GraphicsLayerScope.renderEffect].
 * @param density screen density for interpreting Dp's.
 * @param edgeTreatment tile mode used at the edges of the blur pass.
 */
internal class RadialBlurRenderEffect(
    private val spec: BlurRadialGradient,
    size: Size,
    density: Density,
    edgeTreatment: TileMode,
) : RuntimeShaderBlurRenderEffect(spec, size, density, edgeTreatment) {

    override fun buildRuntimeShaderEffect(): RenderEffect? {
        // Sixteen-slot buffers that fillTwoPoint writes in place with the blur intensities and
        // their matching positions.
        val intensities = FloatArray(Slots)
        val positions = FloatArray(Slots)
        // The returned value is the largest blur radius in pixels, which later scales the mask in
        // radialMaskEffect.
        val maxRadiusPx =
            with(density) {
                fillTwoPoint(
                    spec.startRadius.toPx(),
                    spec.endRadius.toPx(),
                    intensities,
                    positions,
                )
            }
        if (maxRadiusPx <= 0f) {
            // quick exit, zero intensity needs no RuntimeShader
            return null
        }
        // Center and fall-off radius are resolved against the current size and density each time
        // the effect is built.
        return radialMaskEffect(
            spec.resolveBlurCenter(size, density),
            spec.resolveFallOffRadius(size, density),
            maxRadiusPx,
            size,
            isDecal,
            intensities,
            positions,
        )
    }
}

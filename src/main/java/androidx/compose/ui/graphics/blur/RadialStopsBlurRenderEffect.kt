package androidx.compose.ui.graphics.blur

import android.graphics.RenderEffect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RuntimeShaderBlurRenderEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.unit.Density

/**
 * A [RuntimeShaderBlurRenderEffect] that blurs content according to a [BlurRadialStops] spec.
 *
 * The effect applies a radial gradient blur where the intensity is defined by the spec's stops
 * around the center resolved by the spec.
 *
 * Note this implementation relies on shaders and RuntimeShader's to perform the blurring effect.
 *
 * @param spec the radial stops describing the blur.
 * @param size size of the drawing layer within a [GraphicsLayerScope.renderEffect]
 * @param density screen density for interpreting Dp's
 * @param edgeTreatment tile mode used at the edges of the blur pass.
 */
internal class RadialStopsBlurRenderEffect(
    private val spec: BlurRadialStops,
    size: Size,
    density: Density,
    edgeTreatment: TileMode,
) : RuntimeShaderBlurRenderEffect(spec, size, density, edgeTreatment) {
    override fun buildRuntimeShaderEffect(): RenderEffect? {
        val intensities = FloatArray(Slots)
        val positions = FloatArray(Slots)
        // fillStops converts the spec's stops with density, writes them into both arrays and
        // returns the largest radius in pixels.
        val maxRadiusPx = fillStops(spec.stops, density, intensities, positions)
        // A zero or negative maximum returns null, so no RuntimeShader effect is created for a
        // blur that would do nothing.
        if (maxRadiusPx <= 0f) return null // no blur quick return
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

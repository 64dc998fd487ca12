package androidx.compose.ui.graphics.blur

import android.graphics.RenderEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RuntimeShaderBlurRenderEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.unit.Density

/**
 * A [RuntimeShaderBlurRenderEffect] that blurs content according to a [BlurVerticalStops] spec.
 *
 * The effect applies a linear gradient blur from the top to the bottom of the drawing layer,
 * where the intensity is defined by the spec's stops.
 *
 * Note this implementation relies on shaders and RuntimeShader's to perform the blurring effect.
 *
 * @param spec the vertical stops describing the blur.
 * @param size size of the drawing layer within a [GraphicsLayerScope.renderEffect]
 * @param density screen density for interpreting Dp's
 * @param edgeTreatment tile mode used at the edges of the blur pass.
 */
internal class VerticalStopsBlurRenderEffect(
    private val spec: BlurVerticalStops,
    size: Size,
    density: Density,
    edgeTreatment: TileMode,
) : RuntimeShaderBlurRenderEffect(spec, size, density, edgeTreatment) {
    override fun buildRuntimeShaderEffect(): RenderEffect? {
        // Stops lie along a line from (0, 0) to (0, height), so the blur changes only with y; for
        // a 300px tall layer the line ends at (0, 300).
        return stopsMaskEffect(
            spec.stops,
            Offset.Zero,
            Offset(0f, size.height),
            size,
            density,
            isDecal
        )
    }
}

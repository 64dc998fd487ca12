package androidx.compose.ui.graphics.blur

import android.graphics.RenderEffect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RuntimeShaderBlurRenderEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.unit.Density

/**
 * A [RuntimeShaderBlurRenderEffect] that blurs the content based on the shader provided by the
 * spec's shader block. Instances are not compared structurally.
 *
 * @param spec the spec providing the maximum blur radius and the blur layer shader.
 * @param size size of the drawing bounds within a [GraphicsLayerScope.renderEffect].
 * @param density screen density for interpreting Dp's.
 * @param edgeTreatment tile mode used at the edges of the blur pass.
 */
internal class ShaderBlurRenderEffect(
    private val spec: BlurRadiusShader,
    size: Size,
    density: Density,
    edgeTreatment: TileMode,
) : RuntimeShaderBlurRenderEffect(spec, size, density, edgeTreatment) {
    /**
     * Returning false means two instances are never treated as equal by their spec values.
     */
    override val hasStructuralEquality: Boolean
        get() = false

    override fun buildRuntimeShaderEffect(): RenderEffect? {
        val maxRadiusPx = with(density) { spec.maxRadius.toPx() }
        // A zero or negative maximum returns null before shaderBlock is called, so no mask shader
        // is built.
        if (maxRadiusPx <= 0f) {
            return null
        }
        // The shader block gets density and size so its mask matches the current bounds.
        return maskedEffect(maxRadiusPx, size, spec.shaderBlock(density, size), isDecal)
    }
}

package androidx.compose.ui.graphics.blur

import android.graphics.BlendMode
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density

/** Slots in the intensity and position arrays, as in the AGSL uniforms v and t. */
internal const val Slots = 16

/**
 * Writes up to [Slots] radii as fractions of the largest, and their positions (clamped to 0..1,
 * never decreasing), repeating the last one in unused slots. Returns the largest radius.
 */
private inline fun fill(
    count: Int, intensities: FloatArray, positions: FloatArray,
    radius: (Int) -> Float, position: (Int) -> Float,
): Float {
    val n = minOf(count, Slots)
    var max = 0f
    for (i in 0 until n) max = maxOf(max, radius(i))
    var value = 0f
    var pos = 0f
    for (i in 0 until Slots) {
        if (i < n) {
            value = if (max > 0f) (radius(i) / max).coerceIn(0f, 1f) else 0f
            pos = position(i).coerceIn(pos, 1f)
        }
        intensities[i] = value
        positions[i] = pos
    }
    return max
}

/** Two stops: [startRadiusPx] at 0 and [endRadiusPx] at 1. */
internal fun fillTwoPoint(
    startRadiusPx: Float, endRadiusPx: Float, intensities: FloatArray, positions: FloatArray,
): Float = fill(2, intensities, positions, { if (it == 0) startRadiusPx else endRadiusPx }) {
    it.toFloat()
}

/** The [stops] by fraction, radii converted to px with [density]. */
internal fun fillStops(
    stops: List<BlurStop>, density: Density, intensities: FloatArray, positions: FloatArray,
): Float {
    val s = stops.sortedBy { it.fraction }
    return fill(s.size, intensities, positions, { with(density) { s[it].radius.toPx() } }) {
        s[it].fraction
    }
}

/**
 * The content blurred by [blur] times the AGSL [mask] (0..1 at pixel p; ramp(d) interpolates
 * intensities v through positions t) plus the sharp content times one minus the mask.
 */
private fun mixEffect(
    blur: Float, isDecal: Boolean, mask: String, a: Offset = Offset.Zero, b: Offset = a,
    r: Float = 1f, v: FloatArray = FloatArray(Slots), t: FloatArray = v, shader: Shader? = null,
): RenderEffect {
    val agsl = """uniform shader content;${if (shader != null) "uniform shader mask;" else ""}
uniform float inv, r; uniform float2 a, b; uniform float v[16], t[16];
float ramp(float d) { float y = v[0]; for (int i = 1; i < 16; i++) if (d > t[i - 1])
  y = mix(v[i - 1], v[i], saturate((d - t[i - 1]) / max(t[i] - t[i - 1], 1e-5))); return y; }
half4 main(float2 p) { return content.eval(p) * half(abs(inv - saturate($mask))); }"""
    fun part(inv: Float) = RenderEffect.createRuntimeShaderEffect(
        RuntimeShader(agsl).apply {
            setFloatUniform("inv", inv)
            setFloatUniform("r", maxOf(r, 1e-5f))
            setFloatUniform("a", a.x, a.y)
            setFloatUniform("b", b.x, b.y)
            setFloatUniform("v", v)
            setFloatUniform("t", t)
            shader?.let { setInputShader("mask", it) }
        }, "content")
    val tile = if (isDecal) Shader.TileMode.DECAL else Shader.TileMode.CLAMP
    return RenderEffect.createBlendModeEffect(part(1f), RenderEffect.createChainEffect(
        part(0f), RenderEffect.createBlurEffect(blur, blur, tile)), BlendMode.PLUS)
}

/** Radial: the stops at the distance from [center] over [gradientRadius]. */
internal fun radialMaskEffect(
    center: Offset, gradientRadius: Float, maxRadiusPx: Float, size: Size, isDecal: Boolean,
    intensities: FloatArray, positions: FloatArray,
): RenderEffect = mixEffect(maxRadiusPx, isDecal, "ramp(length(p - a) / r)", center,
    r = gradientRadius, v = intensities, t = positions)

/** The alpha of [maskShader] is the mask. */
internal fun maskedEffect(blurRadius: Float, size: Size, maskShader: Shader, isDecal: Boolean) =
    mixEffect(blurRadius, isDecal, "float(mask.eval(p).a)", shader = maskShader)

/** Linear: the stops [fill] writes, along [start] to [end]; null when no radius. */
private inline fun linearEffect(
    start: Offset, end: Offset, isDecal: Boolean, fill: (FloatArray, FloatArray) -> Float,
): RenderEffect? {
    val v = FloatArray(Slots)
    val t = FloatArray(Slots)
    val max = fill(v, t)
    return if (max <= 0f) null else mixEffect(max, isDecal, "ramp(dot(p - a, b - a) / r)",
        start, end, (end - start).getDistanceSquared(), v, t)
}

/** From [startRadiusPx] at the top (left) of [size] to [endRadiusPx] at the bottom (right). */
internal fun fastLinearEffect(
    startRadiusPx: Float, endRadiusPx: Float, size: Size, verticalGradient: Boolean,
    isDecal: Boolean,
): RenderEffect? {
    val end = if (verticalGradient) Offset(0f, size.height) else Offset(size.width, 0f)
    return linearEffect(Offset.Zero, end, isDecal) { v, t ->
        fillTwoPoint(startRadiusPx, endRadiusPx, v, t)
    }
}

/** Linear through the [stops] from [start] to [end]. */
internal fun stopsMaskEffect(
    stops: List<BlurStop>, start: Offset, end: Offset, size: Size, density: Density,
    isDecal: Boolean,
): RenderEffect? = linearEffect(start, end, isDecal) { v, t -> fillStops(stops, density, v, t) }

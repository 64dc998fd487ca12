/*
 * Checks the helpers that turn blur radii into a mask effect. fillTwoPoint and fillStops write
 * per-slot intensities and positions into two 16-slot arrays and return the largest radius in
 * pixels. Every intensity is a radius divided by that largest one. fastLinearEffect and
 * stopsMaskEffect must return null when all radii are zero. The arrays are reused across calls
 * within a test, so each assertion reads what the latest call wrote.
 */
package androidx.compose.ui.graphics.blur

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BlurMaskEffectsTest {
    private val intensities = FloatArray(16)
    private val positions = FloatArray(16)

    /**
     * Builds an expected 16-slot array from the listed values and repeats the last one to the end,
     * so slots(0.4f, 1f) is 0.4 followed by fifteen 1s.
     */
    private fun slots(vararg head: Float) = FloatArray(16) { head[minOf(it, head.size - 1)] }

    @Test
    fun fillTwoPointScalesToLargestRadius() {
        // With 4 and 10 the largest is 10, so the intensities are 4/10 = 0.4 and 10/10 = 1, at
        // positions 0 and 1, with the tail padded by the last value.
        assertEquals(10f, fillTwoPoint(4f, 10f, intensities, positions))
        assertArrayEquals(slots(0.4f, 1f), intensities, 1e-6f)
        assertArrayEquals(slots(0f, 1f), positions, 0f)

        // With the larger radius first, 8/8 = 1 and 0/8 = 0.
        assertEquals(8f, fillTwoPoint(8f, 0f, intensities, positions))
        assertArrayEquals(slots(1f, 0f), intensities, 0f)
    }

    @Test
    fun fillStopsConvertsWithDensityInFractionOrder() {
        val stops = listOf(BlurStop(0.8f, 6.dp), BlurStop(0.2f, 3.dp), BlurStop(1f, 0.dp))
        // At density 2, 6dp is 12px and 3dp is 6px, so 12 is returned. Sorted by fraction, the
        // stops become 0.2 (6/12 = 0.5), 0.8 (1) and 1 (0).
        assertEquals(12f, fillStops(stops, Density(2f), intensities, positions))
        assertArrayEquals(slots(0.5f, 1f, 0f), intensities, 1e-6f)
        assertArrayEquals(slots(0.2f, 0.8f, 1f), positions, 0f)
    }

    @Test
    fun zeroRadiiGiveNoEffect() {
        // When the largest radius is zero, the expected intensities are all zeros, not the NaN
        // that 0/0 would give.
        assertEquals(0f, fillTwoPoint(0f, 0f, intensities, positions))
        assertArrayEquals(FloatArray(16), intensities, 0f)
        val size = Size(100f, 200f)
        assertNull(fastLinearEffect(0f, 0f, size, true, false))
        assertNull(fastLinearEffect(0f, 0f, size, false, true))
        val stops = listOf(BlurStop(0f, 0.dp), BlurStop(1f, 0.dp))
        assertEquals(0f, fillStops(stops, Density(3f), intensities, positions))
        assertNull(stopsMaskEffect(stops, Offset.Zero, Offset(0f, 200f), size, Density(3f), false))
        // An empty stop list also yields no effect.
        assertNull(stopsMaskEffect(emptyList(), Offset.Zero, Offset(0f, 200f), size, Density(1f), true))
    }
}

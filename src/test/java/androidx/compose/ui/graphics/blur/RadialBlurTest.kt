/*
 * Renders a 200dp square of twenty alternating black and white 10dp stripes under the radial
 * spec's render effect, drawn natively by Robolectric. It then samples the middle pixel column to
 * check that the stripes stay crisp in the middle and are smeared nearer the top.
 */
package androidx.compose.ui.graphics.blur

import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import com.example.chatkit.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadialBlurTest {
    // The manifest declares MainActivity alone, so the test draws in it.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun radialGradientKeepsTheCentreSharp() {
        // The spec is built from 0.dp and 12.dp, and the test expects the middle of the square to
        // stay unblurred.
        val spec = BlurRadiusSpec.radialGradient(0.dp, 12.dp)
        rule.runOnUiThread {
            rule.activity.setContent {
                Column(Modifier.size(200.dp).testTag("stripes")
                    .graphicsLayer { renderEffect = spec.createRenderEffect(size, this) }) {
                    repeat(20) {
                        Box(Modifier.fillMaxWidth().height(10.dp)
                            .background(if (it % 2 == 0) Color.Black else Color.White))
                    }
                }
            }
        }
        val pixels = rule.onNodeWithTag("stripes").captureToImage().toPixelMap()
        // The spread of red down the middle column, over rows given in dp of the 200dp square.
        fun contrast(rows: IntRange) = rows.map { pixels[pixels.width / 2, it * pixels.height / 200].red }
            .let { it.max() - it.min() }
        // Rows 85 to 115 cross the stripe borders at 90, 100 and 110dp, so unblurred stripes give
        // a spread near 1.
        val centre = contrast(85..115)
        val edge = contrast(10..40)
        // The centre must stay above 0.9 while the band near the top edge drops below half of it.
        assertTrue("centre $centre, edge $edge", centre > 0.9f && edge < centre / 2)
    }
}

/*
 * Tests two screens reached from the app. The Qibla compass shows a bearing from QiblaCalculator
 * for the chosen city and turns its needle with a rotation-vector sensor. The tasbih counter runs
 * in 33-tap cycles, can be reset, and has a free mode without cycles. The needle's angle is only
 * drawn, not exposed as text, so the compass test registers a shadow sensor, opens the screen, and
 * compares full-window bitmaps before and after one sensor event.
 */
package com.norvefen.hady.prayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norvefen.hady.MainActivity
import com.norvefen.hady.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class QiblaTasbihTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    /**
     * Waits for idle so pending recomposition and drawing finish, then draws the decor view into
     * an ARGB bitmap the size of the window. The NATIVE graphics mode on the calling test makes
     * this draw produce real pixels.
     */
    private fun screen(): Bitmap {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            .also { view.draw(Canvas(it)) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qibla_fromCairo_needleFollowsSensor() {
        val sm = rule.activity.getSystemService(SensorManager::class.java)
        // The sensor is added before the Qibla screen opens, so it is already present when the
        // screen looks for one.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).addSensor(sensor)

        rule.onNodeWithText(s(R.string.nav_prayer)).performClick()
        rule.onNodeWithText("القاهرة").performScrollTo().performClick()
        rule.onNodeWithText(s(R.string.qibla_title)).performScrollTo().performClick()
        rule.waitForIdle()

        // The bearing from Cairo must be about 136 degrees, give or take 2. Its integer part must
        // also differ from the default city's, so the text check below cannot pass while the
        // default city is still in force.
        val cairo = QiblaCalculator.bearingDegrees(30.0444, 31.2357)
        assertEquals(136.0, cairo.toDouble(), 2.0)
        assertTrue(cairo.toInt() != QiblaCalculator.bearingDegrees(21.4225, 39.8262).toInt())
        // The displayed bearing is the truncated integer, e.g. 136.4 shows as 136.
        rule.onNodeWithText(s(R.string.qibla_bearing, cairo.toInt())).assertExists()
        rule.onNodeWithText(s(R.string.qibla_hint, "القاهرة")).assertExists()

        val before = screen()
        // Device turned 90° about the vertical axis (rotation-vector quaternion x, y, z).
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(floatArrayOf(0f, 0f, 0.70710677f)).setTimestamp(1L).build()
        )
        val after = screen()
        // sameAs compares every pixel, so any change in the drawn window passes.
        assertFalse("needle did not turn", before.sameAs(after))
    }

    @Test
    fun tasbih_countsCyclesAndResets() {
        rule.onNodeWithText(s(R.string.tasbih_title)).performScrollTo().performClick()
        rule.waitForIdle()
        // The tap pad is found by its hint text, and the same interaction is reused for every tap.
        val pad = rule.onNodeWithText(s(R.string.tasbih_tap_hint))
        // 33 taps complete one cycle: the count reads 33 and the cycle counter reads 1.
        repeat(33) { pad.performClick() }
        rule.onNodeWithText("33").assertExists()
        rule.onNodeWithText(s(R.string.tasbih_cycles, 1)).assertExists()
        pad.performClick()
        // The 34th tap starts a new cycle at 1 instead of reaching 34.
        rule.onNodeWithText("1").assertExists()

        // Reset zeroes both the count and the cycle counter.
        rule.onNodeWithText(s(R.string.tasbih_reset)).performScrollTo().performClick()
        rule.onNodeWithText("0").assertExists()
        rule.onNodeWithText(s(R.string.tasbih_cycles, 0)).assertExists()

        // Free count has no cycle: it goes past 33.
        rule.onAllNodesWithText(s(R.string.tasbih_free))[0].performClick()
        repeat(34) { pad.performClick() }
        // In free mode 34 taps show 34, where the cycled mode would have wrapped to 1.
        rule.onNodeWithText("34").assertExists()
    }
}

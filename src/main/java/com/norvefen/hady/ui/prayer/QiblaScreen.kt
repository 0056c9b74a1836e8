/*
 * Shows a compass needle that points toward the Qibla from the saved location. The stored latitude
 * and longitude give a fixed bearing from QiblaCalculator. A rotation-vector sensor listener
 * writes the device azimuth into Compose state, so each reading recomposes the screen and redraws
 * the needle at the difference between the two angles. The listener is registered when the screen
 * enters composition and unregistered when it leaves.
 */
package com.norvefen.hady.ui.prayer

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.prayer.QiblaCalculator

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QiblaScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so AppPrefs is built once for as long as this screen stays in composition, not on
    // every recomposition.
    val prefs = remember { AppPrefs(context) }
    val lat = prefs.latitude
    val lng = prefs.longitude
    // Keyed on the coordinates, so the bearing is recomputed only when the stored latitude or
    // longitude differ between recompositions.
    val qiblaBearing = remember(lat, lng) { QiblaCalculator.bearingDegrees(prefs.latitude, prefs.longitude) }

    // Device heading in degrees within [0, 360). It stays 0 until a sensor event arrives, so
    // without a sensor the needle shows the bearing relative to the top of the screen.
    var azimuth by remember { mutableFloatStateOf(0f) }

    // The Unit key means the listener is registered once per entry into composition, not again on
    // each azimuth change.
    DisposableEffect(Unit) {
        val sm = context.getSystemService(SensorManager::class.java)
        // If there is no rotation-vector sensor, rot is null and no listener is registered.
        val rot = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val listener = object : SensorEventListener {
            // Buffers are reused across events: a 3x3 rotation matrix and azimuth, pitch and roll
            // in radians.
            private val mat = FloatArray(9)
            private val orientation = FloatArray(3)
            override fun onSensorChanged(event: SensorEvent?) {
                if (event == null || sm == null) return
                SensorManager.getRotationMatrixFromVector(mat, event.values)
                SensorManager.getOrientation(mat, orientation)
                // orientation[0] is the azimuth in the range -π to π. For example, -90° becomes
                // 270° after the next line.
                var deg = Math.toDegrees(orientation[0].toDouble()).toFloat()
                if (deg < 0) deg += 360f
                azimuth = deg
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        if (sm != null && rot != null) sm.registerListener(listener, rot, SensorManager.SENSOR_DELAY_UI)
        onDispose { sm?.unregisterListener(listener) }
    }

    // Adding 360 before the modulo keeps the result non-negative. For a bearing of 120 and an
    // azimuth of 300: (120 - 300 + 360) % 360 = 180, so the needle points straight down.
    val needleRotation = ((qiblaBearing - azimuth) + 360f) % 360f
    val primary = MaterialTheme.colorScheme.primary
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(stringResource(R.string.qibla_title)) }, navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        })
        Text(
            stringResource(R.string.qibla_hint, prefs.cityName),
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        // toInt truncates, so a bearing of 118.9 is shown as 118.
        Text(
            stringResource(R.string.qibla_bearing, qiblaBearing.toInt()),
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            style = MaterialTheme.typography.titleLarge,
            color = primary,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        Canvas(Modifier.size(260.dp).align(Alignment.CenterHorizontally)) {
            // The radius is half the shorter side of the canvas, so the ring fits the 260.dp
            // square.
            val r = size.minDimension / 2f
            val c = Offset(size.width / 2f, size.height / 2f)
            val ringColor = onSurfaceVariant.copy(alpha = 0.25f)
            drawCircle(ringColor, radius = r, center = c, style = Stroke(width = 8f))
            drawCircle(onSurfaceVariant.copy(alpha = 0.15f), radius = r * 0.08f, center = c)
            // At 0 degrees the needle points straight up, and positive angles turn it clockwise.
            // The needle meets the fixed top marker when the azimuth equals the Qibla bearing.
            rotate(degrees = needleRotation, pivot = c) {
                // The tip sits 78% of the radius above the centre, inside the 92% ring position of
                // the top marker.
                val tipY = c.y - r * 0.78f
                drawLine(primary, start = c, end = Offset(c.x, tipY), strokeWidth = 10f, cap = StrokeCap.Round)
                drawCircle(primary, radius = 14f, center = Offset(c.x, tipY))
            }
            // Fixed marker at the top of the dial
            drawCircle(Color(0xFFA8905C), radius = 6f, center = Offset(c.x, c.y - r * 0.92f))
        }
        Text(
            stringResource(R.string.qibla_align),
            Modifier.fillMaxWidth().padding(24.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

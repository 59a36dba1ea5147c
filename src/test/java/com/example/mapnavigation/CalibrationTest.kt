/*
 * Robolectric tests of point calibration and track recording, driven through the menu with a fake
 * receiver fed GGA lines. The NTRIP settings point at a port where nothing listens, so only the
 * Bluetooth link comes up and the NTRIP thread just reports its connection error.
 */
package com.example.mapnavigation

import android.graphics.Color
import android.location.Location
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.location.LocationResult
import com.google.gson.Gson
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.layer.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalibrationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * ServerSocket(0) takes a free port and use closes it at once, leaving nothing listening
     * there.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    /**
     * Pushes a phone location straight into the activity's location callback, bypassing the
     * location provider.
     */
    private fun phoneFix(app: androidx.test.core.app.ActivityScenario<MainActivity>, latitude: Double) = app.onActivity {
        it.locationCallback!!.onLocationResult(LocationResult.create(listOf(Location("fused").apply {
            this.latitude = latitude; longitude = 127.0; bearing = 45f
        })))
    }

    @Test
    fun calibrationToAPoiMovesTheNextReceiverFixOntoItUntilReset() {
        // The POI lies 0.00008983° north of the phone position 37.5. At about 111 km per degree
        // that is roughly 10 m, the cal_offset_y checked below.
        val poi = SerializablePoiPoint("기준점", SerializableLocation(37.50008983, 127.0, 0.0, 0L, 0f, 0f), 0)
        prefs.edit().putString("pois", Gson().toJson(listOf(poi))).commit()
        val socket = saveReceiverSettings(closedPort)
        val app = launchApp()
        phoneFix(app, 37.5)
        compose.waitForIdle()
        assertEquals(LatLong(37.5, 127.0), app.currentPosition())

        compose.menu("점보정")
        compose.onNodeWithText("기준점").performClick()
        assertEquals("점보정 완료: 기준점에 맞춰졌습니다.", ShadowToast.getTextOfLatestToast())
        assertEquals(10.0f, prefs.getFloat("cal_offset_y", 0f), 0.05f)

        compose.menu("재연결")
        waitUntil("receiver") { compose.shows("블루투스: 연결됨") }
        // 3730.0000 parses to 37.5, the latitude the calibration was taken at, so the shifted
        // position should land exactly on the POI.
        socket.feed(gga("3730.0000"))
        waitUntil("calibrated fix") { Math.abs(app.currentPosition().latitude - 37.50008983) < 1e-7 }
        // 接收器連線時手機定位不改目前位置
        phoneFix(app, 37.6)
        compose.waitForIdle()
        assertEquals(37.50008983, app.currentPosition().latitude, 1e-7)

        compose.menu("점보정 해제")
        assertFalse(prefs.getBoolean("is_calibrated", true))
        assertEquals(0f, prefs.getFloat("cal_offset_y", 1f))
        // 3730.0600 is 37 + 30.06/60 = 37.501, which is expected unchanged now that calibration is
        // reset.
        socket.feed(gga("3730.0600"))
        waitUntil("uncalibrated fix") { Math.abs(app.currentPosition().latitude - 37.501) < 1e-9 }
        app.finish()
    }

    @Test
    fun recordingTakesFixesNoCloserThanTheIntervalUntilStopped() {
        val socket = saveReceiverSettings(closedPort)
        val app = launchApp()
        compose.menu("재연결")
        waitUntil("receiver") { compose.shows("블루투스: 연결됨") }
        // Counts the points of the red polyline, which the test treats as the recording track.
        fun recorded() = app.mapLayers().filterIsInstance<Polyline>().singleOrNull { it.paintStroke.color == Color.RED }?.latLongs?.size ?: 0

        compose.menu("기록 시작")
        // Both positions arrive in one burst. Only one is recorded because the second comes within
        // the recording interval of the first.
        socket.feed(gga("3730.0000"), gga("3730.0010"))
        waitUntil("second fix") { app.currentPosition().latitude > 37.50001 }
        assertEquals(1, recorded())
        // Sleeping past the interval lets the next position be recorded.
        Thread.sleep(1100)
        socket.feed(gga("3730.0020"))
        waitUntil("third fix") { recorded() == 2 }

        compose.menu("기록 중지")
        // Stopping needs a confirmation click.
        compose.onNodeWithText("중지").performClick()
        Thread.sleep(1100)
        socket.feed(gga("3730.0030"))
        // After stopping, a new position still moves the marker, but the recorded count stays at
        // 2.
        waitUntil("fourth fix") { app.currentPosition().latitude > 37.50004 }
        assertEquals(2, recorded())
        compose.onNodeWithText("메뉴").performClick()
        compose.onNodeWithText("기록 시작").assertExists()
        app.finish()
    }
}

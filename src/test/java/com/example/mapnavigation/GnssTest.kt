/*
 * Drives the app under Robolectric with the NtripCaster program running as a child process on a
 * free loopback port and a shadowed Bluetooth socket as the receiver. NMEA text is pushed into the
 * socket's input feeder, RTCM arriving at its output sink is compared with the file the caster
 * serves, and closing the feeder simulates losing the receiver.
 */
package com.example.mapnavigation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GnssTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun receiverFixesAndCasterCorrectionsFlowThroughReconnect() {
        // Each byte is its index times 7, truncated to a byte, so a reordered or dropped block
        // shows up in the array comparison below.
        val rtcm = ByteArray(300) { (it * 7).toByte() }
        val rtcmFile = File(folder.root, "corrections.rtcm").apply { writeBytes(rtcm) }
        val port = ServerSocket(0).use { it.localPort }
        val caster = ProcessBuilder("java", "stubs/NtripCaster.java", "$port", "MP", "user", "pw", rtcmFile.path).redirectErrorStream(true).start()
        try {
            // Waits for the caster's listening line so reconnecting cannot beat its bind; stderr
            // is merged, so a launch error also ends this wait.
            caster.inputStream.bufferedReader().readLine()
            val socket = saveReceiverSettings(port)
            val app = launchApp()
            compose.menu("재연결")
            waitUntil("both links") { compose.shows("블루투스: 연결됨 (MYGPS-01)") && compose.shows("NTRIP: 연결됨") }

            socket.feed("\$GNGST,010203.00,0.5,0.01,0.01,0,0.02,0.02,0.03*6A", gga("3730.0000"))
            waitUntil("RTK status") { compose.shows("RTK: 고정(FIX) (12 위성)") }
            // 3730.0000 is degrees and minutes, 37 + 30/60 = 37.5.
            assertEquals(LatLong(37.5, 127.0), app.currentPosition())

            val received = java.io.ByteArrayOutputStream()
            val sink = shadowOf(socket).outputStreamSink
            // The 300 bytes arrive as a 256-byte block and, 200 ms later, a 44-byte one, so the
            // sink is drained until all are in.
            waitUntil("RTCM at the receiver") {
                while (sink.available() > 0) received.write(sink.read())
                received.size() >= rtcm.size
            }
            assertArrayEquals(rtcm, received.toByteArray())
            compose.menu("NTRIP 원본 데이터")
            compose.onNodeWithText(gga("3730.0000")).assertExists()
            compose.onNodeWithText("44 bytes: ", substring = true).assertExists()
            compose.onNodeWithText("확인").performClick()

            // GST 偏差合成超過 30 m 的定位被丟棄
            socket.feed("\$GNGST,010204.00,0.5,40,40,0,40.0,40.0,3*6A", gga("3731.0000"))
            // No screen change marks a dropped fix, so a fixed wait is used; 3731.0000 would have
            // moved the latitude to about 37.5167.
            Thread.sleep(200)
            compose.waitForIdle()
            assertEquals(LatLong(37.5, 127.0), app.currentPosition())

            shadowOf(socket).inputStreamFeeder.close()
            waitUntil("lost link") { compose.shows("블루투스: 연결 끊김") && compose.shows("NTRIP: 연결 끊김") }
            compose.onNodeWithText("블루투스/NTRIP 연결").assertExists()
            app.finish()
        } finally {
            // The caster's accept loop never ends, so the process is destroyed even when an
            // assertion fails.
            caster.destroy()
        }
    }

    @Test
    fun reconnectRefusesMissingSettingsAndOtherReceivers() {
        bondedReceiver("OTHER-GPS")
        val app = launchApp()
        compose.menu("재연결")
        assertEquals("NTRIP 설정이 완료되지 않았습니다.", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("○ OTHER-GPS (00:11:22:33:44:55)").performClick()
        compose.onNodeWithText("서버").performTextInput("127.0.0.1")
        compose.onNodeWithText("마운트포인트").performScrollTo().performTextInput("MP")
        compose.onNodeWithText("연결").performClick()
        compose.waitForIdle()
        // The settings and chosen device are stored even though the connection is refused because
        // the device is not a MYGPS one.
        assertEquals("저장된 장치가 MYGPS 제품이 아닙니다.", ShadowToast.getTextOfLatestToast())
        assertEquals("127.0.0.1", prefs.getString("ntrip_server", null))
        assertEquals("00:11:22:33:44:55", prefs.getString("last_bt_device_address", null))
        compose.onNodeWithText("● OTHER-GPS (00:11:22:33:44:55)").assertExists()
        app.finish()
    }
}

/*
 * Helpers for Robolectric tests that launch MainActivity, drive its Compose menu, answer its
 * document picker, inspect the Mapsforge layers and fake a bonded Bluetooth receiver. A test calls
 * launchApp, performs menu actions, then uses waitUntil so background jobs can post back to the
 * main looper, and calls finish at the end. Receiver settings are written to the same preferences
 * before launching.
 */
package com.example.mapnavigation

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.UUID
import org.junit.Assert.fail
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.overlay.Circle
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// 以 Robolectric 啟動 MainActivity 並操作其畫面的共用工具

val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("map_navigation", 0)

// 兩個音效、權限都備妥後啟動 App
fun launchApp(): ActivityScenario<MainActivity> {
    // Registers both sound resources with ShadowMediaPlayer so the app can prepare them during the
    // test.
    listOf(R.raw.rtk_fix, R.raw.disconnected).forEach {
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://com.example.mapnavigation/$it"), ShadowMediaPlayer.MediaInfo(100, 0))
    }
    // Permissions are granted up front so no permission request interrupts the launch.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * onActivity runs synchronously on the main thread, so a is set before it is returned.
 */
val ActivityScenario<MainActivity>.activity: MainActivity
    get() { var a: MainActivity? = null; onActivity { a = it }; return a!! }

/**
 * The item is scrolled into view because the menu can be longer than the screen, and waitForIdle
 * lets the tap recompose.
 */
fun ComposeTestRule.menu(label: String) {
    onNodeWithText("메뉴").performClick()
    onNodeWithText(label).performScrollTo().performClick()
    waitForIdle()
}

// 文件選擇器以 file:// Uri 回覆，回傳建議的檔名
fun ActivityScenario<MainActivity>.answerPicker(file: File): String? {
    val shadow = shadowOf(activity)
    // Throws if the app has not started an activity for a result.
    val started = shadow.nextStartedActivityForResult ?: throw AssertionError("no document picker started")
    // Delivering RESULT_OK with the file Uri drives the app's result callback as if a document had
    // been chosen.
    onActivity { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    return started.intent.getStringExtra(Intent.EXTRA_TITLE)
}

// 等背景執行緒的工作回到主執行緒
fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Polls every 20 ms and idles the main looper each round, so posted toasts and state changes
    // run. The assertion fails with the given name once timeoutMs has passed.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun ActivityScenario<MainActivity>.mapLayers(): List<Layer> {
    // Searches the view tree depth first. mapLayers throws if no MapView is found.
    fun find(view: android.view.View): MapView? = view as? MapView
        ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(activity.window.decorView)!!.layerManager.layers.toList()
}

// 關閉 Activity 後讓主執行緒跑完，免得之後的 Compose 測試卡住
fun ActivityScenario<MainActivity>.finish() {
    close()
    shadowOf(Looper.getMainLooper()).idle()
}

// 已配對的藍牙接收器；程式與測試拿到同一個 socket
fun bondedReceiver(name: String, address: String = "00:11:22:33:44:55"): BluetoothSocket {
    // The device is marked as bonded so the app can find it among paired devices by its address.
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    shadowOf(adapter).setBondedDevices(setOf(device))
    return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
}

fun BluetoothSocket.feed(vararg lines: String) = lines.forEach {
    // Each line gets CRLF so the app's line reader splits it, and the flush makes it readable at
    // once.
    shadowOf(this).inputStreamFeeder.write("$it\r\n".toByteArray())
    shadowOf(this).inputStreamFeeder.flush()
}

/**
 * Matches substrings, so a status line with extra text after it still counts.
 */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

// 目前位置：最後畫上的圓（還沒有位置時為 0, 0）
fun ActivityScenario<MainActivity>.currentPosition(): LatLong = mapLayers().filterIsInstance<Circle>().lastOrNull()?.position ?: LatLong(0.0, 0.0)

// reconnect 讀取的設定：MYGPS 接收器與 127.0.0.1 上的基準站
fun saveReceiverSettings(port: Int): BluetoothSocket {
    // commit is used rather than apply, so the values are stored before the app starts reading
    // them.
    prefs.edit().putString("last_bt_device_address", "00:11:22:33:44:55").putString("ntrip_server", "127.0.0.1")
        .putString("ntrip_port", "$port").putString("ntrip_user", "user").putString("ntrip_password", "pw")
        .putString("ntrip_mountpoint", "MP").commit()
    return bondedReceiver("MYGPS-01")
}

/**
 * Quality 4, 12 satellites, HDOP 0.8, altitude 45.0 and longitude 127°E are fixed; only the
 * latitude varies, e.g. 3730.0000 gives 37.5. parseGga drops the checksum, so the constant one is
 * never checked.
 */
fun gga(latitude: String) = "\$GNGGA,010203.00,$latitude,N,12700.0000,E,4,12,0.8,45.0,M,0.0,M,,*5C"

package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun setLastRecordingTime(lastRecordingTime: MutableState<Long>, value: Long) {
    lastRecordingTime.value = value
}

fun getLastGngga(lastGngga: MutableState<String>) = lastGngga.value
private fun setLastGngga(lastGngga: MutableState<String>, value: String) { lastGngga.value = value }

fun getLastRtcm(lastRtcm: MutableState<String>) = lastRtcm.value
private fun setLastRtcm(lastRtcm: MutableState<String>, value: String) { lastRtcm.value = value }

private fun onBluetoothDisconnected(
    disconnectedPlayer: MediaPlayer, isBluetoothConnected: MutableState<Boolean>, isNtripConnected: MutableState<Boolean>,
    bluetoothStatus: MutableState<String>, ntripStatus: MutableState<String>, showBluetoothDialog: MutableState<Boolean>
) {
    // Losing Bluetooth also marks NTRIP as disconnected. The dialog opened at the end prompts the
    // user to pick a device again.
    setBluetoothConnected(isBluetoothConnected, false)
    setNtripConnected(isNtripConnected, false)
    // The isPlaying check avoids restarting a clip that is already playing.
    if (!disconnectedPlayer.isPlaying) disconnectedPlayer.start()
    setBluetoothStatus(bluetoothStatus, "블루투스: 연결 끊김")
    setNtripStatus(ntripStatus, "NTRIP: 연결 끊김")
    setShowBluetoothDialog(showBluetoothDialog, true)
}

// Statuses that mention Bluetooth update the Bluetooth state; everything else is treated as NTRIP status.
private fun onBluetoothStatusChanged(
    bluetoothStatus: MutableState<String>,
    isBluetoothConnected: MutableState<Boolean>,
    ntripStatus: MutableState<String>,
    isNtripConnected: MutableState<Boolean>,
    status: String
) {
    if (status.contains("블루투스", ignoreCase = true) || status.contains("Bluetooth", ignoreCase = true)) {
        setBluetoothStatus(bluetoothStatus, status)
        // Only the connected and disconnected texts change the flag. Other Bluetooth statuses
        // leave it as it was.
        if (status.contains("연결됨")) setBluetoothConnected(isBluetoothConnected, true)
        else if (status.contains("해제됨") || status.contains("종료")) setBluetoothConnected(isBluetoothConnected, false)
    } else {
        setNtripStatus(ntripStatus, status)
        // This path can clear the NTRIP flag but never sets it.
        if (status.contains("해제됨") || status.contains("종료")) setNtripConnected(isNtripConnected, false)
    }
}

private fun onNmeaData(
    gngstData: MutableMap<String, Float>, rtkFixPlayer: MediaPlayer,
    lastKnownBearing: MutableState<Float>, calibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>, calOffsetY: MutableState<Float>,
    currentLocation: MutableState<Location>, recording: MutableState<Boolean>,
    recordingTrack: MutableState<List<Location>>, lastRecordingTime: MutableState<Long>,
    recordingInterval: MutableState<Float>, ntripStatus: MutableState<String>, rtkFixPlayed: MutableState<Boolean>,
    nmeaData: NmeaData
) {
    val lat = nmeaData.latitude
    val lon = nmeaData.longitude
    // A position of exactly (0, 0) is treated as no fix.
    if (lat != null && lon != null && (lat != 0.0 || lon != 0.0)) {
        val latStdDev = gngstData["latStdDev"]
        val lonStdDev = gngstData["lonStdDev"]
        // Prefer the horizontal error from the GST standard deviations, fall back to HDOP.
        val accuracy = if (latStdDev != null && lonStdDev != null && latStdDev > 0 && lonStdDev > 0) {
            // Horizontal error is the root-sum-square of the two deviations. For example, 0.03 and
            // 0.04 give 0.05.
            kotlin.math.sqrt(latStdDev.pow(2) + lonStdDev.pow(2))
        } else { nmeaData.hdop?.toFloat() ?: 999f }

        // Fixes whose estimated error is above 30 are dropped without touching any state. With
        // neither GST deviations nor HDOP the accuracy is 999, so such fixes are always discarded.
        if (!(accuracy > 30.0f)) {
            var newLocation = Location("NMEA").apply {
                this.latitude = lat
                this.longitude = lon
                this.altitude = nmeaData.altitude ?: 0.0
                this.accuracy = accuracy
                this.time = System.currentTimeMillis()
                // The NMEA position has no heading, so the last known bearing is carried over.
                this.bearing = getLastKnownBearing(lastKnownBearing)
            }

            if (isCalibrationEnabled(calibrationEnabled)) {
                // Calibration is applied before the location is stored or recorded, so the live
                // position and the track share the same offset.
                newLocation = applyCalibration(newLocation, getCalOffsetX(calOffsetX), getCalOffsetY(calOffsetY))
            }

            setCurrentLocation(currentLocation, newLocation)

            if (isRecording(recording)) {
                val now = System.currentTimeMillis()
                // The interval is in seconds and is scaled to milliseconds, so 2.5 becomes 2500
                // ms. The first point is always taken when the track is empty.
                if (getRecordingTrack(recordingTrack).isEmpty() || (now - getLastRecordingTime(lastRecordingTime)) >= getRecordingInterval(recordingInterval) * 1000) {
                    setRecordingTrack(recordingTrack, getRecordingTrack(recordingTrack) + newLocation)
                    setLastRecordingTime(lastRecordingTime, now)
                }
            }

            val fixDesc = NtripClient.getFixQualityDescription(nmeaData.fixQuality)
            val statusMessage = "RTK: $fixDesc (${nmeaData.satellites} 위성)"
            // The status is only overwritten while it shows the connected text or an earlier RTK
            // message. Disconnect or error texts stay visible.
            if (getNtripStatus(ntripStatus).contains("연결됨") || getNtripStatus(ntripStatus).contains("RTK")) {
                setNtripStatus(ntripStatus, statusMessage)
            }
            // The fix sound plays once until rtkFixPlayed is reset elsewhere. The isPlaying check
            // keeps a running clip from restarting.
            if (fixDesc == "고정(FIX)" && !getRtkFixPlayed(rtkFixPlayed)) {
                if (!rtkFixPlayer.isPlaying) rtkFixPlayer.start()
                setRtkFixPlayed(rtkFixPlayed, true)
            }
        }
    }
}

private fun onNmeaSentence(
    gngstData: MutableMap<String, Float>, lastGngga: MutableState<String>, sentence: String
) {
    // The GGA sentence is trimmed so trailing line endings are not kept.
    if (sentence.startsWith("\$GPGGA") || sentence.startsWith("\$GNGGA")) setLastGngga(lastGngga, sentence.trim())
    if (sentence.startsWith("\$GNGST") || sentence.startsWith("\$GPGST")) {
        // The checksum after '*' is cut off first. In a GST sentence, fields 6 and 7 are the
        // latitude and longitude error deviations. An unparseable field is stored as 0, which
        // makes onNmeaData fall back to HDOP because of its "> 0" check.
        val fields = sentence.split("*")[0].split(",")
        if (fields.size >= 8) {
            gngstData["latStdDev"] = fields[6].toFloatOrNull() ?: 0f
            gngstData["lonStdDev"] = fields[7].toFloatOrNull() ?: 0f
        }
    }
}

fun reconnect(
    sharedPrefs: SharedPreferences, context: Context, ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks, showBluetoothDialog: MutableState<Boolean>
) {
    val lastDeviceAddress = sharedPrefs.getString("last_bt_device_address", null)
    val ntripServer = sharedPrefs.getString("ntrip_server", "") ?: ""
    val ntripPort = sharedPrefs.getString("ntrip_port", "2101") ?: "2101"
    val ntripUser = sharedPrefs.getString("ntrip_user", "") ?: ""
    val ntripPassword = sharedPrefs.getString("ntrip_password", "") ?: ""
    val ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", "") ?: ""

    // A saved device, server and mountpoint are required. User and password may be empty, and the
    // port defaults to 2101.
    if (lastDeviceAddress != null && ntripServer.isNotBlank() && ntripMountpoint.isNotBlank()) {
        // The adapter is null on devices without Bluetooth. That case lands in the not-found
        // branch.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val bondedDevice = bluetoothAdapter?.bondedDevices?.find { it.address == lastDeviceAddress }

        if (bondedDevice != null) {
            // The device name is checked before any connection is attempted.
            if (!isMyGpsDevice(bondedDevice.name)) {
                Toast.makeText(context, "저장된 장치가 MYGPS 제품이 아닙니다.", Toast.LENGTH_SHORT).show()
                setShowBluetoothDialog(showBluetoothDialog, true)
                return
            }
            // A non-numeric port skips the connection without a message or dialog.
            val port = ntripPort.toIntOrNull()
            if (port != null) {
                Toast.makeText(context, "마지막 장치에 다시 연결합니다: ${bondedDevice.name}", Toast.LENGTH_SHORT).show()
                // Bluetooth is started before NTRIP, and both use the same callbacks.
                ntripClient.connectBluetooth(bondedDevice, ntripConnectionCallbacks)
                ntripClient.connect(ntripServer, port, ntripUser, ntripPassword, ntripMountpoint, ntripConnectionCallbacks)
            }
        } else {
            Toast.makeText(context, "저장된 장치를 찾을 수 없습니다. 설정을 확인하세요.", Toast.LENGTH_SHORT).show()
            setShowBluetoothDialog(showBluetoothDialog, true)
        }
    } else {
        Toast.makeText(context, "NTRIP 설정이 완료되지 않았습니다.", Toast.LENGTH_SHORT).show()
        setShowBluetoothDialog(showBluetoothDialog, true)
    }
}

private fun DisposableEffectScope.registerLocationUpdates(
    fusedLocationClient: FusedLocationProviderClient,
    locationCallback: LocationCallback
): DisposableEffectResult {
    val priority = Priority.PRIORITY_HIGH_ACCURACY
    // High-accuracy updates are requested every 1000 ms. They are delivered on the main looper, so
    // the callback runs on the main thread.
    val locationRequest = LocationRequest.Builder(priority, 1000L).build()
    fusedLocationClient.requestLocationUpdates(
        locationRequest, locationCallback, Looper.getMainLooper()
    )
    // Updates are removed when the effect leaves composition or its keys change.
    return onDispose { fusedLocationClient.removeLocationUpdates(locationCallback) }
}

private fun CoroutineScope.onSaveProjectPicked(
    sharedPrefs: SharedPreferences, gson: Gson,
    context: Context, previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<POI>>, projectName: MutableState<String?>, epsgCode: MutableState<Int>,
    mapOffsetX: MutableState<Float>, mapOffsetY: MutableState<Float>, altitudeOffset: MutableState<Double>,
    calibrationEnabled: MutableState<Boolean>, calOffsetX: MutableState<Float>, calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>, mapFileUri: MutableState<Uri?>, mapThemeUri: MutableState<Uri?>,
    mapType: MutableState<MapType>, uri: Uri?
) {
    // A null uri means the picker returned nothing, so no work is launched.
    uri?.let {
        // File work runs on the IO dispatcher, off the main thread.
        launch(Dispatchers.IO) {
            saveProject(
                sharedPrefs = sharedPrefs, gson = gson, context = context, uri = it,
                previousTrack = previousTrack, recordingTrack = recordingTrack, poiList = poiList,
                projectName = projectName, epsgCode = epsgCode, mapOffsetX = mapOffsetX,
                mapOffsetY = mapOffsetY, altitudeOffset = altitudeOffset,
                calibrationEnabled = calibrationEnabled, calOffsetX = calOffsetX, calOffsetY = calOffsetY,
                recordingInterval = recordingInterval, mapUri = mapFileUri, themeUri = mapThemeUri,
                mapType = mapType
            )
        }
    }
}

private fun CoroutineScope.onLoadProjectPicked(
    context: Context, gson: Gson, sharedPrefs: SharedPreferences,
    projectName: MutableState<String?>, epsgCode: MutableState<Int>, mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>, altitudeOffset: MutableState<Double>, calibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>, calOffsetY: MutableState<Float>, recordingInterval: MutableState<Float>,
    previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>, poiList: MutableState<List<POI>>,
    mapFileUri: MutableState<Uri?>, mapThemeUri: MutableState<Uri?>, mapType: MutableState<MapType>, uri: Uri?
) {
    uri?.let {
        launch(Dispatchers.IO) {
            loadProject(
                context, it, gson, sharedPrefs, projectName, epsgCode, mapOffsetX, mapOffsetY,
                altitudeOffset, calibrationEnabled, calOffsetX, calOffsetY, recordingInterval,
                previousTrack, recordingTrack, poiList, mapFileUri, mapThemeUri, mapType
            )
        }
    }
}

private fun CoroutineScope.onExportTrackPicked(
    context: Context, previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>, uri: Uri?
) {
    uri?.let {
        launch(Dispatchers.IO) {
            exportTrack(context, it, previousTrack, recordingTrack)
        }
    }
}

private fun CoroutineScope.onSavePoiGpxPicked(
    context: Context, poiList: MutableState<List<POI>>, uri: Uri?
) {
    uri?.let {
        launch(Dispatchers.IO) {
            savePoiGpx(context, it, poiList)
        }
    }
}

private fun CoroutineScope.onSavePoiCsvPicked(
    context: Context, poiList: MutableState<List<POI>>, epsgCode: MutableState<Int>, uri: Uri?
) {
    uri?.let {
        launch(Dispatchers.IO) {
            savePoiCsv(context, it, poiList, epsgCode)
        }
    }
}

private fun CoroutineScope.onSaveDxfPicked(
    context: Context, previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<POI>>, dxfEpsg: MutableState<Int>, dxfTextSize: MutableState<Double>,
    dxfTrackColor: MutableState<Int>, dxfPointColor: MutableState<Int>, dxfTextColor: MutableState<Int>, uri: Uri?
) {
    uri?.let {
        launch(Dispatchers.IO) {
            saveDxf(
                context, it, previousTrack, recordingTrack, poiList, dxfEpsg, dxfTextSize,
                dxfTrackColor, dxfPointColor, dxfTextColor
            )
        }
    }
}

private fun CoroutineScope.onLoadGpxPicked(
    context: Context, previousTrack: MutableState<List<Location>>, poiList: MutableState<List<POI>>, uri: Uri?
) {
    uri?.let {
        launch(Dispatchers.IO) {
            loadGpx(context, it, previousTrack, poiList)
        }
    }
}

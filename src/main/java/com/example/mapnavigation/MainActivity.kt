/*
 * Runs a Compose map screen that draws an offline mapsforge map with reference shapes, tracks,
 * points of interest and the current position. Positions come from the phone's fused location or
 * from NMEA data sent by a Bluetooth receiver that also uses NTRIP. MainActivity hosts MainScreen,
 * which remembers all screen state as MutableState objects and passes them to top-level helpers
 * and small get/set wrappers. Receiver callbacks are posted to a main-looper Handler before they
 * touch state, and file pickers hand their URIs to coroutines on Dispatchers.IO. Tracks, points of
 * interest and map type are saved to SharedPreferences on ON_STOP and read back on first
 * composition, while calibration and connection settings are written as soon as they change.
 */
package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.cos
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.cache.TileCache
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.StreamRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes

/**
 * Builds the body of MainScreen's DisposableEffect. It adds one observer to the owner's lifecycle
 * and returns a result that removes it. When the effect key changes, Compose disposes the old
 * effect before running the new one, so a new owner never gets an extra observer that would save
 * the same state again.
 */
private fun lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    gson: Gson,
    sharedPrefs: SharedPreferences,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    mapType: MutableState<MapType>,
    disposableScope: DisposableEffectScope
): DisposableEffectResult {

    // Every lifecycle event is forwarded, but only ON_STOP does anything. The MutableState holders
    // are captured rather than their values, so the save reads what they hold at stop time, not at
    // registration.
    val observer = LifecycleEventObserver { owner, event ->
        handleLifecycleEvent(
            gson, sharedPrefs, previousTrack, recordingTrack, poiList, mapType, owner, event
        )
    }
    lifecycleOwner.lifecycle.addObserver(observer)

    // Compose runs this when the effect leaves composition or its key changes, which detaches the
    // observer from that lifecycle.
    return disposableScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

// 在 ON_STOP 時將軌跡、興趣點與地圖類型存入 SharedPreferences
private fun handleLifecycleEvent(
    gson: Gson,
    sharedPrefs: SharedPreferences,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    mapType: MutableState<MapType>,
    lifecycleOwner: LifecycleOwner,
    event: Lifecycle.Event
) {
    // ON_STOP arrives each time the activity leaves the screen, so this save runs on every
    // backgrounding, not only on exit. Any other event passes through with no effect.
    if (event == Lifecycle.Event.ON_STOP) {
        val currentPrevious = getPreviousTrack(previousTrack)
        val currentRecording = getRecordingTrack(recordingTrack)

        // The previous and the in-progress track are joined in that order under one key.
        // MainScreen restores "tracks" into previousTrack only, so a recording still running at
        // stop comes back next launch as part of the previous track. Example: 120 previous points
        // plus 30 recorded points are saved as 150 and reload as a 150-point previous track.
        val allTrackPoints = currentPrevious + currentRecording
        // Each Location is copied field by field into SerializableLocation so Gson sees plain
        // fields. The provider is not kept, and toLocation later restores every point with the
        // provider "saved".
        val serializableList = ArrayList<SerializableLocation>(allTrackPoints.size)
        for (loc in allTrackPoints) {
            serializableList.add(SerializableLocation(loc.latitude, loc.longitude, loc.altitude, loc.time, loc.accuracy, loc.bearing))
        }

        val json = gson.toJson(serializableList)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the stop callback is not blocked. The three editors in this method each schedule
        // their own write.
        sharedPrefs.edit().putString("tracks", json).apply()

        val currentPois = getPoiList(poiList)

        // Each PoiPoint keeps its name and icon index unchanged, while its Location goes through
        // the same six-field conversion as track points.
        val serializablePois = ArrayList<SerializablePoiPoint>(currentPois.size)
        for (poi in currentPois) {
            serializablePois.add(SerializablePoiPoint(poi.name, SerializableLocation(poi.location.latitude, poi.location.longitude, poi.location.altitude, poi.location.time, poi.location.accuracy, poi.location.bearing), poi.iconIndex))
        }

        val poiJson = gson.toJson(serializablePois)
        sharedPrefs.edit().putString("pois", poiJson).apply()

        // The enum constant's name is stored, and MainScreen reads it back with MapType.valueOf.
        // Renaming a constant therefore changes which stored names match.
        sharedPrefs.edit().putString("map_type", getMapType(mapType).name).apply()
    }
}

// --- DXF 點位顏色狀態 ---
internal fun getDxfPointColor(dxfPointColor: MutableState<Int>): Int { return dxfPointColor.value }
/**
 * These wrappers let the helpers read and write a MutableState passed in as an argument, without
 * property delegation. A read made during composition still subscribes the caller to
 * recomposition.
 */
private fun setDxfPointColor(dxfPointColor: MutableState<Int>, value: Int) { dxfPointColor.value = value }
// --- DXF 文字顏色與大小狀態 ---
internal fun getDxfTextColor(dxfTextColor: MutableState<Int>): Int { return dxfTextColor.value }
private fun setDxfTextColor(dxfTextColor: MutableState<Int>, value: Int) { dxfTextColor.value = value }

internal fun getDxfTextSize(dxfTextSize: MutableState<Float>): Float { return dxfTextSize.value }
private fun setDxfTextSize(dxfTextSize: MutableState<Float>, value: Float) { dxfTextSize.value = value }
// --- 選單與 EPSG 彈窗 ---
private fun getShowLoadMenu(showLoadMenu: MutableState<Boolean>): Boolean { return showLoadMenu.value }
private fun setShowLoadMenu(showLoadMenu: MutableState<Boolean>, value: Boolean) { showLoadMenu.value = value }

private fun getShowDxfEpsgDialog(showDxfEpsgDialog: MutableState<Boolean>): Boolean { return showDxfEpsgDialog.value }
private fun setShowDxfEpsgDialog(showDxfEpsgDialog: MutableState<Boolean>, value: Boolean) { showDxfEpsgDialog.value = value }

private fun getPendingDxfUri(pendingDxfUri: MutableState<Uri?>): Uri? { return pendingDxfUri.value }
private fun setPendingDxfUri(pendingDxfUri: MutableState<Uri?>, value: Uri?) { pendingDxfUri.value = value }
// 於背景執行緒讀取並解析 GeoJSON，將線與多邊形轉為參考圖層
private fun loadReferenceLineFromGeoJson(
    scope: CoroutineScope,
    context: Context,
    referenceLines: MutableState<List<StyledPolyline>>,
    referencePolygons: MutableState<List<StyledPolygon>>,
    uri: Uri
) {
    // The work runs on Dispatchers.IO in the caller's scope, and this function returns at once.
    // Leaving the composition that owns the scope cancels a load that is still running.
    scope.launch(Dispatchers.IO) {
        try {
            // If the content resolver returns no stream, the load ends silently, with no message
            // and no change to the layers.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@launch

            // The whole file is read into one string before parsing. The use blocks close both the
            // reader and the stream even if reading throws.
            val jsonString = inputStream.use { stream ->
                stream.bufferedReader().use { it.readText() }
            }

            // Results collect in local lists, so the shared state is replaced once, and only after
            // every feature has parsed. An exception in any feature leaves the earlier layers as
            // they were.
            val tempLines = ArrayList<StyledPolyline>()
            val tempPolygons = ArrayList<StyledPolygon>()

            // This local helper fills tempLines and tempPolygons through the closure. A feature
            // with no geometry object, or a geometry with no type or coordinates, throws out of
            // the whole load.
            fun processFeature(feature: JSONObject) {
                val geometry = feature.getJSONObject("geometry")
                // properties is optional. When it is absent, an empty object makes every style
                // lookup below take its default.
                val props = if (feature.has("properties")) feature.getJSONObject("properties") else JSONObject()
                // Geometry types other than the four handled below, such as Point, match no branch
                // and are skipped without error.
                val type = geometry.getString("type")
                val coords = geometry.getJSONArray("coordinates")

                // Each missing style key falls back on its own: green stroke, stroke width 5,
                // green fill and fill alpha 80 out of 255.
                val strokeStr = if (props.has("stroke")) props.getString("stroke") else "#00FF00"
                val strokeWidth = if (props.has("stroke-width")) props.getDouble("stroke-width").toFloat() else 5f
                val fillStr = if (props.has("fill")) props.getString("fill") else "#00FF00"
                // fill-opacity is a 0 to 1 fraction, scaled to an alpha byte and truncated by
                // toInt. For example, 0.5 gives 127 and 1.0 gives 255.
                val fillOpacity = if (props.has("fill-opacity")) (props.getDouble("fill-opacity") * 255).toInt() else 80

                // A color string that cannot be parsed becomes Color.GREEN through
                // parseGeoJsonColor instead of aborting the feature.
                val strokeColor = parseGeoJsonColor(strokeStr, Color.GREEN)
                val fillColorBase = parseGeoJsonColor(fillStr, Color.GREEN)
                // Only the fill takes the opacity. The stroke keeps the alpha of its own string,
                // which is fully opaque for a six-digit #RRGGBB value.
                val fillColor = Color.argb(fillOpacity, Color.red(fillColorBase), Color.green(fillColorBase), Color.blue(fillColorBase))

                // 多邊形只取外環（第一個 ring）
                when (type) {
                    "LineString" -> {
                        val pts = ArrayList<LatLong>()
                        for (i in 0 until coords.length()) {
                            val c = coords.getJSONArray(i)
                            // GeoJSON positions are [longitude, latitude, optional altitude].
                            // Index 1 therefore becomes the LatLong latitude and index 0 the
                            // longitude, and any third value is ignored. Example: [10.0, 20.0]
                            // becomes LatLong(20.0, 10.0).
                            pts.add(LatLong(c.getDouble(1), c.getDouble(0)))
                        }
                        tempLines.add(StyledPolyline(pts, strokeColor, strokeWidth))
                    }
                    "MultiLineString" -> {
                        // Each member line of a MultiLineString becomes its own StyledPolyline
                        // with the feature's shared stroke, so one feature can add several lines.
                        for (i in 0 until coords.length()) {
                            val lineCoords = coords.getJSONArray(i)
                            val pts = ArrayList<LatLong>()
                            for (j in 0 until lineCoords.length()) {
                                val c = lineCoords.getJSONArray(j)
                                pts.add(LatLong(c.getDouble(1), c.getDouble(0)))
                            }
                            tempLines.add(StyledPolyline(pts, strokeColor, strokeWidth))
                        }
                    }
                    "Polygon" -> {
                        // An empty coordinate array adds nothing, instead of throwing on
                        // getJSONArray(0). Inner rings (holes) after index 0 are never read.
                        if (coords.length() > 0) {
                            val ring = coords.getJSONArray(0)
                            val pts = ArrayList<LatLong>()
                            for (i in 0 until ring.length()) {
                                val c = ring.getJSONArray(i)
                                pts.add(LatLong(c.getDouble(1), c.getDouble(0)))
                            }
                            tempPolygons.add(StyledPolygon(pts, fillColor, strokeColor, strokeWidth))
                        }
                    }
                    "MultiPolygon" -> {
                        // Each member polygon gets its own StyledPolygon built from its outer
                        // ring, and all of them share the feature's fill and stroke.
                        for (i in 0 until coords.length()) {
                            val polyCoords = coords.getJSONArray(i)
                            if (polyCoords.length() > 0) {
                                val ring = polyCoords.getJSONArray(0)
                                val pts = ArrayList<LatLong>()
                                for (j in 0 until ring.length()) {
                                    val c = ring.getJSONArray(j)
                                    pts.add(LatLong(c.getDouble(1), c.getDouble(0)))
                                }
                                tempPolygons.add(StyledPolygon(pts, fillColor, strokeColor, strokeWidth))
                            }
                        }
                    }
                }
            }

            // The root must be an object with a features array. A bare Feature or Geometry at the
            // root throws here, and nothing is loaded.
            val rootObject = JSONObject(jsonString)
            val features = rootObject.getJSONArray("features")
            for (i in 0 until features.length()) {
                processFeature(features.getJSONObject(i))
            }

            // 解析完成後切換回主執行緒更新狀態
            withContext(Dispatchers.Main) {
                // Both lists are replaced, not appended to, so loading a second file drops the
                // shapes of the first. A file with an empty features array clears both layers.
                referenceLines.value = tempLines
                referencePolygons.value = tempPolygons
            }

        } catch (e: Exception) {
            // The failure is printed and shown to the user; the current layers stay unchanged.
            e.printStackTrace()
            showToast(context, "GeoJSON 불러오기 실패: ${e.message}")
        }
    }
}

// --- 藍牙與 NTRIP 狀態 ---
internal fun getIsBluetoothConnected(isBluetoothConnected: MutableState<Boolean>): Boolean { return isBluetoothConnected.value }
private fun setIsBluetoothConnected(isBluetoothConnected: MutableState<Boolean>, value: Boolean) { isBluetoothConnected.value = value }

internal fun getBluetoothStatus(bluetoothStatus: MutableState<String>): String { return bluetoothStatus.value }
private fun setBluetoothStatus(bluetoothStatus: MutableState<String>, value: String) { bluetoothStatus.value = value }
internal fun getNtripStatus(ntripStatus: MutableState<String>): String { return ntripStatus.value }
private fun setNtripStatus(ntripStatus: MutableState<String>, value: String) { ntripStatus.value = value }
internal fun getIsNtripConnected(isNtripConnected: MutableState<Boolean>): Boolean { return isNtripConnected.value }
private fun setIsNtripConnected(isNtripConnected: MutableState<Boolean>, value: Boolean) { isNtripConnected.value = value }

private fun getShowBluetoothDialog(showBluetoothDialog: MutableState<Boolean>): Boolean { return showBluetoothDialog.value }
internal fun setShowBluetoothDialog(showBluetoothDialog: MutableState<Boolean>, value: Boolean) { showBluetoothDialog.value = value }
// --- RTK 與記錄狀態 ---
private fun getRtkFixPlayed(rtkFixPlayed: MutableState<Boolean>): Boolean { return rtkFixPlayed.value }
/**
 * Guards the RTK FIX sound. onNmeaData sets this flag after the first FIX description, and nothing
 * in this file sets it back to false, so the sound plays at most once per MainScreen instance.
 */
private fun setRtkFixPlayed(rtkFixPlayed: MutableState<Boolean>, value: Boolean) { rtkFixPlayed.value = value }
/**
 * Time in milliseconds of the last point appended to recordingTrack. It is 0 until the first
 * point, which onNmeaData records anyway because the track is still empty.
 */
internal fun getLastRecordingTime(lastRecordingTime: MutableState<Long>): Long { return lastRecordingTime.value }

/**
 * Copies the dialog's choices into the shared DXF state, closes the dialog, then opens the save
 * picker. The state must be set first, because the picker's result callback passes these same
 * MutableState objects to saveDxf after the user picks a file.
 */
private fun onDxfConfirmed(
    saveDxfLauncher: ManagedActivityResultLauncher<String, *>,
    dxfEpsg: MutableState<String>,
    dxfTrackColor: MutableState<Int>,
    dxfPointColor: MutableState<Int>,
    dxfTextColor: MutableState<Int>,
    dxfTextSize: MutableState<Float>,
    showDxfSettingsDialog: MutableState<Boolean>,
    epsg: String,
    tCol: Int,
    pCol: Int,
    txtCol: Int,
    tSize: Float
) {
    dxfEpsg.value = epsg
    dxfTrackColor.value = tCol
    dxfPointColor.value = pCol
    dxfTextColor.value = txtCol
    dxfTextSize.value = tSize
    showDxfSettingsDialog.value = false
    
    // The suggested name is the current local time in yyyyMMdd_HHmmss form plus ".dxf". Locale.US
    // keeps the digits ASCII whatever the device language, and the user can still rename the file
    // in the picker.
    val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    val filename = sdf.format(java.util.Date()) + ".dxf"
    saveDxfLauncher.launch(filename)
}

/**
 * Turns calibration off and zeroes both offsets, in memory and in the preference keys MainScreen
 * reads at start, so the next launch also starts uncalibrated. Points already recorded with an
 * offset are not shifted back.
 */
private fun onCalibrationReset(
    sharedPrefs: SharedPreferences,
    context: Context,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>
) {
    isCalibrationEnabled.value = false
    calOffsetX.value = 0f
    calOffsetY.value = 0f
    sharedPrefs.edit()
        .putBoolean("is_calibrated", false)
        .putFloat("cal_offset_x", 0f)
        .putFloat("cal_offset_y", 0f)
        .apply()
    Toast.makeText(context, "점보정 해제되었습니다.", Toast.LENGTH_SHORT).show()
}

/**
 * Stores an east/north offset in meters so that later receiver positions land on the chosen point
 * of interest. The dialog closes whether or not a location was available.
 */
private fun onCalibrationPoiSelected(
    sharedPrefs: SharedPreferences,
    context: Context,
    currentLocation: MutableState<Location?>,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>,
    showCalibrationPoiDialog: MutableState<Boolean>,
    targetPoi: PoiPoint
) {
    val loc = currentLocation.value
    if (loc != null) {
        // When the position came from the receiver, onNmeaData has already applied the active
        // offset, so the remaining gap is added to the old offset. Example: old offset (2.0, -1.0)
        // m, and the POI still lies 0.5 m east and 0.3 m north, so the new total is (2.5, -0.7).
        val offset = calculateMeterOffset(loc, targetPoi.location)
        // 기존 보정 중이면 추가 보정, 아니면 새로 보정
        val newCalX = offset.first + if (isCalibrationEnabled.value) calOffsetX.value else 0f
        val newCalY = offset.second + if (isCalibrationEnabled.value) calOffsetY.value else 0f
        
        // The new offsets affect only positions built from later NMEA data; currentLocation itself
        // is not moved here.
        calOffsetX.value = newCalX
        calOffsetY.value = newCalY
        isCalibrationEnabled.value = true
        
        // These are the same keys MainScreen reads on start and onCalibrationReset clears.
        sharedPrefs.edit()
            .putFloat("cal_offset_x", calOffsetX.value)
            .putFloat("cal_offset_y", calOffsetY.value)
            .putBoolean("is_calibrated", true)
            .apply()
            
        Toast.makeText(context, "점보정 완료: ${targetPoi.name}에 맞춰졌습니다.", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "현재 위치를 수신할 수 없어 보정할 수 없습니다.", Toast.LENGTH_SHORT).show()
    }
    showCalibrationPoiDialog.value = false
}

// DXF 與專案設定可選的 EPSG 代碼
private val epsgs = listOf("5174", "5175", "5176", "5177", "5181", "5185", "5186", "5187", "5188", "5189")

/**
 * Edits a local copy of the five DXF settings and passes them to onConfirm together; nothing is
 * written back on dismiss. The initial values seed remember only on first composition, so later
 * changes to them are not picked up while the dialog stays shown.
 */
@Composable
fun DxfSettingsDialog(
    initialEpsg: String,
    initialTrackColor: Int,
    initialPointColor: Int,
    initialTextColor: Int,
    initialTextSize: Float,
    onDismissRequest: () -> Unit,
    onConfirm: (String, Int, Int, Int, Float) -> Unit
) {
    var selectedEpsg by remember { mutableStateOf(initialEpsg) }
    var trackColorInt by remember { mutableStateOf(initialTrackColor) }
    var pointColorInt by remember { mutableStateOf(initialPointColor) }
    var textColorInt by remember { mutableStateOf(initialTextColor) }
    // The text size is kept as the typed string so that partial input such as "2." can still be
    // edited. It is converted only on confirm.
    var textSizeStr by remember { mutableStateOf(initialTextSize.toString()) }
    
    var epsgExpanded by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("DXF 저장 설정") },
        text = {
            LazyColumn {
                // 1. EPSG Setting
                item {
                    Text("EPSG 설정")
                    Box {
                        // The button shows the selected code and opens the dropdown anchored to
                        // it. Choosing an item sets the code and closes the menu.
                        OutlinedButton(onClick = { epsgExpanded = true }) {
                            Text(selectedEpsg)
                        }
                        DropdownMenu(
                            expanded = epsgExpanded,
                            onDismissRequest = { epsgExpanded = false }
                        ) {
                            epsgs.forEach { code ->
                                DropdownMenuItem(
                                    text = { Text(code) },
                                    onClick = {
                                        selectedEpsg = code
                                        epsgExpanded = false
                                    }
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
                
                // 2. Text Size
                item {
                    // Any text is accepted while typing. On confirm, text that is not a number,
                    // such as "abc" or an empty field, silently becomes 2.0.
                    OutlinedTextField(
                        value = textSizeStr,
                        onValueChange = { textSizeStr = it },
                        label = { Text("텍스트 크기") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
                
                // 3. Track Color
                item {
                    // Each ColorPickerRow writes only its own local color. The values leave the
                    // dialog only through onConfirm.
                    ColorPickerRow("주행 경로(Track) 색상", trackColorInt) { trackColorInt = it }
                    Spacer(modifier = Modifier.height(8.dp))
                }
                
                // 4. Point Color
                item {
                    ColorPickerRow("생성 위치(Point) 색상", pointColorInt) { pointColorInt = it }
                    Spacer(modifier = Modifier.height(8.dp))
                }
                
                // 5. Text Color
                item {
                    ColorPickerRow("텍스트(Text) 색상", textColorInt) { textColorInt = it }
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val sizeVal = textSizeStr.toFloatOrNull() ?: 2.0f
                onConfirm(selectedEpsg, trackColorInt, pointColorInt, textColorInt, sizeVal)
            }) { Text("감정") }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) { Text("취소") }
        }
    )
}

// DXF 색상 번호(1~7) 선택 드롭다운
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorPickerRow(
    label: String,
    selectedColor: Int,
    onColorSelected: (Int) -> Unit
) {
    // The open state is local to each row, so two rows never share one open menu.
    var expanded by remember { mutableStateOf(false) }

    // Each pair maps a color number to its label. The number, not the label, is what
    // onColorSelected reports.
    val colorOptions = listOf(
        1 to "빨강 (1)",
        2 to "노랑 (2)",
        3 to "초록 (3)",
        4 to "하늘 (4)",
        5 to "파랑 (5)",
        6 to "보라 (6)",
        7 to "흰색 (7)"
    )

    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = label, style = MaterialTheme.typography.labelMedium)
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded }
        ) {
            // A value outside 1 to 7, such as 8 passed by a caller, shows as its bare number
            // instead of failing. It stays selected until the user picks an option.
            val selectedLabel = colorOptions.find { it.first == selectedColor }?.second ?: selectedColor.toString()

            // A read-only field used only to display the choice and to anchor the menu. menuAnchor
            // ties the menu's position to it.
            OutlinedTextField(
                value = selectedLabel,
                onValueChange = {},
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
            )
            
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Picking an entry reports its number and closes the menu in the same click.
                colorOptions.forEach { (value, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            onColorSelected(value)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}

// Shows the last GNGGA sentence and the last RTCM data received over NTRIP.
@Composable
fun NtripDataDialog(lastGngga: String, lastRtcm: String, onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = onDismissRequest) {
                Text("확인")
            }
        },
        title = {
            Text("NTRIP 원본 데이터")
        },
        text = {
            Column {
                Text("마지막 GNGGA:", fontWeight = FontWeight.Bold)
                // Both strings are shown as they are. The empty starting value from MainScreen
                // shows as a blank line.
                Text(lastGngga)
                Spacer(modifier = Modifier.height(16.dp))
                Text("마지막 RTCM:", fontWeight = FontWeight.Bold)
                // lastRtcm already holds the byte count and hex text built in onRtcmData. Only the
                // most recent message is kept.
                Text(lastRtcm)
            }
        }
    )
}

// Accessor helpers for the main screen's observable state.
// Each getter reads a MutableState delegate and each setter writes one.
internal fun getProjectName(projectName: MutableState<String>) = projectName.value
internal fun setProjectName(projectName: MutableState<String>, value: String) { projectName.value = value }

internal fun getMapUri(mapUri: MutableState<Uri?>) = mapUri.value
internal fun setMapUri(mapUri: MutableState<Uri?>, value: Uri?) { mapUri.value = value }

internal fun getThemeUri(themeUri: MutableState<Uri?>) = themeUri.value
internal fun setThemeUri(themeUri: MutableState<Uri?>, value: Uri?) { themeUri.value = value }

internal fun getMapType(mapType: MutableState<MapType>) = mapType.value
internal fun setMapType(mapType: MutableState<MapType>, value: MapType) { mapType.value = value }

private fun getCurrentLocation(currentLocation: MutableState<Location?>) = currentLocation.value
internal fun setCurrentLocation(currentLocation: MutableState<Location?>, value: Location?) { currentLocation.value = value }

private fun getCenterOnGpsTrigger(centerOnGpsTrigger: MutableState<Int>) = centerOnGpsTrigger.value
private fun setCenterOnGpsTrigger(centerOnGpsTrigger: MutableState<Int>, value: Int) { centerOnGpsTrigger.value = value }

internal fun getIsRecording(isRecording: MutableState<Boolean>) = isRecording.value
private fun setIsRecording(isRecording: MutableState<Boolean>, value: Boolean) { isRecording.value = value }

/**
 * previousTrack holds restored and loaded points, while recordingTrack holds only points appended
 * while recording. handleLifecycleEvent saves the two together.
 */
internal fun getPreviousTrack(previousTrack: MutableState<List<Location>>) = previousTrack.value
internal fun setPreviousTrack(previousTrack: MutableState<List<Location>>, value: List<Location>) { previousTrack.value = value }

internal fun getRecordingTrack(recordingTrack: MutableState<List<Location>>) = recordingTrack.value
internal fun setRecordingTrack(recordingTrack: MutableState<List<Location>>, value: List<Location>) { recordingTrack.value = value }

internal fun getPoiList(poiList: MutableState<List<PoiPoint>>) = poiList.value
internal fun setPoiList(poiList: MutableState<List<PoiPoint>>, value: List<PoiPoint>) { poiList.value = value }

internal fun getRecordingInterval(recordingInterval: MutableState<Float>) = recordingInterval.value
internal fun setRecordingInterval(recordingInterval: MutableState<Float>, value: Float) { recordingInterval.value = value }

private fun getLastKnownBearing(lastKnownBearing: MutableState<Float>) = lastKnownBearing.value
internal fun setLastKnownBearing(lastKnownBearing: MutableState<Float>, value: Float) { lastKnownBearing.value = value }

private fun getPhoneBearing(phoneBearing: MutableState<Float>) = phoneBearing.value
internal fun setPhoneBearing(phoneBearing: MutableState<Float>, value: Float) { phoneBearing.value = value }

private fun getDestination(destination: MutableState<PoiPoint?>) = destination.value
private fun setDestination(destination: MutableState<PoiPoint?>, value: PoiPoint?) { destination.value = value }

internal fun getEpsgCode(epsgCode: MutableState<String?>) = epsgCode.value
internal fun setEpsgCode(epsgCode: MutableState<String?>, value: String?) { epsgCode.value = value }

internal fun getMapOffsetX(mapOffsetX: MutableState<Float>) = mapOffsetX.value
internal fun setMapOffsetX(mapOffsetX: MutableState<Float>, value: Float) { mapOffsetX.value = value }

internal fun getMapOffsetY(mapOffsetY: MutableState<Float>) = mapOffsetY.value
internal fun setMapOffsetY(mapOffsetY: MutableState<Float>, value: Float) { mapOffsetY.value = value }

internal fun getAltitudeOffset(altitudeOffset: MutableState<Float>) = altitudeOffset.value
internal fun setAltitudeOffset(altitudeOffset: MutableState<Float>, value: Float) { altitudeOffset.value = value }

private fun getIsExploring(isExploring: MutableState<Boolean>) = isExploring.value
private fun setIsExploring(isExploring: MutableState<Boolean>, value: Boolean) { isExploring.value = value }

private fun getExploreLocation(exploreLocation: MutableState<LatLong?>) = exploreLocation.value
private fun setExploreLocation(exploreLocation: MutableState<LatLong?>, value: LatLong?) { exploreLocation.value = value }

private fun getSelectedPoi(selectedPoi: MutableState<PoiPoint?>) = selectedPoi.value
private fun setSelectedPoi(selectedPoi: MutableState<PoiPoint?>, value: PoiPoint?) { selectedPoi.value = value }

private fun getShowPoiDetailDialog(showPoiDetailDialog: MutableState<Boolean>) = showPoiDetailDialog.value
private fun setShowPoiDetailDialog(showPoiDetailDialog: MutableState<Boolean>, value: Boolean) { showPoiDetailDialog.value = value }

private fun getShowExitDialog(showExitDialog: MutableState<Boolean>) = showExitDialog.value
private fun setShowExitDialog(showExitDialog: MutableState<Boolean>, value: Boolean) { showExitDialog.value = value }

private fun getShowSaveDialog(showSaveDialog: MutableState<Boolean>) = showSaveDialog.value
private fun setShowSaveDialog(showSaveDialog: MutableState<Boolean>, value: Boolean) { showSaveDialog.value = value }

private fun getShowStopRecordingDialog(showStopRecordingDialog: MutableState<Boolean>) = showStopRecordingDialog.value
private fun setShowStopRecordingDialog(showStopRecordingDialog: MutableState<Boolean>, value: Boolean) { showStopRecordingDialog.value = value }

private fun getShowAddPoiDialog(showAddPoiDialog: MutableState<Boolean>) = showAddPoiDialog.value
private fun setShowAddPoiDialog(showAddPoiDialog: MutableState<Boolean>, value: Boolean) { showAddPoiDialog.value = value }

private fun getShowSettingsDialog(showSettingsDialog: MutableState<Boolean>) = showSettingsDialog.value
internal fun setShowSettingsDialog(showSettingsDialog: MutableState<Boolean>, value: Boolean) { showSettingsDialog.value = value }

private fun getShowAboutDialog(showAboutDialog: MutableState<Boolean>) = showAboutDialog.value
private fun setShowAboutDialog(showAboutDialog: MutableState<Boolean>, value: Boolean) { showAboutDialog.value = value }

private fun getShowDeleteOptionsDialog(showDeleteOptionsDialog: MutableState<Boolean>) = showDeleteOptionsDialog.value
private fun setShowDeleteOptionsDialog(showDeleteOptionsDialog: MutableState<Boolean>, value: Boolean) { showDeleteOptionsDialog.value = value }

private fun getShowConfirmDeleteTrackDialog(showConfirmDeleteTrackDialog: MutableState<Boolean>) = showConfirmDeleteTrackDialog.value
private fun setShowConfirmDeleteTrackDialog(showConfirmDeleteTrackDialog: MutableState<Boolean>, value: Boolean) { showConfirmDeleteTrackDialog.value = value }

private fun getShowConfirmDeletePoisDialog(showConfirmDeletePoisDialog: MutableState<Boolean>) = showConfirmDeletePoisDialog.value
private fun setShowConfirmDeletePoisDialog(showConfirmDeletePoisDialog: MutableState<Boolean>, value: Boolean) { showConfirmDeletePoisDialog.value = value }

private fun getShowConfirmDeleteAllDialog(showConfirmDeleteAllDialog: MutableState<Boolean>) = showConfirmDeleteAllDialog.value
private fun setShowConfirmDeleteAllDialog(showConfirmDeleteAllDialog: MutableState<Boolean>, value: Boolean) { showConfirmDeleteAllDialog.value = value }

private fun getPoiLocationToAdd(poiLocationToAdd: MutableState<Location?>) = poiLocationToAdd.value

internal fun getShowMenu(showMenu: MutableState<Boolean>) = showMenu.value
private fun setShowMenu(showMenu: MutableState<Boolean>, value: Boolean) { showMenu.value = value }

private fun getShowAltitudeProfileDialog(showAltitudeProfileDialog: MutableState<Boolean>) = showAltitudeProfileDialog.value
private fun setShowAltitudeProfileDialog(showAltitudeProfileDialog: MutableState<Boolean>, value: Boolean) { showAltitudeProfileDialog.value = value }

private fun getShowPoiSelectionDialog(showPoiSelectionDialog: MutableState<Boolean>) = showPoiSelectionDialog.value
private fun setShowPoiSelectionDialog(showPoiSelectionDialog: MutableState<Boolean>, value: Boolean) { showPoiSelectionDialog.value = value }

private fun getShowSavePoiFormatDialog(showSavePoiFormatDialog: MutableState<Boolean>) = showSavePoiFormatDialog.value
private fun setShowSavePoiFormatDialog(showSavePoiFormatDialog: MutableState<Boolean>, value: Boolean) { showSavePoiFormatDialog.value = value }

private fun getShowNtripDataDialog(showNtripDataDialog: MutableState<Boolean>) = showNtripDataDialog.value
private fun setShowNtripDataDialog(showNtripDataDialog: MutableState<Boolean>, value: Boolean) { showNtripDataDialog.value = value }

private fun getShowOpenFileActionsDialog(showOpenFileActionsDialog: MutableState<Boolean>) = showOpenFileActionsDialog.value
private fun setShowOpenFileActionsDialog(showOpenFileActionsDialog: MutableState<Boolean>, value: Boolean) { showOpenFileActionsDialog.value = value }

private fun getShowMapTypeDialog(showMapTypeDialog: MutableState<Boolean>) = showMapTypeDialog.value
private fun setShowMapTypeDialog(showMapTypeDialog: MutableState<Boolean>, value: Boolean) { showMapTypeDialog.value = value }

internal fun getReferenceLines(referenceLines: MutableState<List<StyledPolyline>>) = referenceLines.value
internal fun setReferenceLines(referenceLines: MutableState<List<StyledPolyline>>, value: List<StyledPolyline>) { referenceLines.value = value }

internal fun getReferencePolygons(referencePolygons: MutableState<List<StyledPolygon>>) = referencePolygons.value
internal fun setReferencePolygons(referencePolygons: MutableState<List<StyledPolygon>>, value: List<StyledPolygon>) { referencePolygons.value = value }

internal fun getDxfLines(dxfLines: MutableState<List<List<LatLong>>>) = dxfLines.value
internal fun setDxfLines(dxfLines: MutableState<List<List<LatLong>>>, value: List<List<LatLong>>) { dxfLines.value = value }

internal fun getDxfPolygons(dxfPolygons: MutableState<List<List<LatLong>>>) = dxfPolygons.value
internal fun setDxfPolygons(dxfPolygons: MutableState<List<List<LatLong>>>, value: List<List<LatLong>>) { dxfPolygons.value = value }

internal fun getIsCalibrationEnabled(isCalibrationEnabled: MutableState<Boolean>) = isCalibrationEnabled.value
internal fun setIsCalibrationEnabled(isCalibrationEnabled: MutableState<Boolean>, value: Boolean) { isCalibrationEnabled.value = value }

internal fun getCalOffsetX(calOffsetX: MutableState<Float>) = calOffsetX.value
internal fun setCalOffsetX(calOffsetX: MutableState<Float>, value: Float) { calOffsetX.value = value }

internal fun getCalOffsetY(calOffsetY: MutableState<Float>) = calOffsetY.value
internal fun setCalOffsetY(calOffsetY: MutableState<Float>, value: Float) { calOffsetY.value = value }

private fun setPoiLocationToAdd(poiLocationToAdd: MutableState<Location?>, value: Location?) { poiLocationToAdd.value = value }

private fun getShowCalibrationPoiDialog(showCalibrationPoiDialog: MutableState<Boolean>) = showCalibrationPoiDialog.value
private fun setShowCalibrationPoiDialog(showCalibrationPoiDialog: MutableState<Boolean>, value: Boolean) { showCalibrationPoiDialog.value = value }

private fun getShowDxfSettingsDialog(showDxfSettingsDialog: MutableState<Boolean>) = showDxfSettingsDialog.value
private fun setShowDxfSettingsDialog(showDxfSettingsDialog: MutableState<Boolean>, value: Boolean) { showDxfSettingsDialog.value = value }

internal fun getDxfEpsg(dxfEpsg: MutableState<String>) = dxfEpsg.value
private fun setDxfEpsg(dxfEpsg: MutableState<String>, value: String) { dxfEpsg.value = value }

internal fun getDxfTrackColor(dxfTrackColor: MutableState<Int>) = dxfTrackColor.value
private fun setDxfTrackColor(dxfTrackColor: MutableState<Int>, value: Int) { dxfTrackColor.value = value }

fun setLastRecordingTime(lastRecordingTime: MutableState<Long>, value: Long) {
    lastRecordingTime.value = value
}

fun getLastGngga(lastGngga: MutableState<String>) = lastGngga.value
private fun setLastGngga(lastGngga: MutableState<String>, value: String) { lastGngga.value = value }

fun getLastRtcm(lastRtcm: MutableState<String>) = lastRtcm.value
private fun setLastRtcm(lastRtcm: MutableState<String>, value: String) { lastRtcm.value = value }

/**
 * Marks both the Bluetooth link and NTRIP as down, plays the disconnect sound, updates both status
 * lines and reopens the Bluetooth dialog so the user can reconnect.
 */
private fun onBluetoothDisconnected(
    disconnectedPlayer: MediaPlayer, isBluetoothConnected: MutableState<Boolean>, isNtripConnected: MutableState<Boolean>,
    bluetoothStatus: MutableState<String>, ntripStatus: MutableState<String>, showBluetoothDialog: MutableState<Boolean>
) {
    setIsBluetoothConnected(isBluetoothConnected, false)
    setIsNtripConnected(isNtripConnected, false)
    // Checking isPlaying first means repeated callbacks during the sound do not call start again.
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
    // Matching is by substring. "Bluetooth" is compared ignoring case, and the Korean markers are
    // plain substrings. Example: a status containing "블루투스" and "연결됨" updates the Bluetooth line
    // and marks it connected; one with neither "연결됨" nor "해제됨"/"종료" only updates the text.
    if (status.contains("블루투스", ignoreCase = true) || status.contains("Bluetooth", ignoreCase = true)) {
        setBluetoothStatus(bluetoothStatus, status)
        if (status.contains("연결됨")) setIsBluetoothConnected(isBluetoothConnected, true)
        else if (status.contains("해제됨") || status.contains("종료")) setIsBluetoothConnected(isBluetoothConnected, false)
    } else {
        setNtripStatus(ntripStatus, status)
        // NTRIP statuses can only clear the connected flag here. The flag becomes true only
        // through the onNtripConnected callback.
        if (status.contains("해제됨") || status.contains("종료")) setIsNtripConnected(isNtripConnected, false)
    }
}

/**
 * Turns one parsed NMEA update into a Location, and into a track point while recording. It
 * combines the latest GST error estimate, the phone's bearing and the calibration offset. It runs
 * on the main thread through the callback Handler, so reading gngstData does not race with
 * onNmeaSentence.
 */
private fun onNmeaData(
    gngstData: MutableMap<String, Float>, rtkFixPlayer: MediaPlayer,
    lastKnownBearing: MutableState<Float>, calibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>, calOffsetY: MutableState<Float>,
    currentLocation: MutableState<Location?>, recording: MutableState<Boolean>,
    recordingTrack: MutableState<List<Location>>, lastRecordingTime: MutableState<Long>,
    recordingInterval: MutableState<Float>, ntripStatus: MutableState<String>, rtkFixPlayed: MutableState<Boolean>,
    nmeaData: NmeaData
) {
    val lat = nmeaData.latitude
    val lon = nmeaData.longitude
    // Missing coordinates and exactly 0.0,0.0 are dropped. A position with only one coordinate at
    // zero is kept.
    if (lat != null && lon != null && (lat != 0.0 || lon != 0.0)) {
        val latStdDev = gngstData["latStdDev"]
        val lonStdDev = gngstData["lonStdDev"]
        // Prefer the horizontal error from the GST standard deviations, fall back to HDOP.
        val accuracy = if (latStdDev != null && lonStdDev != null && latStdDev > 0 && lonStdDev > 0) {
            // This is the root-sum-square of the two standard deviations in meters: 0.02 and 0.015
            // give sqrt(0.0004 + 0.000225) = 0.025. A zero or missing GST value, including an
            // empty GST field stored as 0, falls back to HDOP used as it is. With no HDOP either,
            // the value is 999.
            kotlin.math.sqrt(latStdDev.pow(2) + lonStdDev.pow(2))
        } else { nmeaData.hdop?.toFloat() ?: 999f }

        // The negated form rejects anything above 30 but lets NaN through, so 30.0 passes and the
        // 999 fallback is always rejected. A rejected update leaves currentLocation and the track
        // untouched.
        if (!(accuracy > 30.0f)) {
            var newLocation = Location("NMEA").apply {
                this.latitude = lat
                this.longitude = lon
                this.altitude = nmeaData.altitude ?: 0.0
                this.accuracy = accuracy
                this.time = System.currentTimeMillis()
                // The phone's last fused-location bearing is attached to the NMEA position. It
                // stays 0 until the phone reports a bearing.
                this.bearing = getLastKnownBearing(lastKnownBearing)
            }

            if (getIsCalibrationEnabled(calibrationEnabled)) {
                // Calibration is applied before the location is published or recorded, so the map,
                // the track and any later calibration all see shifted coordinates.
                newLocation = applyCalibration(newLocation, getCalOffsetX(calOffsetX), getCalOffsetY(calOffsetY))
            }

            // While isBluetoothConnected is true, only this path sets currentLocation, because the
            // fused-location callback stops overwriting it.
            setCurrentLocation(currentLocation, newLocation)

            if (getIsRecording(recording)) {
                val now = System.currentTimeMillis()
                // The first point is always taken. Later points need at least recordingInterval
                // seconds since the last one taken. Example: with interval 1.0 and the last point
                // at 10 000 ms, an update at 10 999 ms is skipped and one at 11 000 ms is
                // appended.
                if (getRecordingTrack(recordingTrack).isEmpty() || (now - getLastRecordingTime(lastRecordingTime)) >= getRecordingInterval(recordingInterval) * 1000) {
                    // A new list is assigned rather than changing the old one in place, so Compose
                    // sees the state change and redraws the overlays.
                    setRecordingTrack(recordingTrack, getRecordingTrack(recordingTrack) + newLocation)
                    setLastRecordingTime(lastRecordingTime, now)
                }
            }

            val fixDesc = NtripClient.getFixQualityDescription(nmeaData.fixQuality)
            val statusMessage = "RTK: $fixDesc (${nmeaData.satellites} 위성)"
            // The RTK summary replaces the NTRIP line only while that line contains "연결됨" or an
            // earlier RTK summary. A disconnect or error message therefore stays visible until a
            // new connected status arrives.
            if (getNtripStatus(ntripStatus).contains("연결됨") || getNtripStatus(ntripStatus).contains("RTK")) {
                setNtripStatus(ntripStatus, statusMessage)
            }
            // The sound depends on the exact string returned by
            // NtripClient.getFixQualityDescription. If that text changes, this sound stops
            // playing.
            if (fixDesc == "고정(FIX)" && !getRtkFixPlayed(rtkFixPlayed)) {
                if (!rtkFixPlayer.isPlaying) rtkFixPlayer.start()
                setRtkFixPlayed(rtkFixPlayed, true)
            }
        }
    }
}

/**
 * Keeps the raw GGA text for the data dialog and extracts GST error estimates into gngstData,
 * where onNmeaData reads them for later updates. GP and GN talker prefixes are treated alike.
 */
private fun onNmeaSentence(
    gngstData: MutableMap<String, Float>, lastGngga: MutableState<String>, sentence: String
) {
    // trim drops the line ending, so the dialog shows only the sentence.
    if (sentence.startsWith("\$GPGGA") || sentence.startsWith("\$GNGGA")) setLastGngga(lastGngga, sentence.trim())
    if (sentence.startsWith("\$GNGST") || sentence.startsWith("\$GPGST")) {
        // The checksum after '*' is cut off first so the last field parses cleanly. In a GST
        // sentence, index 6 is the latitude and index 7 the longitude standard deviation, after
        // the talker, time, RMS, the two ellipse axes and the orientation.
        val fields = sentence.split("*")[0].split(",")
        // Shorter sentences leave the old values in place. Stored values also carry over to every
        // later update until the next GST sentence replaces them.
        if (fields.size >= 8) {
            gngstData["latStdDev"] = fields[6].toFloatOrNull() ?: 0f
            gngstData["lonStdDev"] = fields[7].toFloatOrNull() ?: 0f
        }
    }
}

/**
 * Reconnects using only what BluetoothDialog saved. It needs a stored device address plus a
 * non-blank server and mountpoint, looks for that address among bonded devices and requires a
 * MYGPS-named device, then starts the Bluetooth link and the NTRIP session with the same
 * callbacks. Each failed check shows a toast and reopens the Bluetooth dialog.
 */
fun reconnect(
    sharedPrefs: SharedPreferences, context: Context, ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks, showBluetoothDialog: MutableState<Boolean>
) {
    val lastDeviceAddress = sharedPrefs.getString("last_bt_device_address", null)
    // The port is stored as a string and defaults to "2101". The user name and password may be
    // blank.
    val ntripServer = sharedPrefs.getString("ntrip_server", "") ?: ""
    val ntripPort = sharedPrefs.getString("ntrip_port", "2101") ?: "2101"
    val ntripUser = sharedPrefs.getString("ntrip_user", "") ?: ""
    val ntripPassword = sharedPrefs.getString("ntrip_password", "") ?: ""
    val ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", "") ?: ""

    if (lastDeviceAddress != null && ntripServer.isNotBlank() && ntripMountpoint.isNotBlank()) {
        // getDefaultAdapter returns null on a device without Bluetooth, and the null-aware calls
        // turn that into the device-not-found branch.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val bondedDevice = bluetoothAdapter?.bondedDevices?.find { it.address == lastDeviceAddress }

        if (bondedDevice != null) {
            // The name check runs only after the device is found, so a stored non-MYGPS device is
            // reported as such rather than as missing.
            if (!isMyGpsDevice(bondedDevice.name)) {
                Toast.makeText(context, "저장된 장치가 MYGPS 제품이 아닙니다.", Toast.LENGTH_SHORT).show()
                setShowBluetoothDialog(showBluetoothDialog, true)
                return
            }
            // A port such as "abc" fails toIntOrNull, and the function then returns with no toast
            // and no dialog.
            val port = ntripPort.toIntOrNull()
            if (port != null) {
                Toast.makeText(context, "마지막 장치에 다시 연결합니다: ${bondedDevice.name}", Toast.LENGTH_SHORT).show()
                // Bluetooth is started before the NTRIP connection. Results for both arrive later
                // through ntripConnectionCallbacks, which post to the main thread.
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

/**
 * Requests high-accuracy fused updates about once per second, delivered on the main looper so the
 * callback can write Compose state directly. The returned result removes that same callback when
 * the effect leaves composition.
 */
private fun DisposableEffectScope.registerLocationUpdates(
    fusedLocationClient: FusedLocationProviderClient,
    locationCallback: LocationCallback
): DisposableEffectResult {
    val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build()
    fusedLocationClient.requestLocationUpdates(
        locationRequest, locationCallback, Looper.getMainLooper()
    )
    return onDispose { fusedLocationClient.removeLocationUpdates(locationCallback) }
}

/**
 * The picker handlers below share one pattern. A null URI, which a picker returns when the user
 * cancels, does nothing; otherwise the work runs on Dispatchers.IO in MainScreen's coroutine
 * scope.
 */
private fun CoroutineScope.onSaveProjectPicked(
    sharedPrefs: SharedPreferences, gson: Gson,
    context: Context, previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>, projectName: MutableState<String>, epsgCode: MutableState<String?>,
    mapOffsetX: MutableState<Float>, mapOffsetY: MutableState<Float>, altitudeOffset: MutableState<Float>,
    calibrationEnabled: MutableState<Boolean>, calOffsetX: MutableState<Float>, calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>, mapFileUri: MutableState<Uri?>, mapThemeUri: MutableState<Uri?>,
    mapType: MutableState<MapType>, uri: Uri?
) {
    uri?.let {
        // The MutableState holders are passed themselves, not copies of their values, and named
        // arguments keep the long list matched to saveProject's parameters.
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
    projectName: MutableState<String>, epsgCode: MutableState<String?>, mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>, altitudeOffset: MutableState<Float>, calibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>, calOffsetY: MutableState<Float>, recordingInterval: MutableState<Float>,
    previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>, poiList: MutableState<List<PoiPoint>>,
    mapFileUri: MutableState<Uri?>, mapThemeUri: MutableState<Uri?>, mapType: MutableState<MapType>, uri: Uri?
) {
    uri?.let {
        // Arguments here are positional, unlike the named ones in onSaveProjectPicked, so their
        // order must match loadProject's parameter list.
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
        // The export receives both previousTrack and recordingTrack, the same pair
        // handleLifecycleEvent saves together.
        launch(Dispatchers.IO) {
            exportTrack(context, it, previousTrack, recordingTrack)
        }
    }
}

private fun CoroutineScope.onSavePoiGpxPicked(
    context: Context, poiList: MutableState<List<PoiPoint>>, uri: Uri?
) {
    uri?.let {
        launch(Dispatchers.IO) {
            savePoiGpx(context, it, poiList)
        }
    }
}

/**
 * CSV export also gets epsgCode, the project EPSG set in SettingsDialog, which may be null.
 */
private fun CoroutineScope.onSavePoiCsvPicked(
    context: Context, poiList: MutableState<List<PoiPoint>>, epsgCode: MutableState<String?>, uri: Uri?
) {
    uri?.let {
        launch(Dispatchers.IO) {
            savePoiCsv(context, it, poiList, epsgCode)
        }
    }
}

/**
 * dxfEpsg and the colors and size are set by onDxfConfirmed just before this picker opens.
 */
private fun CoroutineScope.onSaveDxfPicked(
    context: Context, previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>, dxfEpsg: MutableState<String>, dxfTextSize: MutableState<Float>,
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

/**
 * GPX loading receives only previousTrack and poiList; recordingTrack is not passed to it.
 */
private fun CoroutineScope.onLoadGpxPicked(
    context: Context, previousTrack: MutableState<List<Location>>, poiList: MutableState<List<PoiPoint>>, uri: Uri?
) {
    uri?.let {
        launch(Dispatchers.IO) {
            loadGpx(context, it, previousTrack, poiList)
        }
    }
}

// --- 資料模型 ---
data class PoiPoint(val name: String, val location: Location, val iconIndex: Int)

// Gson 儲存用的位置與興趣點
data class SerializableLocation(
    val latitude: Double, val longitude: Double, val altitude: Double,
    val time: Long, val accuracy: Float, val bearing: Float
)
/**
 * Mirrors PoiPoint with a SerializableLocation, so Gson writes the name, the six location fields
 * and iconIndex. This is the shape stored under the "pois" key.
 */
data class SerializablePoiPoint(val name: String, val location: SerializableLocation, val iconIndex: Int)

/**
 * A reference line from GeoJSON: points in drawing order, an ARGB color and a width used for the
 * stroke paint.
 */
data class StyledPolyline(val points: List<LatLong>, val color: Int, val width: Float)
/**
 * A reference polygon built from the outer ring only. fillColor carries the fill-opacity alpha,
 * and strokeColor does not.
 */
data class StyledPolygon(val points: List<LatLong>, val fillColor: Int, val strokeColor: Int, val strokeWidth: Float)

// 地圖類型即 mapsforge 內建的繪圖主題，以名稱儲存
enum class MapType(val theme: XmlRenderTheme) {
    /**
     * The constant order is the order the map type dialog shows, and that dialog selects by index
     * into MapType.entries.
     */
    DEFAULT(MapsforgeThemes.DEFAULT),
    OSMARENDER(MapsforgeThemes.OSMARENDER),
    BIKER(MapsforgeThemes.BIKER),
    MOTORIDER(MapsforgeThemes.MOTORIDER),
    HILLSHADING(MapsforgeThemes.HILLSHADING)
}

/**
 * Rebuilds a platform Location with the provider "saved". Only the six stored fields come back, so
 * values such as speed are absent after a save and restore.
 */
internal fun SerializableLocation.toLocation() = Location("saved").also {
    it.latitude = latitude; it.longitude = longitude; it.altitude = altitude
    it.time = time; it.accuracy = accuracy; it.bearing = bearing
}
internal fun Location.toSerializable() = SerializableLocation(latitude, longitude, altitude, time, accuracy, bearing)
/**
 * The POI conversions wrap the location conversions, so a POI loses the same fields a track point
 * does.
 */
internal fun SerializablePoiPoint.toPoiPoint() = PoiPoint(name, location.toLocation(), iconIndex)
internal fun PoiPoint.toSerializable() = SerializablePoiPoint(name, location.toSerializable(), iconIndex)

// GeoJSON 樣式字串（如 "#RRGGBB"）的顏色，讀不出時用預設值
fun parseGeoJsonColor(text: String, default: Int): Int = runCatching { Color.parseColor(text.trim()) }.getOrDefault(default)

// --- 點校正 ---
private const val EARTH_RADIUS_M = 6378137.0

// 從 from 到 to 的東向與北向距離（公尺）
fun calculateMeterOffset(from: Location, to: Location): Pair<Float, Float> {
    // A local flat-earth approximation using the WGS84 equatorial radius, where a degree of
    // longitude shrinks by cos(latitude). Example at latitude 37: a 0.00001° longitude difference
    // gives about 1.113 m × 0.799 ≈ 0.889 m east.
    val east = Math.toRadians(to.longitude - from.longitude) * EARTH_RADIUS_M * cos(Math.toRadians(from.latitude))
    // A 0.00001° latitude difference gives 0.00001 × π/180 × 6378137 ≈ 1.113 m north at any
    // latitude.
    val north = Math.toRadians(to.latitude - from.latitude) * EARTH_RADIUS_M
    return Pair(east.toFloat(), north.toFloat())
}

// 位置向東 offsetX、向北 offsetY 公尺移動後的副本
fun applyCalibration(location: Location, offsetX: Float, offsetY: Float): Location = Location(location).apply {
    // Location(location) copies every field first, so time, accuracy, altitude and bearing are
    // kept and the input is not changed. North meters become degrees by dividing by the radius:
    // 1.113 m adds about 0.00001°.
    latitude = location.latitude + Math.toDegrees(offsetY / EARTH_RADIUS_M)
    // East meters are divided by the radius scaled by the cosine of the original latitude, the
    // inverse of the east step in calculateMeterOffset.
    longitude = location.longitude + Math.toDegrees(offsetX / (EARTH_RADIUS_M * cos(Math.toRadians(location.latitude))))
}

/**
 * A null name, which a bonded device may report, gives false. The prefix check ignores case, so
 * "mygps-01" matches and "GPS-MY" does not.
 */
fun isMyGpsDevice(name: String?): Boolean = name?.startsWith("MYGPS", ignoreCase = true) == true

/**
 * Sets up the mapsforge graphic factory and hosts MainScreen. MainScreen stores in
 * locationCallback the callback object it creates for fused location updates.
 */
class MainActivity : ComponentActivity() {
    // 手機定位的回呼，由主畫面建立並註冊
    internal var locationCallback: LocationCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The graphic factory must exist before MainScreen creates the MapView and paints, so it
        // is set up before setContent.
        AndroidGraphicFactory.createInstance(application)
        setContent { MaterialTheme { MainScreen(this) } }
    }
}

/**
 * Owns all screen state through remember and connects the receiver callbacks, phone location, file
 * pickers and map layers to it. It renders the map, the status panel with its menu, and whichever
 * dialogs their flags open. Saved state is read from SharedPreferences only on first composition.
 */
@Composable
fun MainScreen(activity: MainActivity) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same preference file and key names are used by handleLifecycleEvent, the calibration
    // handlers and BluetoothDialog; renaming a key on only one side breaks the restore.
    val sharedPrefs = remember { context.getSharedPreferences("map_navigation", Context.MODE_PRIVATE) }
    val gson = remember { Gson() }

    // 上次 ON_STOP 存下的軌跡、興趣點、地圖類型與點校正
    val previousTrack = remember { mutableStateOf(sharedPrefs.getString("tracks", null)?.let { json -> gson.fromJson(json, Array<SerializableLocation>::class.java).map { it.toLocation() } }.orEmpty()) }
    // recordingTrack always starts empty. Whatever was recording at the last stop was saved under
    // "tracks" and appears in previousTrack.
    val recordingTrack = remember { mutableStateOf<List<Location>>(emptyList()) }
    val poiList = remember { mutableStateOf(sharedPrefs.getString("pois", null)?.let { json -> gson.fromJson(json, Array<SerializablePoiPoint>::class.java).map { it.toPoiPoint() } }.orEmpty()) }
    val mapType = remember { mutableStateOf(sharedPrefs.getString("map_type", null)?.let { MapType.valueOf(it) } ?: MapType.DEFAULT) }
    val isCalibrationEnabled = remember { mutableStateOf(sharedPrefs.getBoolean("is_calibrated", false)) }
    val calOffsetX = remember { mutableStateOf(sharedPrefs.getFloat("cal_offset_x", 0f)) }
    val calOffsetY = remember { mutableStateOf(sharedPrefs.getFloat("cal_offset_y", 0f)) }

    // Project settings start blank on each launch; SettingsDialog and loadProject fill them in.
    val projectName = remember { mutableStateOf("") }
    val epsgCode = remember { mutableStateOf<String?>(null) }
    val mapOffsetX = remember { mutableStateOf(0f) }
    val mapOffsetY = remember { mutableStateOf(0f) }
    val altitudeOffset = remember { mutableStateOf(0f) }
    // The recording interval in seconds. A value of 1 allows at most one track point per second
    // from NMEA data.
    val recordingInterval = remember { mutableStateOf(1f) }
    val mapUri = remember { mutableStateOf<Uri?>(null) }
    val themeUri = remember { mutableStateOf<Uri?>(null) }
    val currentLocation = remember { mutableStateOf<Location?>(null) }
    val lastKnownBearing = remember { mutableStateOf(0f) }
    val isRecording = remember { mutableStateOf(false) }
    val lastRecordingTime = remember { mutableStateOf(0L) }
    val referenceLines = remember { mutableStateOf<List<StyledPolyline>>(emptyList()) }
    val referencePolygons = remember { mutableStateOf<List<StyledPolygon>>(emptyList()) }

    val isBluetoothConnected = remember { mutableStateOf(false) }
    val isNtripConnected = remember { mutableStateOf(false) }
    val bluetoothStatus = remember { mutableStateOf("블루투스: 연결 안 됨") }
    val ntripStatus = remember { mutableStateOf("NTRIP: 연결 안 됨") }
    val rtkFixPlayed = remember { mutableStateOf(false) }
    val lastGngga = remember { mutableStateOf("") }
    val lastRtcm = remember { mutableStateOf("") }
    // A plain map, not Compose state. It holds the latest GST standard deviations, is touched only
    // inside main-thread posts, and changing it never triggers recomposition.
    val gngstData = remember { mutableMapOf<String, Float>() }

    // DXF defaults: EPSG 5186, track color 1, point color 3, text color 7 and text size 2.0, using
    // the ColorPickerRow numbers. They are not written to the preferences.
    val dxfEpsg = remember { mutableStateOf("5186") }
    val dxfTrackColor = remember { mutableStateOf(1) }
    val dxfPointColor = remember { mutableStateOf(3) }
    val dxfTextColor = remember { mutableStateOf(7) }
    val dxfTextSize = remember { mutableStateOf(2.0f) }

    val showMenu = remember { mutableStateOf(false) }
    val showBluetoothDialog = remember { mutableStateOf(false) }
    val showNtripDataDialog = remember { mutableStateOf(false) }
    val showSettingsDialog = remember { mutableStateOf(false) }
    val showMapTypeDialog = remember { mutableStateOf(false) }
    val showCalibrationPoiDialog = remember { mutableStateOf(false) }
    val showStopRecordingDialog = remember { mutableStateOf(false) }
    val showDxfSettingsDialog = remember { mutableStateOf(false) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new lifecycle owner gets a fresh observer and the old one is
    // removed.
    DisposableEffect(lifecycleOwner) {
        lifecycleEffect(lifecycleOwner, gson, sharedPrefs, previousTrack, recordingTrack, poiList, mapType, this)
    }

    // 接收器與基準站的回呼來自背景執行緒，狀態改在主執行緒上
    val rtkFixPlayer = remember { MediaPlayer.create(context, R.raw.rtk_fix) }
    val disconnectedPlayer = remember { MediaPlayer.create(context, R.raw.disconnected) }
    val ntripClient = remember { NtripClient() }
    // remember keeps a single callbacks object, so every reconnect hands NtripClient the same
    // instance. Each callback posts to the main Handler before touching any state.
    val ntripConnectionCallbacks = remember {
        val main = Handler(Looper.getMainLooper())
        object : ConnectionCallbacks {
            override fun onStatusChanged(status: String) {
                main.post { onBluetoothStatusChanged(bluetoothStatus, isBluetoothConnected, ntripStatus, isNtripConnected, status) }
            }
            override fun onNtripConnected() { main.post { setIsNtripConnected(isNtripConnected, true) } }
            override fun onNmeaSentence(sentence: String) { main.post { onNmeaSentence(gngstData, lastGngga, sentence) } }
            override fun onNmeaData(nmeaData: NmeaData) {
                main.post {
                    onNmeaData(gngstData, rtkFixPlayer, lastKnownBearing, isCalibrationEnabled, calOffsetX, calOffsetY,
                        currentLocation, isRecording, recordingTrack, lastRecordingTime, recordingInterval, ntripStatus, rtkFixPlayed, nmeaData)
                }
            }
            override fun onRtcmData(data: ByteArray) {
                // Only the latest message is kept, as its size plus uppercase hex bytes. Example:
                // the two bytes 0x0A and 0xFF become "2 bytes: 0A FF", and a negative Kotlin byte
                // prints in its unsigned two-digit form.
                main.post { setLastRtcm(lastRtcm, "${data.size} bytes: " + data.joinToString(" ") { "%02X".format(it) }) }
            }
            override fun onBluetoothDisconnected() {
                main.post { onBluetoothDisconnected(disconnectedPlayer, isBluetoothConnected, isNtripConnected, bluetoothStatus, ntripStatus, showBluetoothDialog) }
            }
        }
    }

    // 手機定位：有方位角就記下；未連接藍牙接收器時作為目前位置
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    // remember keeps one callback object, and also() hands it to the activity only when that
    // object is first created.
    val locationCallback = remember {
        object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the newest location in each batch is used, and a result without one is
                // ignored.
                val location = result.lastLocation ?: return
                if (location.hasBearing()) setLastKnownBearing(lastKnownBearing, location.bearing)
                // While the receiver is connected, its NMEA positions own currentLocation. The
                // phone position is then dropped, but its bearing is still stored for NMEA
                // locations.
                if (!getIsBluetoothConnected(isBluetoothConnected)) setCurrentLocation(currentLocation, location)
            }
        }.also { activity.locationCallback = it }
    }
    // These helpers query the platform on every call rather than caching, so they also reflect
    // grants made outside this screen.
    fun granted(permission: String) = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    fun locationAllowed() = granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)
    // Starts from the current grant, so updates begin immediately when permission already exists.
    var locationGranted by remember { mutableStateOf(locationAllowed()) }
    // 只請求尚未取得的權限，結果裡不一定有定位權限，所以重新查詢
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { locationGranted = locationAllowed() }
    // Runs once when the screen enters composition. Bluetooth connect and scan are runtime
    // permissions only from API 31 (S), so older versions ask only for location. Example: on API
    // 30 with fine location granted and coarse not, only coarse is requested.
    LaunchedEffect(Unit) {
        val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN) else emptyList()
        val missing = permissions.filterNot { granted(it) }
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }
    // The effect exists only while permission holds. When locationGranted becomes true, the effect
    // enters composition and starts updates.
    if (locationGranted) {
        DisposableEffect(fusedLocationClient) { registerLocationUpdates(fusedLocationClient, locationCallback) }
    }

    // 檔案選擇器
    val openMapLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { setMapUri(mapUri, it) } }
    val openThemeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { setThemeUri(themeUri, it) } }
    val openGeoJsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { loadReferenceLineFromGeoJson(scope, context, referenceLines, referencePolygons, it) }
    }
    // Create pickers take a MIME type at registration and a suggested file name at launch. Their
    // callbacks delegate to the CoroutineScope extensions above.
    val saveProjectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        scope.onSaveProjectPicked(sharedPrefs, gson, context, previousTrack, recordingTrack, poiList, projectName, epsgCode, mapOffsetX, mapOffsetY,
            altitudeOffset, isCalibrationEnabled, calOffsetX, calOffsetY, recordingInterval, mapUri, themeUri, mapType, uri)
    }
    val loadProjectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        scope.onLoadProjectPicked(context, gson, sharedPrefs, projectName, epsgCode, mapOffsetX, mapOffsetY, altitudeOffset, isCalibrationEnabled,
            calOffsetX, calOffsetY, recordingInterval, previousTrack, recordingTrack, poiList, mapUri, themeUri, mapType, uri)
    }
    val exportTrackLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        scope.onExportTrackPicked(context, previousTrack, recordingTrack, uri)
    }
    val savePoiGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        scope.onSavePoiGpxPicked(context, poiList, uri)
    }
    val savePoiCsvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        scope.onSavePoiCsvPicked(context, poiList, epsgCode, uri)
    }
    val loadGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        scope.onLoadGpxPicked(context, previousTrack, poiList, uri)
    }
    val saveDxfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/dxf")) { uri ->
        scope.onSaveDxfPicked(context, previousTrack, recordingTrack, poiList, dxfEpsg, dxfTextSize, dxfTrackColor, dxfPointColor, dxfTextColor, uri)
    }

    // 地圖：離線地圖圖層與疊加圖層
    val mapView = remember { MapView(context).apply { setZoomLevel(16) } }
    val tileCache = remember {
        // The tile cache is sized from the view's tile size and overdraw factor with a screen
        // ratio of 1. Every tile layer created below shares it, and it is purged when a layer is
        // replaced.
        AndroidUtil.createTileCache(context, "mapcache", mapView.model.displayModel.tileSize, 1f, mapView.model.frameBufferModel.overdrawFactor)
    }
    // Layer work is stopped and waited on for up to 500 ms before the view and cache are
    // destroyed. The sound players are released here too, since they are remembered alongside the
    // map view.
    DisposableEffect(mapView) {
        onDispose {
            mapView.layerManager.finish()
            mapView.layerManager.join(500)
            mapView.destroyAll()
            tileCache.destroy()
            rtkFixPlayer?.release()
            disconnectedPlayer?.release()
        }
    }
    // Rebuilt whenever the map file, theme file or map type changes: the old layer is disposed
    // first, then a new one is made. With no map file chosen there is no tile layer, and only the
    // overlays draw.
    DisposableEffect(getMapUri(mapUri), getThemeUri(themeUri), getMapType(mapType)) {
        val uri = getMapUri(mapUri)
        // The view is centered on the map file only if no position has arrived yet, so choosing a
        // map later does not pull the view away from the user.
        val tileLayer = uri?.let { createTileLayer(context, mapView, tileCache, it, getThemeUri(themeUri), getMapType(mapType), getCurrentLocation(currentLocation) == null) }
        // Index 0 places the tiles beneath every overlay already in the layer list.
        tileLayer?.let { mapView.layerManager.layers.add(0, it) }
        onDispose {
            tileLayer?.let {
                mapView.layerManager.layers.remove(it)
                it.onDestroy()
                // Closing the map data store releases the stream opened in createTileLayer.
                it.mapDataStore.close()
                // 換主題或地圖後不再用舊的圖磚
                tileCache.purge()
            }
        }
    }
    // Tracks which layers drawOverlays added, so each redraw removes exactly those and leaves the
    // tile layer in place.
    val overlays = remember { ArrayList<Layer>() }
    // A remembered one-element array rather than state, so flipping it inside the update block
    // does not cause another recomposition.
    val centered = remember { booleanArrayOf(false) }

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory returns the remembered MapView, so the view survives recompositions. update
        // runs again whenever a state it reads changes and rebuilds every overlay from the current
        // lists.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize(), update = {
            val location = getCurrentLocation(currentLocation)
            drawOverlays(mapView, overlays, getReferencePolygons(referencePolygons), getReferenceLines(referenceLines),
                getPreviousTrack(previousTrack), getRecordingTrack(recordingTrack), getPoiList(poiList), location)
            // 第一次收到位置時把地圖移到該處
            if (location != null && !centered[0]) {
                mapView.setCenter(LatLong(location.latitude, location.longitude))
                centered[0] = true
            }
        })
        // A status panel across the top of the map, in 80% opaque white.
        Column(modifier = Modifier.fillMaxWidth().background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f)).padding(8.dp)) {
            Text(getBluetoothStatus(bluetoothStatus))
            Text(getNtripStatus(ntripStatus))
            Box {
                Button(onClick = { setShowMenu(showMenu, true) }) { Text("메뉴") }
                // The list is rebuilt on every recomposition, so the recording item's label and
                // action follow isRecording: starting is immediate, while stopping asks for
                // confirmation. The project file name defaults to "project.json" when the project
                // name is blank.
                val menuItems = listOf(
                    "지도 파일 열기" to { openMapLauncher.launch(arrayOf("*/*")) },
                    "테마 파일 열기" to { openThemeLauncher.launch(arrayOf("*/*")) },
                    "지도 종류" to { setShowMapTypeDialog(showMapTypeDialog, true) },
                    "GeoJSON 불러오기" to { openGeoJsonLauncher.launch(arrayOf("*/*")) },
                    "블루투스/NTRIP 연결" to { setShowBluetoothDialog(showBluetoothDialog, true) },
                    "재연결" to { reconnect(sharedPrefs, context, ntripClient, ntripConnectionCallbacks, showBluetoothDialog) },
                    "NTRIP 원본 데이터" to { setShowNtripDataDialog(showNtripDataDialog, true) },
                    (if (getIsRecording(isRecording)) "기록 중지" else "기록 시작") to {
                        if (getIsRecording(isRecording)) setShowStopRecordingDialog(showStopRecordingDialog, true) else setIsRecording(isRecording, true)
                    },
                    "점보정" to { setShowCalibrationPoiDialog(showCalibrationPoiDialog, true) },
                    "점보정 해제" to { onCalibrationReset(sharedPrefs, context, isCalibrationEnabled, calOffsetX, calOffsetY) },
                    "프로젝트 저장" to { saveProjectLauncher.launch("${getProjectName(projectName).ifBlank { "project" }}.json") },
                    "프로젝트 불러오기" to { loadProjectLauncher.launch(arrayOf("*/*")) },
                    "궤적 내보내기(GPX)" to { exportTrackLauncher.launch("track.gpx") },
                    "POI 저장(GPX)" to { savePoiGpxLauncher.launch("poi.gpx") },
                    "POI 저장(CSV)" to { savePoiCsvLauncher.launch("poi.csv") },
                    "GPX 불러오기" to { loadGpxLauncher.launch(arrayOf("*/*")) },
                    "DXF 저장" to { setShowDxfSettingsDialog(showDxfSettingsDialog, true) },
                    "설정" to { setShowSettingsDialog(showSettingsDialog, true) }
                )
                // Each item closes the menu before running its action.
                DropdownMenu(expanded = getShowMenu(showMenu), onDismissRequest = { setShowMenu(showMenu, false) }) {
                    menuItems.forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { setShowMenu(showMenu, false); action() })
                    }
                }
            }
        }
    }

    // The connect button saves the settings inside BluetoothDialog, closes it, then calls
    // reconnect, which reopens it if a check fails.
    if (getShowBluetoothDialog(showBluetoothDialog)) {
        BluetoothDialog(sharedPrefs, onDismissRequest = { setShowBluetoothDialog(showBluetoothDialog, false) }) {
            setShowBluetoothDialog(showBluetoothDialog, false)
            reconnect(sharedPrefs, context, ntripClient, ntripConnectionCallbacks, showBluetoothDialog)
        }
    }
    if (getShowNtripDataDialog(showNtripDataDialog)) {
        NtripDataDialog(getLastGngga(lastGngga), getLastRtcm(lastRtcm)) { setShowNtripDataDialog(showNtripDataDialog, false) }
    }
    if (getShowMapTypeDialog(showMapTypeDialog)) {
        // Items are the enum names in declaration order, so the picked index maps straight to
        // MapType.entries. Changing mapType rebuilds the tile layer through that effect's key.
        ChoiceDialog("지도 종류", MapType.entries.map { it.name }, { setShowMapTypeDialog(showMapTypeDialog, false) }) {
            setMapType(mapType, MapType.entries[it])
            setShowMapTypeDialog(showMapTypeDialog, false)
        }
    }
    if (getShowCalibrationPoiDialog(showCalibrationPoiDialog)) {
        // The POI list is captured when the dialog composes. With no POIs, the dialog shows only
        // its cancel button.
        val pois = getPoiList(poiList)
        ChoiceDialog("점보정 기준 POI", pois.map { it.name }, { setShowCalibrationPoiDialog(showCalibrationPoiDialog, false) }) {
            onCalibrationPoiSelected(sharedPrefs, context, currentLocation, isCalibrationEnabled, calOffsetX, calOffsetY, showCalibrationPoiDialog, pois[it])
        }
    }
    // Stopping leaves recordingTrack as it is, so the points stay on screen and are saved with the
    // next ON_STOP; recording again appends to the same list.
    if (getShowStopRecordingDialog(showStopRecordingDialog)) {
        AlertDialog(
            onDismissRequest = { setShowStopRecordingDialog(showStopRecordingDialog, false) },
            title = { Text("기록 중지") },
            text = { Text("궤적 기록을 중지할까요?") },
            confirmButton = {
                Button(onClick = {
                    setIsRecording(isRecording, false)
                    setShowStopRecordingDialog(showStopRecordingDialog, false)
                }) { Text("중지") }
            },
            dismissButton = { TextButton(onClick = { setShowStopRecordingDialog(showStopRecordingDialog, false) }) { Text("취소") } }
        )
    }
    // Shows the current DXF settings. Confirming goes through onDxfConfirmed, which stores them
    // and opens the save picker.
    if (getShowDxfSettingsDialog(showDxfSettingsDialog)) {
        DxfSettingsDialog(
            getDxfEpsg(dxfEpsg), getDxfTrackColor(dxfTrackColor), getDxfPointColor(dxfPointColor), getDxfTextColor(dxfTextColor), getDxfTextSize(dxfTextSize),
            onDismissRequest = { setShowDxfSettingsDialog(showDxfSettingsDialog, false) }
        ) { epsg, tCol, pCol, txtCol, tSize ->
            onDxfConfirmed(saveDxfLauncher, dxfEpsg, dxfTrackColor, dxfPointColor, dxfTextColor, dxfTextSize, showDxfSettingsDialog, epsg, tCol, pCol, txtCol, tSize)
        }
    }
    // SettingsDialog checks the interval itself, so this callback runs only with a positive
    // number.
    if (getShowSettingsDialog(showSettingsDialog)) {
        SettingsDialog(getProjectName(projectName), getEpsgCode(epsgCode), getRecordingInterval(recordingInterval),
            onDismissRequest = { setShowSettingsDialog(showSettingsDialog, false) }
        ) { name, epsg, interval ->
            setProjectName(projectName, name)
            setEpsgCode(epsgCode, epsg)
            setRecordingInterval(recordingInterval, interval)
            setShowSettingsDialog(showSettingsDialog, false)
        }
    }
}

// 離線地圖檔（與主題檔）的圖層；沒有主題檔時用地圖類型的內建主題
private fun createTileLayer(context: Context, mapView: MapView, tileCache: TileCache, mapUri: Uri, themeUri: Uri?, mapType: MapType, centerOnMap: Boolean): TileRendererLayer? = try {
    // The map reader needs a FileInputStream. A stream of another type fails the cast, and that
    // exception, like an unreadable file, ends in the toast and a null layer.
    val mapFile = MapFile(context.contentResolver.openInputStream(mapUri) as FileInputStream)
    // Prefers the file's own start position and falls back to the center of its bounding box.
    if (centerOnMap) mapView.setCenter(mapFile.startPosition() ?: mapFile.boundingBox().centerPoint)
    TileRendererLayer(tileCache, mapFile, mapView.model.mapViewPosition, AndroidGraphicFactory.INSTANCE).apply {
        // A theme file, when set, takes priority over mapType's built-in theme, so changing the
        // map type shows no difference while a theme file is set.
        setXmlRenderTheme(themeUri?.let { StreamRenderTheme("", context.contentResolver.openInputStream(it)) } ?: mapType.theme)
    }
} catch (e: Exception) {
    Toast.makeText(context, "지도 파일을 열 수 없습니다: ${e.message}", Toast.LENGTH_SHORT).show()
    null
}

// 參考圖層、軌跡、興趣點與目前位置的疊加圖層，每次狀態改變時重建
private fun drawOverlays(
    mapView: MapView, overlays: MutableList<Layer>, polygons: List<StyledPolygon>, lines: List<StyledPolyline>,
    previousTrack: List<Location>, recordingTrack: List<Location>, pois: List<PoiPoint>, current: Location?
) {
    val factory = AndroidGraphicFactory.INSTANCE
    // A fresh paint is created for every overlay on every redraw.
    fun paint(color: Int, width: Float, style: Style) = factory.createPaint().apply { setColor(color); setStrokeWidth(width); setStyle(style) }
    fun latLongOf(location: Location) = LatLong(location.latitude, location.longitude)
    val layers = mapView.layerManager.layers
    // Only the layers from the previous call are removed, so the tile layer and any other layers
    // in the list stay.
    layers.removeAll(overlays)
    overlays.clear()
    // The order of adding is the drawing order: polygons first, then reference lines, tracks,
    // POIs, and the current position on top.
    polygons.forEach { overlays += Polygon(paint(it.fillColor, 0f, Style.FILL), paint(it.strokeColor, it.strokeWidth, Style.STROKE), factory).apply { setPoints(it.points) } }
    lines.forEach { overlays += Polyline(paint(it.color, it.width, Style.STROKE), factory).apply { setPoints(it.points) } }
    // The previous track draws in blue and the recording in red on top of it. An empty track adds
    // no layer.
    listOf(previousTrack to Color.BLUE, recordingTrack to Color.RED).filter { it.first.isNotEmpty() }.forEach { (track, color) ->
        overlays += Polyline(paint(color, 4f, Style.STROKE), factory).apply { setPoints(track.map { latLongOf(it) }) }
    }
    // POIs draw as yellow circles with a black outline, and the current position as a cyan circle
    // with a blue outline.
    pois.forEach { overlays += Circle(latLongOf(it.location), 3f, paint(Color.YELLOW, 0f, Style.FILL), paint(Color.BLACK, 2f, Style.STROKE)) }
    current?.let { overlays += Circle(latLongOf(it), 2f, paint(Color.CYAN, 0f, Style.FILL), paint(Color.BLUE, 3f, Style.STROKE)) }
    // All new layers are added in one call, after the old ones are gone.
    layers.addAll(overlays)
}

// 一列可點選項目的對話框
@Composable
private fun ChoiceDialog(title: String, items: List<String>, onDismissRequest: () -> Unit, onPick: (Int) -> Unit) {
    // onPick receives the list index, not the text, so callers index the same list they passed in.
    // The dialog has only a cancel button and does not close itself on a pick.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title) },
        text = { LazyColumn { items(items.size) { i -> TextButton(onClick = { onPick(i) }) { Text(items[i]) } } } },
        confirmButton = { TextButton(onClick = onDismissRequest) { Text("취소") } }
    )
}

// 藍牙接收器與 NTRIP 基準站設定，存到 reconnect 讀取的鍵
@Composable
private fun BluetoothDialog(sharedPrefs: SharedPreferences, onDismissRequest: () -> Unit, onConnect: () -> Unit) {
    // Bonded devices are read once, when the dialog first composes, so pairing a device while it
    // is open does not update the list.
    val devices = remember { BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty().toList() }
    // The selection starts from the stored address and stays null when nothing is stored or
    // chosen.
    var address by remember { mutableStateOf(sharedPrefs.getString("last_bt_device_address", null)) }
    val keys = listOf("ntrip_server" to "서버", "ntrip_port" to "포트", "ntrip_user" to "사용자", "ntrip_password" to "비밀번호", "ntrip_mountpoint" to "마운트포인트")
    // One remembered state per key, in the order of keys, so values[i] always pairs with keys[i].
    // Only the port has a non-blank default.
    val values = remember { keys.map { (key, _) -> mutableStateOf(sharedPrefs.getString(key, if (key == "ntrip_port") "2101" else "") ?: "") } }
    // Confirm writes every field, trimmed, plus the address in one editor. A null address removes
    // the stored one, so reconnect then reports the settings as incomplete.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("블루투스/NTRIP 연결") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                devices.forEach { device ->
                    TextButton(onClick = { address = device.address }) {
                        // A filled circle marks the device whose address is selected.
                        Text((if (device.address == address) "● " else "○ ") + "${device.name} (${device.address})")
                    }
                }
                keys.forEachIndexed { i, (_, label) ->
                    OutlinedTextField(value = values[i].value, onValueChange = { values[i].value = it }, label = { Text(label) }, singleLine = true)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val editor = sharedPrefs.edit().putString("last_bt_device_address", address)
                keys.forEachIndexed { i, (key, _) -> editor.putString(key, values[i].value.trim()) }
                editor.apply()
                onConnect()
            }) { Text("연결") }
        },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text("취소") } }
    )
}

// 專案名稱、EPSG 與記錄間隔（秒）設定
@Composable
private fun SettingsDialog(
    initialName: String, initialEpsg: String?, initialInterval: Float,
    onDismissRequest: () -> Unit, onConfirm: (String, String?, Float) -> Unit
) {
    val context = LocalContext.current
    // Local copies are seeded once, and nothing reaches the caller until confirm.
    var name by remember { mutableStateOf(initialName) }
    var epsg by remember { mutableStateOf(initialEpsg) }
    var interval by remember { mutableStateOf(initialInterval.toString()) }
    var epsgExpanded by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("설정") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("프로젝트 이름") }, singleLine = true)
                Text("EPSG 설정")
                Box {
                    // A null EPSG shows "없음". The dropdown offers only codes, so once a code is
                    // chosen it cannot be set back to null here.
                    OutlinedButton(onClick = { epsgExpanded = true }) { Text(epsg ?: "없음") }
                    DropdownMenu(expanded = epsgExpanded, onDismissRequest = { epsgExpanded = false }) {
                        epsgs.forEach { code -> DropdownMenuItem(text = { Text(code) }, onClick = { epsg = code; epsgExpanded = false }) }
                    }
                }
                // The interval is typed as text and checked on confirm. "0", "-1" or "abc" show a
                // toast and keep the dialog open, while "2.5" confirms 2.5 seconds.
                OutlinedTextField(value = interval, onValueChange = { interval = it }, label = { Text("기록 간격(초)") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = {
                val seconds = interval.toFloatOrNull()
                if (seconds != null && seconds > 0f) onConfirm(name, epsg, seconds)
                else Toast.makeText(context, "기록 간격은 0보다 큰 숫자여야 합니다.", Toast.LENGTH_SHORT).show()
            }) { Text("확인") }
        },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text("취소") } }
    )
}

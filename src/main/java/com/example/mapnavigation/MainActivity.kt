package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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

    val observer = LifecycleEventObserver { owner, event ->
        handleLifecycleEvent(
            gson, sharedPrefs, previousTrack, recordingTrack, poiList, mapType, owner, event
        )
    }
    // The observer is added for each run of the effect and removed in onDispose. Without removal,
    // old observers would stay attached and save again on later stops.
    lifecycleOwner.lifecycle.addObserver(observer)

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
    // State is saved only on ON_STOP. The other lifecycle events are ignored.
    if (event == Lifecycle.Event.ON_STOP) {
        val currentPrevious = getPreviousTrack(previousTrack)
        val currentRecording = getRecordingTrack(recordingTrack)

        // Previous and recording points are saved as one list under "tracks", so the split between
        // them is not kept in storage.
        val allTrackPoints = currentPrevious + currentRecording
        val serializableList = ArrayList<SerializableLocation>(allTrackPoints.size)
        for (loc in allTrackPoints) {
            // Only latitude, longitude, altitude, time, accuracy and bearing are copied, so other
            // Location fields are not saved.
            serializableList.add(SerializableLocation(loc.latitude, loc.longitude, loc.altitude, loc.time, loc.accuracy, loc.bearing))
        }

        val json = gson.toJson(serializableList)
        // Each key is written by its own edit and apply, so the three writes are asynchronous and
        // not committed together.
        sharedPrefs.edit().putString("tracks", json).apply()

        val currentPois = getPoiList(poiList)

        val serializablePois = ArrayList<SerializablePoiPoint>(currentPois.size)
        for (poi in currentPois) {
            serializablePois.add(SerializablePoiPoint(poi.name, SerializableLocation(poi.location.latitude, poi.location.longitude, poi.location.altitude, poi.location.time, poi.location.accuracy, poi.location.bearing), poi.iconIndex))
        }

        val poiJson = gson.toJson(serializablePois)
        sharedPrefs.edit().putString("pois", poiJson).apply()

        // The map type is saved as its enum constant name, so renaming a constant changes what is
        // stored.
        sharedPrefs.edit().putString("map_type", getMapType(mapType).name).apply()
    }
}

// --- DXF 點位顏色狀態 ---
internal fun getDxfPointColor(dxfPointColor: MutableState<Int>): Int { return dxfPointColor.value }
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
    scope.launch(Dispatchers.IO) {
        try {
            // If no stream can be opened, the coroutine ends and the current layers stay
            // unchanged.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@launch

            // The whole file is read into memory as one string before parsing.
            val jsonString = inputStream.use { stream ->
                stream.bufferedReader().use { it.readText() }
            }

            val tempLines = ArrayList<StyledPolyline>()
            val tempPolygons = ArrayList<StyledPolygon>()

            fun processFeature(feature: JSONObject) {
                val geometry = feature.getJSONObject("geometry")
                // When "properties" is absent, an empty object is used, so every style falls back
                // to its default.
                val props = if (feature.has("properties")) feature.getJSONObject("properties") else JSONObject()
                val type = geometry.getString("type")
                val coords = geometry.getJSONArray("coordinates")

                val strokeStr = if (props.has("stroke")) props.getString("stroke") else "#00FF00"
                // The stroke width defaults to 5 when the feature gives none.
                val strokeWidth = if (props.has("stroke-width")) props.getDouble("stroke-width").toFloat() else 5f
                val fillStr = if (props.has("fill")) props.getString("fill") else "#00FF00"
                // fill-opacity is a 0–1 fraction scaled to an 8-bit alpha, e.g. 0.5 * 255 = 127.5,
                // truncated to 127. The default 80 is roughly 31% opacity.
                val fillOpacity = if (props.has("fill-opacity")) (props.getDouble("fill-opacity") * 255).toInt() else 80

                val strokeColor = parseGeoJsonColor(strokeStr, Color.GREEN)
                val fillColorBase = parseGeoJsonColor(fillStr, Color.GREEN)
                // The alpha always comes from fillOpacity; only the RGB channels of the parsed
                // fill colour are used.
                val fillColor = Color.argb(fillOpacity, Color.red(fillColorBase), Color.green(fillColorBase), Color.blue(fillColorBase))

                // 多邊形只取外環（第一個 ring）
                when (type) {
                    "LineString" -> {
                        val pts = ArrayList<org.mapsforge.core.model.LatLong>()
                        for (i in 0 until coords.length()) {
                            val c = coords.getJSONArray(i)
                            // GeoJSON positions are [longitude, latitude, ...] while LatLong takes
                            // latitude first, hence index 1 before index 0. Any altitude value is
                            // ignored.
                            pts.add(org.mapsforge.core.model.LatLong(c.getDouble(1), c.getDouble(0)))
                        }
                        tempLines.add(StyledPolyline(pts, strokeColor, strokeWidth))
                    }
                    "MultiLineString" -> {
                        for (i in 0 until coords.length()) {
                            val lineCoords = coords.getJSONArray(i)
                            val pts = ArrayList<org.mapsforge.core.model.LatLong>()
                            for (j in 0 until lineCoords.length()) {
                                val c = lineCoords.getJSONArray(j)
                                pts.add(org.mapsforge.core.model.LatLong(c.getDouble(1), c.getDouble(0)))
                            }
                            tempLines.add(StyledPolyline(pts, strokeColor, strokeWidth))
                        }
                    }
                    "Polygon" -> {
                        // Only the outer ring is read, so holes are dropped. A polygon with no
                        // rings adds nothing.
                        if (coords.length() > 0) {
                            val ring = coords.getJSONArray(0)
                            val pts = ArrayList<org.mapsforge.core.model.LatLong>()
                            for (i in 0 until ring.length()) {
                                val c = ring.getJSONArray(i)
                                pts.add(org.mapsforge.core.model.LatLong(c.getDouble(1), c.getDouble(0)))
                            }
                            tempPolygons.add(StyledPolygon(pts, fillColor, strokeColor, strokeWidth))
                        }
                    }
                    "MultiPolygon" -> {
                        for (i in 0 until coords.length()) {
                            val polyCoords = coords.getJSONArray(i)
                            // Each member polygon is handled like a single Polygon: outer ring
                            // only, and empty ones are skipped.
                            if (polyCoords.length() > 0) {
                                val ring = polyCoords.getJSONArray(0)
                                val pts = ArrayList<org.mapsforge.core.model.LatLong>()
                                for (j in 0 until ring.length()) {
                                    val c = ring.getJSONArray(j)
                                    pts.add(org.mapsforge.core.model.LatLong(c.getDouble(1), c.getDouble(0)))
                                }
                                tempPolygons.add(StyledPolygon(pts, fillColor, strokeColor, strokeWidth))
                            }
                        }
                    }
                }
            }

            // The root must be an object with a "features" array. Any JSON or missing-key error in
            // any feature jumps to the catch, so nothing from the file is applied.
            val rootObject = JSONObject(jsonString)
            val features = rootObject.getJSONArray("features")
            for (i in 0 until features.length()) {
                processFeature(features.getJSONObject(i))
            }

            // 解析完成後切換回主執行緒更新狀態
            withContext(Dispatchers.Main) {
                referenceLines.value = tempLines
                referencePolygons.value = tempPolygons
            }

        } catch (e: Exception) {
            // The failure is only printed. The caller is not notified.
            e.printStackTrace()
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
private fun setRtkFixPlayed(rtkFixPlayed: MutableState<Boolean>, value: Boolean) { rtkFixPlayed.value = value }
internal fun getLastRecordingTime(lastRecordingTime: MutableState<Long>): Long { return lastRecordingTime.value }

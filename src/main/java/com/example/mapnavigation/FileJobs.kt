/*
 * Turns the app's map state into project JSON, GPX, CSV and DXF files, and reads project JSON and
 * GPX files back into that state. Each public job passes a lambda to writeFile or readFile.
 * Writers build the whole text first, then write it through the ContentResolver and show a toast
 * for success or failure. Readers parse the whole text into a closure of state setters, and
 * readFile runs that closure on the main thread only if parsing finished. State is read and set
 * through the getX and setX helpers on the MutableState arguments. previousTrack and
 * recordingTrack are always written as one track, in that order.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import java.io.IOException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.w3c.dom.Element

// 專案、軌跡、興趣點與 DXF 檔的讀寫，皆由各自的處理函式在 IO 執行緒上啟動

// 專案檔（JSON）的內容
private data class ProjectFile(
    val projectName: String, val epsgCode: String?,
    val mapOffsetX: Float, val mapOffsetY: Float, val altitudeOffset: Float,
    val calibrationEnabled: Boolean, val calOffsetX: Float, val calOffsetY: Float,
    val recordingInterval: Float,
    val track: List<SerializableLocation>, val pois: List<SerializablePoiPoint>,
    val mapUri: String?, val themeUri: String?, val mapType: String
)

/**
 * The saved track is previousTrack followed by recordingTrack. A recording in progress is
 * therefore kept as ordinary points, and loadProject restores all of them into previousTrack.
 */
suspend fun saveProject(
    sharedPrefs: SharedPreferences, gson: Gson, context: Context, uri: Uri,
    previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>, poiList: MutableState<List<PoiPoint>>,
    projectName: MutableState<String>, epsgCode: MutableState<String?>, mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>, altitudeOffset: MutableState<Float>,
    calibrationEnabled: MutableState<Boolean>, calOffsetX: MutableState<Float>, calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>, mapUri: MutableState<Uri?>, themeUri: MutableState<Uri?>,
    mapType: MutableState<MapType>
) = writeFile(context, uri, "프로젝트") {
    /**
     * Uri and MapType values are stored as strings, using toString and the enum name, so Gson sees
     * only plain fields; loadProject reverses this with Uri.parse and MapType.valueOf.
     */
    gson.toJson(ProjectFile(
        getProjectName(projectName), getEpsgCode(epsgCode),
        getMapOffsetX(mapOffsetX), getMapOffsetY(mapOffsetY), getAltitudeOffset(altitudeOffset),
        getIsCalibrationEnabled(calibrationEnabled), getCalOffsetX(calOffsetX), getCalOffsetY(calOffsetY),
        getRecordingInterval(recordingInterval),
        (getPreviousTrack(previousTrack) + getRecordingTrack(recordingTrack)).map { it.toSerializable() },
        getPoiList(poiList).map { it.toSerializable() },
        getMapUri(mapUri)?.toString(), getThemeUri(themeUri)?.toString(), getMapType(mapType).name
    ))
}

/**
 * The returned closure replaces every field and empties recordingTrack. It also copies the
 * calibration values into sharedPrefs under is_calibrated, cal_offset_x and cal_offset_y, the same
 * keys the app keeps them under.
 */
suspend fun loadProject(
    context: Context, uri: Uri, gson: Gson, sharedPrefs: SharedPreferences,
    projectName: MutableState<String>, epsgCode: MutableState<String?>, mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>, altitudeOffset: MutableState<Float>, calibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>, calOffsetY: MutableState<Float>, recordingInterval: MutableState<Float>,
    previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>, poiList: MutableState<List<PoiPoint>>,
    mapUri: MutableState<Uri?>, themeUri: MutableState<Uri?>, mapType: MutableState<MapType>
) = readFile(context, uri, "프로젝트") { text ->
    // 先把整個檔案轉好，失敗時狀態保持不變
    val project = gson.fromJson(text, ProjectFile::class.java)
    val track = project.track.map { it.toLocation() }
    val pois = project.pois.map { it.toPoiPoint() }
    // A name not present in MapType throws here, inside readFile's try, so it shows up as the
    // load-failure toast.
    val type = MapType.valueOf(project.mapType)
    // Only a closure is returned, and readFile runs it on Dispatchers.Main. All Compose state and
    // the prefs therefore change together on the UI thread.
    val setStates = {
        setProjectName(projectName, project.projectName)
        setEpsgCode(epsgCode, project.epsgCode)
        setMapOffsetX(mapOffsetX, project.mapOffsetX)
        setMapOffsetY(mapOffsetY, project.mapOffsetY)
        setAltitudeOffset(altitudeOffset, project.altitudeOffset)
        setIsCalibrationEnabled(calibrationEnabled, project.calibrationEnabled)
        setCalOffsetX(calOffsetX, project.calOffsetX)
        setCalOffsetY(calOffsetY, project.calOffsetY)
        setRecordingInterval(recordingInterval, project.recordingInterval)
        setPreviousTrack(previousTrack, track)
        setRecordingTrack(recordingTrack, emptyList())
        setPoiList(poiList, pois)
        setMapUri(mapUri, project.mapUri?.let { Uri.parse(it) })
        setThemeUri(themeUri, project.themeUri?.let { Uri.parse(it) })
        setMapType(mapType, type)
        sharedPrefs.edit()
            .putBoolean("is_calibrated", project.calibrationEnabled)
            .putFloat("cal_offset_x", project.calOffsetX)
            .putFloat("cal_offset_y", project.calOffsetY)
            .apply()
    }
    setStates
}

/**
 * Writes one trk with a single trkseg. An empty track still gives a well-formed empty segment.
 */
suspend fun exportTrack(
    context: Context, uri: Uri, previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>
) = writeFile(context, uri, "궤적") {
    gpx(buildString {
        append("<trk><name>track</name><trkseg>\n")
        (getPreviousTrack(previousTrack) + getRecordingTrack(recordingTrack)).forEach { append("<trkpt ${gpxPoint(it)}</trkpt>\n") }
        append("</trkseg></trk>\n")
    })
}

/**
 * Each POI becomes a wpt with its name escaped by xmlText. iconIndex is not written, so loadGpx
 * reads these POIs back with icon 0.
 */
suspend fun savePoiGpx(context: Context, uri: Uri, poiList: MutableState<List<PoiPoint>>) = writeFile(context, uri, "POI GPX") {
    gpx(getPoiList(poiList).joinToString("") { "<wpt ${gpxPoint(it.location)}<name>${xmlText(it.name)}</name></wpt>\n" })
}

// GPX 的航跡點成為之前的軌跡，航點加入興趣點
suspend fun loadGpx(
    context: Context, uri: Uri, previousTrack: MutableState<List<Location>>, poiList: MutableState<List<PoiPoint>>
) = readFile(context, uri, "GPX") { text ->
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(text.byteInputStream())
    // getElementsByTagName searches all descendants, not just children. On the root it therefore
    // collects every trkpt of every track and segment, and on a point it finds that point's ele,
    // time and name.
    fun elements(parent: Element, tag: String) = parent.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
    fun location(element: Element) = Location("gpx").apply {
        latitude = element.getAttribute("lat").toDouble()
        longitude = element.getAttribute("lon").toDouble()
        elements(element, "ele").firstOrNull()?.textContent?.trim()?.toDoubleOrNull()?.let { altitude = it }
        elements(element, "time").firstOrNull()?.let { time = parseGpxTime(it.textContent.trim()) }
    }
    val root = document.documentElement
    val track = elements(root, "trkpt").map { location(it) }
    // A waypoint without a name element gets an empty name, and every waypoint gets icon index 0.
    val pois = elements(root, "wpt").map { PoiPoint(elements(it, "name").firstOrNull()?.textContent?.trim().orEmpty(), location(it), 0) }
    // A file with no track points leaves the current previousTrack untouched. Waypoints are always
    // appended to the existing POIs, so loading the same file twice doubles them.
    val setStates = {
        if (track.isNotEmpty()) setPreviousTrack(previousTrack, track)
        setPoiList(poiList, getPoiList(poiList) + pois)
    }
    setStates
}

// 興趣點 CSV：有專案 EPSG 時為投影座標（東向、北向），否則為經緯度
suspend fun savePoiCsv(
    context: Context, uri: Uri, poiList: MutableState<List<PoiPoint>>, epsgCode: MutableState<String?>
) = writeFile(context, uri, "POI CSV") {
    // The header and the column order both follow epsg. Without a code the row is longitude then
    // latitude, e.g. 127.0,37.5 for a POI at 37.5 N, 127.0 E.
    val epsg = getEpsgCode(epsgCode)
    // The transform is built once per export, not once per POI. A code proj4j cannot resolve fails
    // inside writeFile and produces the failure toast.
    val project = epsg?.let { wgs84To(it) }
    buildString {
        append(if (epsg != null) "name,easting,northing,altitude\n" else "name,longitude,latitude,altitude\n")
        getPoiList(poiList).forEach { poi ->
            val (x, y) = project?.invoke(poi.location) ?: Pair(poi.location.longitude, poi.location.latitude)
            // Names are always quoted with inner quotes doubled, so commas and quotes inside a
            // name survive. All numbers go through plain(), so none is written in exponent form.
            append("\"${poi.name.replace("\"", "\"\"")}\",${x.plain()},${y.plain()},${poi.location.altitude.plain()}\n")
        }
    }
}

// ASCII DXF：軌跡為一條 3D 聚合線，興趣點為 POINT 與名稱 TEXT
suspend fun saveDxf(
    context: Context, uri: Uri, previousTrack: MutableState<List<Location>>, recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>, dxfEpsg: MutableState<String>, dxfTextSize: MutableState<Float>,
    dxfTrackColor: MutableState<Int>, dxfPointColor: MutableState<Int>, dxfTextColor: MutableState<Int>
) = writeFile(context, uri, "DXF") {
    // Unlike the CSV export, DXF is always projected, using dxfEpsg.
    val project = wgs84To(getDxfEpsg(dxfEpsg))
    val dxf = StringBuilder()
    // Each group is a code line followed by a value line, which is the pair layout of ASCII DXF.
    fun group(code: Int, value: Any) { dxf.append(code).append('\n').append(value).append('\n') }
    fun entity(type: String, layer: String, color: Int) { group(0, type); group(8, layer); group(62, color) }
    fun position(location: Location) {
        val (x, y) = project(location)
        group(10, x.plain()); group(20, y.plain()); group(30, location.altitude.plain())
    }
    group(0, "SECTION"); group(2, "HEADER"); group(9, "\$INSUNITS"); group(70, 6); group(0, "ENDSEC")
    group(0, "SECTION"); group(2, "ENTITIES")
    val track = getPreviousTrack(previousTrack) + getRecordingTrack(recordingTrack)
    // An empty track writes no POLYLINE at all, rather than one with no vertices.
    if (track.isNotEmpty()) {
        entity("POLYLINE", "TRACK", getDxfTrackColor(dxfTrackColor))
        // 66=1 announces that VERTEX entities follow, and the polyline's own 10/20/30 point is a
        // zero placeholder. Each vertex then carries its projected position, and SEQEND on layer
        // TRACK closes the list.
        group(66, 1); group(10, 0); group(20, 0); group(30, 0); group(70, 8)
        track.forEach { entity("VERTEX", "TRACK", getDxfTrackColor(dxfTrackColor)); position(it); group(70, 32) }
        group(0, "SEQEND"); group(8, "TRACK")
    }
    // Each POI writes a POINT and a TEXT at the same projected position, so the label sits on its
    // point. The text height comes from dxfTextSize and the string is the raw, unescaped name.
    getPoiList(poiList).forEach { poi ->
        entity("POINT", "POINT", getDxfPointColor(dxfPointColor))
        position(poi.location)
        entity("TEXT", "TEXT", getDxfTextColor(dxfTextColor))
        position(poi.location)
        group(40, getDxfTextSize(dxfTextSize)); group(1, poi.name)
    }
    group(0, "ENDSEC"); group(0, "EOF")
    dxf.toString()
}

// WGS84 經緯度轉成 EPSG 代碼的投影座標 (x, y)
private fun wgs84To(epsg: String): (Location) -> Pair<Double, Double> {
    val crs = CRSFactory()
    val transform = CoordinateTransformFactory().createTransform(crs.createFromName("EPSG:4326"), crs.createFromName("EPSG:$epsg"))
    return { location ->
        val p = transform.transform(ProjCoordinate(location.longitude, location.latitude), ProjCoordinate())
        Pair(p.x, p.y)
    }
}

/**
 * Kotlin's toBigDecimal goes through the Double's string form. 30.0 therefore stays 30.0, and
 * 1.0E7 (unscaled 10, scale -6) is expanded to 10000000.
 */
private fun Double.plain(): String = toBigDecimal().toPlainString()

/**
 * A new formatter is created on every call because SimpleDateFormat instances are not thread-safe.
 * The pattern has no zone letter, so the writer appends a literal Z.
 */
private fun gpxTimeFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
/**
 * With a ParsePosition, parse returns null instead of throwing, so an unreadable time becomes 0.
 * Trailing text after the seconds, such as fractional seconds or Z, is ignored.
 */
private fun parseGpxTime(text: String): Long = gpxTimeFormat().parse(text, ParsePosition(0))?.time ?: 0L

/**
 * Returns the lat and lon attributes, the end of the start tag, and the ele and time children. The
 * caller must supply the element name and the closing tag.
 */
private fun gpxPoint(location: Location) =
    "lat=\"${location.latitude.plain()}\" lon=\"${location.longitude.plain()}\"><ele>${location.altitude.plain()}</ele>" +
        "<time>${gpxTimeFormat().format(Date(location.time))}Z</time>"

private fun gpx(body: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<gpx version=\"1.1\" creator=\"MapNavigation\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n$body</gpx>\n"

/**
 * & is replaced first so the entities added for < and > are not escaped a second time.
 */
private fun xmlText(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * Switches to Main because a Toast must be shown from the UI thread. The function is internal so
 * other files in the module can reuse it.
 */
internal suspend fun showToast(context: Context, message: String) = withContext(Dispatchers.Main) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * content() runs inside the try, so an exception while building the text is reported the same way
 * as an IO error. A null stream from the resolver becomes an IOException carrying the Uri. use
 * closes the writer, which flushes it before the success message is chosen.
 */
private suspend fun writeFile(context: Context, uri: Uri, what: String, content: () -> String) {
    val message = try {
        val text = content()
        (context.contentResolver.openOutputStream(uri) ?: throw IOException(uri.toString())).bufferedWriter().use { it.write(text) }
        "$what 저장 완료"
    } catch (e: Exception) {
        "$what 저장 실패: ${e.message}"
    }
    showToast(context, message)
}

// 檔案全部解析成功後，才在主執行緒上套用 parse 回傳的狀態變更
private suspend fun readFile(context: Context, uri: Uri, what: String, parse: (String) -> () -> Unit) {
    // The whole file is read as text before parse runs. Failure at any step, including inside the
    // setters on the main thread, ends in the failure toast.
    try {
        val text = (context.contentResolver.openInputStream(uri) ?: throw IOException(uri.toString())).bufferedReader().use { it.readText() }
        val setStates = parse(text)
        withContext(Dispatchers.Main) { setStates() }
        showToast(context, "$what 불러오기 완료")
    } catch (e: Exception) {
        showToast(context, "$what 불러오기 실패: ${e.message}")
    }
}

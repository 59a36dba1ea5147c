/*
 * Round-trip tests for the file jobs. Each test seeds the preferences, runs a menu item, answers
 * the document picker with a temp file and waits for the result toast. The saved files are then
 * checked as text, or loaded into a freshly launched app with cleared preferences and saved again,
 * so equal output shows nothing was lost.
 */
package com.example.mapnavigation

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Two track points with fixed times and accuracy 1. GPX carries no accuracy, so after a GPX
     * round trip accuracy is expected to be 0.
     */
    private val track = listOf(SerializableLocation(37.5, 127.0, 10.0, 1_700_000_000_000L, 1f, 0f), SerializableLocation(37.51, 127.01, 12.5, 1_700_000_005_000L, 1f, 0f))
    /**
     * The name contains &, < and > to exercise XML escaping in GPX and the raw name in CSV and
     * DXF. Icon 2 is lost when the POI goes through GPX.
     */
    private val poi = SerializablePoiPoint("A & <B>", SerializableLocation(37.5, 127.0, 30.0, 1_700_000_010_000L, 1f, 0f), 2)

    /**
     * Seeds the keys the app reads at start-up, including the same calibration keys that
     * loadProject writes.
     */
    private fun restore() {
        val gson = Gson()
        prefs.edit().putString("tracks", gson.toJson(track)).putString("pois", gson.toJson(listOf(poi))).putString("map_type", "OSMARENDER")
            .putBoolean("is_calibrated", true).putFloat("cal_offset_x", 1.5f).putFloat("cal_offset_y", -2.5f).commit()
    }

    // 選單項目 → 文件選擇器 → 等到結果的 Toast
    private fun fileJob(app: ActivityScenario<MainActivity>, item: String, file: File, toast: String): String? {
        compose.menu(item)
        return answered(app, file, toast)
    }

    /**
     * The toast shadow is reset after a match, so the next job's wait cannot be satisfied by an
     * old toast.
     */
    private fun answered(app: ActivityScenario<MainActivity>, file: File, toast: String): String? {
        val title = app.answerPicker(file)
        waitUntil(toast) { ShadowToast.getTextOfLatestToast()?.startsWith(toast) == true }
        ShadowToast.reset()
        return title
    }

    /**
     * Picks the EPSG code from the selector that currently shows 없음, then confirms the dialog.
     */
    private fun settings(epsg: String, interval: String) {
        compose.menu("설정")
        compose.onNodeWithText("프로젝트 이름").performTextReplacement("현장")
        compose.onNodeWithText("없음").performClick()
        compose.onNodeWithText(epsg).performClick()
        compose.onNodeWithText("기록 간격(초)").performTextReplacement(interval)
        compose.onNodeWithText("확인").performClick()
    }

    @Test
    fun projectSavedAndLoadedIntoAFreshStartGivesTheSameValues() {
        restore()
        val app = launchApp()
        // Interval 0 is rejected with a toast and the dialog stays open, so the next lines retry
        // with 2.5.
        settings("5186", "0")
        assertEquals("기록 간격은 0보다 큰 숫자여야 합니다.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("기록 간격(초)").performTextReplacement("2.5")
        compose.onNodeWithText("확인").performClick()
        val first = File(folder.root, "first.json")
        // The picker's suggested title is the project name plus .json.
        assertEquals("현장.json", fileJob(app, "프로젝트 저장", first, "프로젝트 저장 완료"))
        val saved = JsonParser.parseString(first.readText()).asJsonObject
        // Only the scalar fields are copied, in a fixed order, so the string comparison ignores
        // the track, the POIs and the URIs.
        assertEquals("""{"projectName":"현장","epsgCode":"5186","calibrationEnabled":true,"calOffsetX":1.5,"calOffsetY":-2.5,"recordingInterval":2.5,"mapType":"OSMARENDER"}""",
            JsonObject().also { o -> listOf("projectName", "epsgCode", "calibrationEnabled", "calOffsetX", "calOffsetY", "recordingInterval", "mapType").forEach { o.add(it, saved[it]) } }.toString())
        assertEquals(2, saved["track"].asJsonArray.size())
        app.finish()

        // Prefs are cleared before the second launch, so every value in the second save must have
        // come from the loaded file.
        prefs.edit().clear().commit()
        val fresh = launchApp()
        fileJob(fresh, "프로젝트 불러오기", first, "프로젝트 불러오기 완료")
        assertTrue(prefs.getBoolean("is_calibrated", false))
        assertEquals(-2.5f, prefs.getFloat("cal_offset_y", 0f))
        val second = File(folder.root, "second.json")
        fileJob(fresh, "프로젝트 저장", second, "프로젝트 저장 완료")
        // Identical text shows that loading then saving loses nothing.
        assertEquals(first.readText(), second.readText())

        // 壞掉的專案檔：失敗的 Toast，狀態不變
        val broken = File(folder.root, "broken.json").apply { writeText("{\"projectName\": [") }
        fileJob(fresh, "프로젝트 불러오기", broken, "프로젝트 불러오기 실패")
        // Saving again after the failed load still matches the first file, which shows the partly
        // parsed file changed no state.
        fileJob(fresh, "프로젝트 저장", second, "프로젝트 저장 완료")
        assertEquals(first.readText(), second.readText())
        fresh.finish()
    }

    @Test
    fun exportedTrackAndPoiGpxReadBackWithLoadGpx() {
        restore()
        val app = launchApp()
        val trackGpx = File(folder.root, "track.gpx")
        val poiGpx = File(folder.root, "poi.gpx")
        fileJob(app, "궤적 내보내기(GPX)", trackGpx, "궤적 저장 완료")
        fileJob(app, "POI 저장(GPX)", poiGpx, "POI GPX 저장 완료")
        app.finish()

        prefs.edit().clear().commit()
        val fresh = launchApp()
        fileJob(fresh, "GPX 불러오기", trackGpx, "GPX 불러오기 완료")
        fileJob(fresh, "GPX 불러오기", poiGpx, "GPX 불러오기 완료")
        val project = File(folder.root, "p.json")
        fileJob(fresh, "프로젝트 저장", project, "프로젝트 저장 완료")
        val gson = Gson()
        val saved = gson.fromJson(project.readText(), JsonObject::class.java)
        // Track points survive GPX except for accuracy, which GPX does not carry.
        assertEquals(track.map { it.copy(accuracy = 0f) }, saved["track"].asJsonArray.map { gson.fromJson(it, SerializableLocation::class.java) })
        // POIs come back with accuracy 0 and icon 0, since a waypoint keeps only position,
        // elevation, time and name.
        assertEquals(listOf(poi.copy(location = poi.location.copy(accuracy = 0f), iconIndex = 0)),
            saved["pois"].asJsonArray.map { gson.fromJson(it, SerializablePoiPoint::class.java) })
        fresh.finish()
    }

    @Test
    fun poiCsvHasLongitudeLatitudeOrTheProjectEpsgCoordinates() {
        restore()
        val app = launchApp()
        val csv = File(folder.root, "poi.csv")
        fileJob(app, "POI 저장(CSV)", csv, "POI CSV 저장 완료")
        // Without an EPSG code the row is longitude then latitude, and the name is quoted but
        // otherwise written unchanged.
        assertEquals(listOf("name,longitude,latitude,altitude", "\"A & <B>\",127.0,37.5,30.0"), csv.readLines())
        settings("5186", "1")
        fileJob(app, "POI 저장(CSV)", csv, "POI CSV 저장 완료")
        val lines = csv.readLines()
        assertEquals("name,easting,northing,altitude", lines[0])
        val row = lines[1].split(",")
        // These are the expected EPSG 5186 coordinates of 37.5 N, 127.0 E, checked to within 1 cm.
        assertEquals(200000.0, row[1].toDouble(), 0.01)
        assertEquals(544504.12, row[2].toDouble(), 0.01)
        app.finish()
    }

    @Test
    fun dxfHoldsTrackPoiAndTextInTheChosenProjectionAndColours() {
        restore()
        val app = launchApp()
        fun dxf(textSize: String, textColour: Boolean): List<Pair<String, String>> {
            compose.menu("DXF 저장")
            compose.onNodeWithText("텍스트 크기").performTextReplacement(textSize)
            if (textColour) {
                compose.onNode(hasScrollAction()).performScrollToNode(hasText("흰색 (7)"))
                compose.onNodeWithText("흰색 (7)").performClick()
                compose.onNodeWithText("파랑 (5)").performClick()
            }
            compose.onNodeWithText("감정").performClick()
            val file = File(folder.root, "$textSize.dxf")
            // The suggested DXF name is eight digits, an underscore and six digits.
            assertTrue(answered(app, file, "DXF 저장 완료")!!.matches(Regex("\\d{8}_\\d{6}\\.dxf")))
            // Pairs each group-code line with its value line, trimming only the code.
            return file.readLines().chunked(2) { it[0].trim() to it[1] }
        }
        val groups = dxf("2.5", true)
        // For each entity of the given type, gathers the groups up to the next code-0 group into a
        // map. toMap keeps the last value when a code repeats.
        fun entity(type: String, dxf: List<Pair<String, String>> = groups) = dxf.indices.filter { dxf[it] == ("0" to type) }.map { i ->
            dxf.drop(i + 1).takeWhile { it.first != "0" }.toMap()
        }
        assertEquals("6", groups[groups.indexOf("9" to "\$INSUNITS") + 1].second)
        // Code 62 holds the colours: 1 for the track, 3 for the point, and 5 for the text after 파랑
        // (5) replaced 흰색 (7).
        assertEquals("1", entity("POLYLINE").single()["62"])
        val vertices = entity("VERTEX")
        // Rounded to 2 decimals, so the second vertex matches its expected projected easting.
        assertEquals(listOf(200000.0, 200884.14), vertices.map { Math.round(it["10"]!!.toDouble() * 100) / 100.0 })
        assertEquals(listOf(544504.12, 545614.04), vertices.map { Math.round(it["20"]!!.toDouble() * 100) / 100.0 })
        // Altitudes are written as given, not projected.
        assertEquals(listOf("10.0", "12.5"), vertices.map { it["30"] })
        val point = entity("POINT").single()
        assertEquals(listOf("3", "30.0"), listOf(point["62"], point["30"]))
        assertEquals(200000.0, point["10"]!!.toDouble(), 0.01)
        val text = entity("TEXT").single()
        assertEquals(listOf("5", "2.5", "A & <B>"), listOf(text["62"], text["40"], text["1"]))
        assertEquals(544504.12, text["20"]!!.toDouble(), 0.01)
        assertEquals("EOF", groups.last().second)

        // 讀不出的文字大小用 2.0
        assertEquals("2.0", entity("TEXT", dxf("x", false)).single()["40"])
        app.finish()
    }
}

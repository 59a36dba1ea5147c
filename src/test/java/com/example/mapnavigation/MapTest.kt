/*
 * Feeds files through the app's picker under Robolectric and inspects the mapsforge layers that
 * result: a map file becomes one tile layer that a map-type change replaces and stopping persists,
 * and GeoJSON features become lines and polygons whose counts, colours and widths are checked.
 */
package com.example.mapnavigation

import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun pickedMapFileIsDrawnWithTheChosenMapType() {
        val app = launchApp()
        compose.menu("지도 파일 열기")
        app.answerPicker(File("src/test/resources/tiny.map"))
        compose.waitForIdle()
        // single() fails on zero or several, so exactly one tile layer must exist.
        val first = app.mapLayers().filterIsInstance<TileRendererLayer>().single()

        compose.menu("지도 종류")
        compose.onNodeWithText("BIKER").performClick()
        compose.waitForIdle()
        // A new instance that is still the only tile layer shows the old one was removed, not kept
        // beside it.
        assertNotSame(first, app.mapLayers().filterIsInstance<TileRendererLayer>().single())
        // Going down to CREATED runs onPause and onStop, which is where the type is expected to be
        // saved.
        app.moveToState(Lifecycle.State.CREATED)
        waitUntil("map type saved") { prefs.getString("map_type", null) == "BIKER" }
        app.finish()
    }

    @Test
    fun geoJsonLinesAndPolygonsAreDrawnWithTheirStyles() {
        val geoJson = File(folder.root, "ref.geojson")
        geoJson.writeText("""{"type":"FeatureCollection","features":[
          {"type":"Feature","properties":{"stroke":"#FF0000","stroke-width":3},"geometry":{"type":"LineString","coordinates":[[127.0,37.5],[127.001,37.501,5]]}},
          {"type":"Feature","geometry":{"type":"MultiLineString","coordinates":[[[127.0,37.5],[127.1,37.6]],[[127.2,37.7],[127.3,37.8]]]}},
          {"type":"Feature","properties":{"fill":"#0000FF","fill-opacity":0.5,"stroke":"bad"},"geometry":{"type":"Polygon","coordinates":[[[127.0,37.5],[127.01,37.5],[127.01,37.51],[127.0,37.5]],[[127.002,37.502],[127.003,37.502],[127.003,37.503],[127.002,37.502]]]}},
          {"type":"Feature","geometry":{"type":"MultiPolygon","coordinates":[[[[126.9,37.4],[126.91,37.4],[126.91,37.41],[126.9,37.4]]]]}}]}""")
        val app = launchApp()
        compose.menu("GeoJSON 불러오기")
        app.answerPicker(geoJson)
        waitUntil("reference layers") { app.mapLayers().any { it is Polygon } }
        val lines = app.mapLayers().filterIsInstance<Polyline>()
        // Three lines: the LineString and the two parts of the MultiLineString; the third
        // coordinate 5 in the LineString is dropped, leaving latitude 37.501.
        assertEquals(listOf(2, 2, 2), lines.map { it.latLongs.size })
        assertEquals(listOf(Color.RED, Color.GREEN, Color.GREEN), lines.map { it.paintStroke.color })
        assertEquals(listOf(3f, 5f, 5f), lines.map { it.paintStroke.strokeWidth })
        assertEquals(37.501, lines[0].latLongs[1].latitude, 1e-9)
        val polygons = app.mapLayers().filterIsInstance<Polygon>()
        // Two polygons: the Polygon's outer ring and the MultiPolygon; the hole ring adds no
        // layer.
        assertEquals(listOf(4, 4), polygons.map { it.latLongs.size })
        // fill-opacity 0.5 gives 0.5 × 255 = 127.5, truncated to alpha 127; without a fill the
        // default is green at alpha 80.
        assertEquals(listOf(Color.argb(127, 0, 0, 255), Color.argb(80, 0, 255, 0)), polygons.map { it.paintFill.color })
        // The invalid stroke "bad" falls back to green like an absent one.
        assertEquals(listOf(Color.GREEN, Color.GREEN), polygons.map { it.paintStroke.color })

        // 有一個壞掉的 feature 時整個檔案不套用
        geoJson.writeText("""{"features":[{"geometry":{"type":"LineString","coordinates":[[1,2]]}},{"properties":{}}]}""")
        compose.menu("GeoJSON 불러오기")
        app.answerPicker(geoJson)
        Thread.sleep(300)
        compose.waitForIdle()
        // Still the three earlier lines: the rejected file neither adds layers nor clears the
        // existing ones.
        assertEquals(3, app.mapLayers().filterIsInstance<Polyline>().size)
        app.finish()
    }
}

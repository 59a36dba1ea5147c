/*
 * Seeds preferences with a track, two points of interest and a map type, launches the app to see
 * them drawn, then clears preferences and stops the activity to check that the same values are
 * written back from the app's own state.
 */
package com.example.mapnavigation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Polyline
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun savedTracksPoisAndMapTypeComeBackOnTheMapAndAreSavedAgainOnStop() {
        val gson = Gson()
        val track = listOf(SerializableLocation(37.5, 127.0, 10.0, 1000L, 1f, 0f), SerializableLocation(37.5001, 127.0001, 11.0, 2000L, 1f, 90f))
        val pois = listOf(SerializablePoiPoint("A", track[0], 0), SerializablePoiPoint("B", track[1], 2))
        // commit() writes synchronously, so the data is in place before launch.
        prefs.edit().putString("tracks", gson.toJson(track)).putString("pois", gson.toJson(pois)).putString("map_type", "BIKER").commit()

        val app = launchApp()
        compose.waitForIdle()
        val layers = app.mapLayers()
        assertEquals(listOf(2), layers.filterIsInstance<Polyline>().map { it.latLongs.size })
        // One circle per point of interest.
        assertEquals(2, layers.filterIsInstance<Circle>().size)

        // Clearing first means anything found later was written on stop, not left over from the
        // seed.
        prefs.edit().clear().commit()
        app.moveToState(Lifecycle.State.CREATED)
        waitUntil("saved state") { prefs.contains("map_type") }
        assertEquals(track, gson.fromJson(prefs.getString("tracks", null), Array<SerializableLocation>::class.java).toList())
        assertEquals(pois, gson.fromJson(prefs.getString("pois", null), Array<SerializablePoiPoint>::class.java).toList())
        assertEquals("BIKER", prefs.getString("map_type", null))
        app.finish()
    }
}

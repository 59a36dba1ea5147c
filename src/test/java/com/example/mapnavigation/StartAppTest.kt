/*
 * Launches the app with nothing saved and checks the idle start screen.
 */
package com.example.mapnavigation

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// App 的啟動：在 Robolectric 上開啟 MainActivity，印出畫面上的文字
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = launchApp()
        compose.waitForIdle()
        // The unmerged tree keeps each text node separate instead of merging a parent's children
        // into one node.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        texts.forEach { println(it) }
        assertTrue(texts.containsAll(listOf("블루투스: 연결 안 됨", "NTRIP: 연결 안 됨", "메뉴")))
        // No map file or GeoJSON has been opened, so the map has no layers yet.
        assertTrue(app.mapLayers().isEmpty())
        app.finish()
    }
}

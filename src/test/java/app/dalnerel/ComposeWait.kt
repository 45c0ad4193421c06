package app.dalnerel

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode

/** Waits (10 s unless told otherwise) until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls the screen's list to the row showing [text], waiting (up to 10 s) for the row to arrive. */
fun ComposeTestRule.scrollListTo(text: String) =
    waitUntil(10_000) { runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

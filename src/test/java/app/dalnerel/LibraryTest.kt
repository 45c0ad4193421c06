package app.dalnerel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun openLibrary() {
        rule.waitForText("32 shades active", substring = true)
        rule.onNodeWithContentDescription("Pigments").performClick()
    }

    private fun openedUrl(): String? = shadowOf(rule.activity).nextStartedActivity?.dataString

    @Test fun tabsListTheStartersAndDeleteAsksFirst() {
        openLibrary()
        rule.onNodeWithText("Starter (edit me) · Liquid · #141414").assertExists()
        rule.onNodeWithText("Powder").performClick()
        rule.scrollListTo("White Mica")
        rule.onNodeWithText("Color-shift").performClick()
        rule.scrollListTo("Blue → Red")
        rule.onNode(hasText("Blue → Red") and hasText("shifts to #D02040")).assertExists()

        rule.onNodeWithText("Liquid").performClick()
        rule.scrollListTo("Black")
        val remove = rule.onNode(hasContentDescription("Remove") and hasAnyAncestor(hasText("Black")))
        remove.performClick()
        rule.onNodeWithText("Delete Black?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Black").assertExists()
        remove.performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Black").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun unsavedEditsSurviveRotation() {
        openLibrary()
        rule.scrollListTo("Black")
        rule.onNodeWithText("Black").performClick()
        rule.onNode(hasText("Color name") and hasText("Black")).performTextReplacement("Ink")
        rule.activityRule.scenario.recreate()
        rule.waitForText("Save pigment")
        rule.onNode(hasText("Color name") and hasText("Ink")).assertExists()
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun newPigmentTakesAPhotoSampleHexCalibratedDropAndLink() {
        val photo = Uri.parse("content://photos/chip.png")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF228844.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        openLibrary()
        rule.onNodeWithContentDescription("Add pigment").performClick()
        shadowOf(rule.activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        rule.onNodeWithText("From gallery").performScrollTo().performClick()
        shadowOf(rule.activity).run {
            receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
            clearNextStartedActivities()
        }
        rule.onNodeWithContentDescription("Photo: tap a color").performScrollTo().performClick()
        rule.onNode(hasText("Hex") and hasText("#228844")).assertExists()

        rule.onNodeWithText("Color name").performTextInput("Sunset")
        rule.onNodeWithText("Brand / maker (optional)").performTextInput("Acme")
        rule.onNodeWithText("Hex").performScrollTo().performTextReplacement("#FF8800")
        rule.onNodeWithText("Calibrate").performScrollTo().performClick()
        rule.onNodeWithText("Use this").assertIsNotEnabled()
        rule.onNodeWithText("total weight (g)").performTextInput("1.0")
        rule.onNodeWithText("= 0.0500 g per drop").assertExists()
        rule.onNodeWithText("Use this").performClick()
        rule.onNode(hasText("grams per drop") and hasText("0.0500")).assertExists()
        rule.onNodeWithText("Product link or note (optional)").performScrollTo().performTextInput("example.com/sunset")
        rule.onNodeWithText("Find on Amazon").performScrollTo().performClick()
        assertTrue(openedUrl().orEmpty().startsWith("https://www.amazon.com/s?k=Sunset"))
        rule.onNodeWithText("Save pigment").performScrollTo().performClick()

        rule.scrollListTo("Sunset")
        rule.onNode(hasText("Acme · Liquid · #FF8800") and hasText("1 drop ≈ 0.050 g")).assertExists()
        rule.onNodeWithText("Buy again", substring = true).performClick()
        assertEquals("https://example.com/sunset", openedUrl())

        rule.onNodeWithContentDescription("Add pigment").performClick()
        rule.onNodeWithText("Save pigment").performScrollTo().performClick()
        rule.scrollListTo("Unnamed")
    }
}

package app.dalnerel

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun homeOpensHowToUseAndNewMixLinksOpenTheirTabs() {
        rule.onNodeWithContentDescription("Guide").performClick()
        rule.onNodeWithText("How to use").assertIsSelected()
        rule.onNodeWithText("1. Set up your pigments").assertExists()
        pressBack()

        rule.onNodeWithText("New mix", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Already have epoxy? Start here →").performClick()
        rule.onNodeWithText("Epoxy tips").assertIsSelected()
        rule.onNodeWithText("⚠ Too much pigment").assertExists()
        pressBack()

        rule.onNodeWithText("3D printer resin").performClick()
        rule.onNodeWithText("How to color your resin for printing →").performClick()
        rule.onNodeWithText("3D printing").assertIsSelected()
        rule.onNodeWithText("Never put these in the vat", substring = true).assertExists()
    }
}

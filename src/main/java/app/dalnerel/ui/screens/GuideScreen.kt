/*
 * Shows the in-app help as three tabbed pages of fixed guide text, each page a scrolling list of
 * cards. Three private lists of GuideSection hold all the wording. GuideScreen keeps the chosen
 * tab index in saved state, picks the matching list, and passes each section to GuideCard inside a
 * lazy column. GuideCard draws the title, the optional intro and the bullets, and switches to
 * error-container colors for sections flagged as warnings. Leaving the screen goes through the
 * single onBack callback, reached from the top-bar arrow and, on the first tab only, from a footer
 * button.
 */
package app.dalnerel.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ===========================================================================
//  Guide content
// ===========================================================================

private val HOW_TO_USE = listOf(
    GuideSection(
        title = "1. Set up your pigments",
        intro = "Recipes are only as good as your pigment colors. Do this first.",
        bullets = listOf(
            "Open My Pigments (palette icon). The app comes with a starter set marked \"Starter (edit me)\".",
            "Tap a pigment to set its name, brand and color. Best: mix a little into resin, cure a small test chip, and match the chip, not the bottle.",
            "You can snap a photo of the chip and tap it to pick the color.",
            "Liquid pigments: tap \"Measure it\" to weigh 20 drops on a scale. This makes drop counts accurate for your bottle.",
            "Delete pigments you don't own and add ones you do with the + button.",
            "Tap the cart button on a pigment to find it on Amazon, or paste a product link when editing so you can re-order the same one."
        )
    ),
    GuideSection(
        title = "2. Start a New Mix",
        bullets = listOf(
            "Resin: Epoxy / casting, or 3D printer resin (UV resin for MSLA / LCD / DLP printers).",
            "Pigment type: liquid or powder/mica. 3D printer resin is liquid dyes only.",
            "Look: Opaque (solid color, white base) or Translucent (see-through, clear base). For translucent, pick how thick the pour or printed walls will be. Thickness changes the color a lot.",
            "Batch size: how much resin you're coloring, in g, kg or oz. For epoxy, that's Part A + Part B mixed.",
            "Target color: use the color picker, type a hex code, take a photo, or tap a spot on a photo.",
            "Optional: add a color-shift (chameleon) mica on top (epoxy only)."
        )
    ),
    GuideSection(
        title = "3. Read your recipe",
        bullets = listOf(
            "Each pigment shows how much to add (drops or grams) and its % of the resin weight.",
            "\"Your target\" vs \"Predicted mix\" shows how close the recipe gets.",
            "Difference score: under 2 is nearly invisible, under 5 is a close match. Higher means your pigments can't quite reach that color. Adding a pigment closer to the target hue helps.",
            "Big batch with hundreds of drops? Switch to Grams and use a scale.",
            "Warnings appear if the mix has too much pigment to cure properly."
        )
    ),
    GuideSection(
        title = "4. Test, then save",
        bullets = listOf(
            "Always mix a small test first. Screens, lighting and pigment brands all shift color.",
            "Add pigment a little at a time. You can always add more, but you can't take it out.",
            "Save the recipe. On a saved recipe you can change the batch size and every amount rescales.",
            "Use Notes to record what you changed and how it turned out."
        )
    ),
    GuideSection(
        title = "Color-shift (chameleon) micas",
        bullets = listOf(
            "They flip between two colors as the piece tilts. Set the face color and the shift color for each one in My Pigments → Color-shift.",
            "They need a black or very dark base. Pick \"Black (strongest shift)\" as the base for the most dramatic effect.",
            "Over light colors they only show as a soft pearl shimmer.",
            "Start with a small amount and add more for a stronger effect. Stir it in last.",
            "The preview is only a hint. The real look depends on light and angle."
        )
    )
)

/**
 * Content for the second tab, shown in list order. Sections with warning = true get the
 * error-colored card and a warning-sign prefix. This list and PRINT_TIPS both have a "Safety"
 * title, which is fine because the lazy-list keys only need to be unique within the one list on
 * screen.
 */
private val EPOXY_TIPS = listOf(
    GuideSection(
        title = "Too much pigment",
        warning = true,
        bullets = listOf(
            "Overloading resin with pigment can leave soft spots or a tacky surface that never fully cures.",
            "The app warns above about 6% liquid or 8% powder of resin weight. Your resin's instructions win: check its max pigment ratio.",
            "For deep colors, use a stronger pigment instead of just adding more."
        )
    ),
    GuideSection(
        title = "Use the right colorants",
        warning = true,
        bullets = listOf(
            "Use pigments made for resin: resin liquid pigments, alcohol inks, mica powders.",
            "Avoid water-based colorants like food coloring or most craft paints. Water can cause cloudiness or a bad cure.",
            "Mix Part A and Part B at the exact ratio your resin calls for (by weight or by volume, as it says). Pigment doesn't change that ratio."
        )
    ),
    GuideSection(
        title = "Mixing and pouring",
        bullets = listOf(
            "Mix thoroughly, scraping the sides and bottom of the cup. Unmixed resin stays sticky.",
            "Mica and heavy powders can sink in thin or slow-curing resins. Stir well, and for deep pours consider waiting until the resin thickens a little.",
            "Stay within your resin's max pour depth. Too thick a pour can overheat, crack or yellow.",
            "Work at the temperature your resin recommends. Cold resin is thick and traps bubbles."
        )
    ),
    GuideSection(
        title = "Getting the color you expect",
        bullets = listOf(
            "Cure a test chip and compare it in daylight before a big pour.",
            "Translucent colors get much darker as the pour gets thicker. Set the thickness in the app to match.",
            "Color-shift micas only shift over a dark base."
        )
    ),
    GuideSection(
        title = "Safety",
        warning = true,
        bullets = listOf(
            "Wear nitrile gloves. Uncured resin can cause skin allergies that get worse over time.",
            "Work with good ventilation.",
            "Wear a dust mask when handling dry powders and micas. Don't breathe in the dust.",
            "Keep pigments and resin away from kids and pets."
        )
    )
)

/**
 * Content for the third tab. Only the first section sets an intro line, which GuideCard shows
 * above the bullets. Every title here must stay distinct, because titles are used as lazy-list
 * item keys.
 */
private val PRINT_TIPS = listOf(
    GuideSection(
        title = "Never put these in the vat",
        warning = true,
        intro = "These are the #1 cause of failed tinted prints.",
        bullets = listOf(
            "Mica powders, including color-shift (chameleon) micas",
            "Glitter, metallic flakes and pearl powders",
            "Glow-in-the-dark powder (unless sold specifically for printer resin)",
            "Any dry powder pigment",
            "Why: powders don't stay mixed. They sink to the bottom of the vat during the print, sit on the FEP film and block the UV light, so layers don't cure and the print fails or detaches.",
            "Hard particles on the FEP can also damage it when the build plate presses down, just like cured debris can."
        )
    ),
    GuideSection(
        title = "Use liquid dyes only",
        warning = true,
        bullets = listOf(
            "Use dyes made for UV resin, or alcohol-based epoxy dyes. Many printers use these successfully.",
            "No water-based dyes, food coloring or acrylic paint. They don't mix into the resin properly.",
            "Tint white printing resin for solid colors, or clear printing resin for see-through colors.",
            "Keep dye low. The app warns above 2% of resin weight. Too much dye blocks UV and layers won't cure."
        )
    ),
    GuideSection(
        title = "Adjust exposure",
        warning = true,
        bullets = listOf(
            "Dye soaks up some of the UV light, so tinted resin usually needs more exposure per layer, often about 1-15% more.",
            "Yellows, reds and dark colors need the most extra exposure. Blues and purples need the least.",
            "Black and very dark colors are the hardest to print. Consider buying a ready-made dark resin instead.",
            "Run an exposure test print (a resin calibration model) with the tinted resin before a big print.",
            "Tinted parts may also need a little longer post-cure."
        )
    ),
    GuideSection(
        title = "Mixing and the vat",
        bullets = listOf(
            "Shake the base resin well, then mix the dye in thoroughly. Streaks mean uneven color and uneven curing.",
            "Mix in a separate container, not in the vat.",
            "Stir the vat gently before every print.",
            "Label bottles of tinted resin with the recipe, so it doesn't get mixed back into plain resin by mistake.",
            "After a failed print, check the vat and FEP for cured bits before printing again."
        )
    ),
    GuideSection(
        title = "Want shimmer or color-shift on a print?",
        bullets = listOf(
            "Add it after printing, not in the vat.",
            "Dust mica onto a tacky finished print before final cure, or mix it into a clear UV resin or clear coat and brush it on.",
            "For color-shift micas, paint the part black first so the shift shows."
        )
    ),
    GuideSection(
        title = "Safety",
        warning = true,
        bullets = listOf(
            "Wear nitrile gloves. Uncured printer resin is a strong skin sensitizer.",
            "Use good ventilation, and keep resin and IPA away from heat and flames.",
            "Never pour uncured resin down the drain. Cure leftovers and waste in sunlight or under UV before throwing them out."
        )
    )
)

// ===========================================================================
//  Guide screen
// ===========================================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuideScreen(onBack: () -> Unit, startTab: Int = 0) {
    // rememberSaveable keeps the selected tab through rotation and process recreation. Because it
    // has no key, a different startTab passed in on a later recomposition does not reset a tab
    // that is already chosen. startTab only seeds the first value.
    var tab by rememberSaveable { mutableIntStateOf(startTab) }
    // Labels are matched to tabs by position, so index 0, 1 and 2 here must line up with the when
    // branches below and with the tab == 0 footer check.
    val tabs = listOf("How to use", "Epoxy tips", "3D printing")
    // Chooses the content list from the tab index, for example tab = 1 gives EPOXY_TIPS. Any index
    // other than 0 or 1 falls through to PRINT_TIPS.
    val sections = when (tab) {
        0 -> HOW_TO_USE
        1 -> EPOXY_TIPS
        else -> PRINT_TIPS
    }
    // The Scaffold's inner padding is applied to the Column below so that the tab row and the list
    // start under the top app bar instead of behind it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Help") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } }
            )
        }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // The tab row sits outside the LazyColumn, so it stays fixed while the cards scroll.
            // selectedTabIndex draws the indicator under the current tab.
            TabRow(selectedTabIndex = tab) {
                // Each Tab writes its own index into the saved state. That recomposes the screen,
                // and the when above then swaps in the new section list.
                tabs.forEachIndexed { i, t ->
                    Tab(
                        selected = tab == i,
                        onClick = { tab = i },
                        text = { Text(t, maxLines = 1) }
                    )
                }
            }
            // Only the cards scroll. The 16.dp content padding spaces them from the screen edges,
            // and spacedBy puts 12.dp between each card and the footer item.
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by title lets Compose keep each card's state when lists swap. A repeated
                // title inside one list would make the lazy column throw at runtime, since keys
                // there must be unique.
                items(sections, key = { it.title }) { GuideCard(it) }
                // The disclaimer and the extra back button appear only at the end of the "How to
                // use" tab. The two tips tabs end with their last card.
                if (tab == 0) {
                    // The whole footer is one lazy item, so its spacers add to the 12.dp item
                    // spacing. It also has no key, which is allowed because auto keys do not clash
                    // with the string title keys.
                    item {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "These are starting points, not guarantees. Your resin, pigment, light and temperature all change the result. Always test a small chip before committing to a big piece.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.height(8.dp))
                        // Calls the same onBack as the top-bar arrow, giving a full-width exit
                        // once the reader has scrolled to the bottom of the first tab.
                        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                            Text("Back to home")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one GuideSection as a full-width card. The warning flag is the only thing that changes
 * its look: the container color, the text color and the title prefix.
 */
@Composable
private fun GuideCard(s: GuideSection) {
    // Warning sections use errorContainer as the card background. Other sections keep the default
    // card colors from CardDefaults.
    val colors = if (s.warning) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
        else CardDefaults.cardColors()
    // The text color is chosen to pair with the background picked above, onErrorContainer on the
    // error container and onSurface otherwise, so the text stays readable in either case. It is
    // passed to every Text in the card.
    val onContainer = if (s.warning) MaterialTheme.colorScheme.onErrorContainer
        else MaterialTheme.colorScheme.onSurface
    Card(modifier = Modifier.fillMaxWidth(), colors = colors) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The warning sign is added in front of the title text itself, so it takes the title's
            // style and color.
            Text(
                (if (s.warning) "⚠ " else "") + s.title,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                color = onContainer
            )
            // intro is nullable, and most sections leave it out, so it is drawn only when set and
            // takes no space otherwise.
            s.intro?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = onContainer)
            }
            // Bullets keep their list order, and an empty list just gives a card with the title
            // and any intro.
            s.bullets.forEach { b ->
                Row(verticalAlignment = Alignment.Top) {
                    // The bullet glyph and its text are separate Texts in a top-aligned Row. When
                    // a long bullet wraps, it wraps under itself rather than under the glyph, and
                    // the glyph stays beside the first line.
                    Text("•  ", style = MaterialTheme.typography.bodyMedium, color = onContainer)
                    Text(b, style = MaterialTheme.typography.bodyMedium, color = onContainer)
                }
            }
        }
    }
}

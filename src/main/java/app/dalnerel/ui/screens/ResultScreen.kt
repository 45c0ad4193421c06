/*
 * Shows the result of a color-mix calculation held by AppViewModel and lets the user save it as a
 * recipe. ResultScreen collects vm.outcome and branches three ways: no result yet, an error with a
 * route back to pigment selection, or a success that combines the MixResult with vm.solvedSetup
 * and vm.solvedEffect. On success it shows the color comparison, each pigment's amount scaled to
 * the batch size, and notes that appear only when needed: over the limit, printer mode, small
 * amounts, and depth previews. Saving opens a dialog whose name and notes go to
 * vm.saveCurrentRecipe together with the onSaved callback.
 */
package app.dalnerel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.dalnerel.color.ColorMath
import app.dalnerel.color.MixComponent
import app.dalnerel.color.MixEngine
import app.dalnerel.color.MixOutcome
import app.dalnerel.color.MixResult
import app.dalnerel.data.DEFAULT_GRAMS_PER_DROP
import app.dalnerel.data.MeasureUnit
import app.dalnerel.data.MixMode
import app.dalnerel.data.PigmentType
import app.dalnerel.ui.AppViewModel
import app.dalnerel.ui.EffectDefaults
import app.dalnerel.ui.components.EffectPreview
import app.dalnerel.ui.components.Fmt
import app.dalnerel.ui.components.RecipeLine
import app.dalnerel.ui.components.Swatch
import app.dalnerel.ui.components.TargetVsPredicted

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onPigments: () -> Unit,
    onSaved: (Long) -> Unit,
) {
    // Collected as state, so the screen recomposes whenever the view model emits a new outcome;
    // null means nothing has been calculated.
    val outcome by vm.outcome.collectAsState()
    val s = vm.solvedSetup
    var showSave by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Binding the delegated value to o lets the when branches smart-cast it to Error or
            // Success.
            when (val o = outcome) {
                null -> Text("Nothing calculated yet.")
                is MixOutcome.Error -> {
                    Text(o.message, style = MaterialTheme.typography.bodyLarge)
                    // The error branch's only action is onPigments, which sends the user back to
                    // change the pigment selection.
                    Button(onClick = onPigments) { Text("My Pigments") }
                }
                is MixOutcome.Success -> {
                    val r = o.result
                    // Without a solved setup, the rest of the success branch is skipped and the
                    // column stays empty after this point.
                    val setup = s ?: return@Column
                    val eff = vm.solvedEffect
                    // A near-black target with an effect pigment: skip the target comparison
                    val blackToneOnly = eff != null && setup.targetRgb == EffectDefaults.BLACK_BASE_RGB

                    // The comparison and badge are skipped only in the near-black-with-effect
                    // case; the effect preview below still shows whenever an effect is set.
                    if (!blackToneOnly) {
                        TargetVsPredicted(setup.targetRgb, r.predictedRgb)
                        MatchBadge(r.deltaE)
                    }
                    // When the effect has no shiftRgb, e.rgb is passed again, so the preview gets
                    // the same color for both slots.
                    eff?.let { e ->
                        EffectPreview(r.predictedRgb, e.rgb, e.shiftRgb ?: e.rgb, e.name)
                    }

                    // A missing batch size falls back to 100 g, so each component's percent equals
                    // its grams. For example, 2.5% gives 2.5 g.
                    val batchG = setup.batchGrams ?: 100.0
                    val unit = setup.effectiveUnit

                    Card {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Every component gets a line, and each converts its own percent into
                            // an amount for the chosen unit with that pigment's own drop weight.
                            r.components.forEach { c -> ComponentLine(c, batchG, unit, vm.gramsPerDrop(c)) }
                        }
                    }

                    // LimitWarning checks r.overLimit itself and draws nothing when it is false,
                    // so it is called unconditionally.
                    LimitWarning(r, setup.forPrinter)
                    if (setup.forPrinter) PrintNote()
                    // Gets the same batch and unit as the component lines, so its thresholds judge
                    // the same amounts the user sees.
                    SmallAmountNote(r, batchG, unit, setup.pigmentType)
                    // The depth previews show only in translucent mode, since only that mode
                    // passes a thickness through.
                    if (setup.mode == MixMode.TRANSLUCENT) ThicknessPreview(r.components, setup.pigmentType, setup.thicknessMm)

                    Text(
                        "Always mix a small test first: screens, lighting and pigment brands all shift color. " +
                            "Add pigment a little at a time — you can always add more, never take it out.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    Row(
                        Modifier,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedButton(onClick = onBack, modifier = Modifier
                            .weight(1f)) {
                            Text("Adjust")
                        }
                        // This only sets the flag; the dialog itself is composed after the
                        // Scaffold.
                        Button(onClick = { showSave = true }, modifier = Modifier.weight(1f)) {
                            Text("Save recipe")
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold's scrolling column, driven by showSave.
    // Confirming closes it first, then hands the entered text and onSaved to the view model.
    if (showSave) {
        SaveDialog(
            onDismiss = { showSave = false },
            onSave = { name, notes -> showSave = false; vm.saveCurrentRecipe(name, notes, onSaved) },
        )
    }
}

@Composable
private fun ComponentLine(c: MixComponent, batchGrams: Double, unit: MeasureUnit, gpd: Double) {
    // Converts percent of the batch to grams. For example, 0.8% of a 250 g batch gives 0.8 × 250 /
    // 100 = 2 g. The grams, unit and drop weight then go to Fmt for display.
    val grams = c.percent * batchGrams / 100.0
    RecipeLine(
        rgb = c.pigment.rgb,
        name = c.pigment.name,
        typeLabel = "",
        amount = Fmt.amount(grams, unit, gpd),
        amountSub = Fmt.amountDetail(grams, unit, c.percent),
    )
}

@Composable
fun MatchBadge(deltaE: Double) {
    // The comparison is strict: a score of 4.9 counts as good and uses primaryContainer, while 5.0
    // uses secondaryContainer and the "can't quite reach" wording.
    val good = deltaE < 5
    val bg = if (good) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer
    Card(colors = CardDefaults.cardColors(containerColor = bg)) {
        Column(Modifier.padding(12.dp)) {
            // The heading comes from ColorMath.matchLabel. The sentence below shows the score
            // rounded to one decimal.
            Text(ColorMath.matchLabel(deltaE), fontWeight = FontWeight.SemiBold)
            Text(
                if (good) "Difference score %.1f (under 2 is nearly invisible).".format(deltaE)
                else "Difference score %.1f. Your pigments can't quite reach this color — this is the closest mix. A pigment nearer the target hue would help.".format(deltaE),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun PrintNote() {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Text(
            "Resin print mode: the color shown already accounts for a typical resin's shift (cured resin " +
                "looks darker / more saturated than the wet liquid), and has only been moderately boosted, so it " +
                "stays true through the cure. You don't need to do anything to bring it out — it prints as " +
                "pictured. Some vivid color still won't print through a resin base; a thick translucent mix will " +
                "always go darker than it looks. Always test a batch.",
            Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun LimitWarning(r: MixResult, forPrinter: Boolean = false) {
    // Returns before composing anything, so callers need no check of their own.
    if (!r.overLimit) return
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.onErrorContainer)
            Spacer(Modifier.width(10.dp))
            // Only the wording changes with forPrinter. Both versions show the combined total from
            // r.totalPercent.
            Text(
                if (forPrinter)
                    "This much dye (${Fmt.percent(r.totalPercent)}) may block too much UV for layers to cure. " +
                        "Try a lighter shade, or expect to raise exposure a lot and test first."
                else
                    "This much pigment (${Fmt.percent(r.totalPercent)}) may cause soft spots or a tacky cure. " +
                        "Check your resin's max pigment ratio, or go with a thicker pour / lighter shade.",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun SmallAmountNote(r: MixResult, batchGrams: Double, unit: MeasureUnit, type: PigmentType) {
    // The cutoff depends on the unit. In grams, any component under 0.05 g counts as tiny; in
    // other units, under 0.02 g. For example, 0.03 g is tiny in grams but not in drops.
    val tiny = r.components.any { c ->
        val g = c.percent * batchGrams / 100.0
        if (unit == MeasureUnit.GRAMS) g < 0.05 else g < 0.02
    }
    // Estimated at the default 0.04 g per drop: more than 200 drops means more than 8 g, so 10%
    // of a 100 g batch (10 g, 250 drops) triggers it.
    val manyDrops = unit == MeasureUnit.DROPS && r.components.any { c ->
        val g = c.percent * batchGrams / 100.0
        g / DEFAULT_GRAMS_PER_DROP > 200
    }
    if (tiny) Text(
        if (type == PigmentType.POWDER)
            "Some amounts are tiny — hard to weigh on most scales. Try a bigger batch, or use a 0.01 g jewelry scale."
        else "Some amounts are under a drop. Try a bigger batch so the ratios stay accurate.",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall,
    )
    // In drops mode both notes can appear together, when one component is tiny and another needs
    // many drops.
    if (manyDrops) Text(
        "That's a lot of drops to count. For a batch this size, switch to Grams and weigh the pigment on a scale.",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
fun ThicknessPreview(components: List<MixComponent>, type: PigmentType, currentMm: Double) {
    // Five fixed depths in the same unit as currentMm. Each one is passed to
    // MixEngine.previewTranslucent and rendered as a swatch.
    val depths = listOf(3.175, 6.35, 12.7, 25.4, 50.8)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("How this mix looks at other depths", style = MaterialTheme.typography.titleSmall)
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            depths.forEach { mm ->
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Each swatch is computed from the components and pigment type alone,
                    // independently of the result's predicted color.
                    Swatch(MixEngine.previewTranslucent(components, type, mm), Modifier.fillMaxWidth(), height = 48.dp)
                    // The current depth is bolded using a 0.05 tolerance instead of an exact
                    // comparison, so small floating-point differences still match.
                    val cur = kotlin.math.abs(mm - currentMm) < 0.05
                    Text(
                        Fmt.thickness(mm),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = if (cur) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
        Text(
            "Shown over a white surface. Over dark surfaces, translucent colors look darker.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun SaveDialog(onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // The fields are remembered inside the dialog, so they start empty each time the dialog opens
    // again after showSave was reset.
    var name by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(name, notes) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Save recipe") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(notes, { notes = it }, label = { Text("Notes") }, minLines = 2)
            }
        },
    )
}

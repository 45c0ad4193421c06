/*
 * Shows one saved pigment recipe. It loads the recipe as a flow from the view model, splits its
 * items into pigments and at most one effect, and lets the user rescale the batch, choose a
 * measuring unit and edit notes. The batch text is parsed into grams on every recomposition, and
 * that figure feeds the ingredient card and the warning notes. The MixResult is assembled from
 * stored values rather than recomputed. Notes save after a typing pause, and a deleted flag stops
 * that save from writing back a recipe that was just removed.
 */
package app.dalnerel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dalnerel.color.EnginePigment
import app.dalnerel.color.MixComponent
import app.dalnerel.color.MixEngine
import app.dalnerel.color.MixResult
import app.dalnerel.data.BatchUnit
import app.dalnerel.data.MeasureUnit
import app.dalnerel.data.MixMode
import app.dalnerel.data.PigmentType
import app.dalnerel.data.Recipe
import app.dalnerel.data.RecipeItem
import app.dalnerel.ui.AppViewModel
import app.dalnerel.ui.EffectDefaults
import app.dalnerel.ui.PrintDefaults
import app.dalnerel.ui.components.ChoiceChips
import app.dalnerel.ui.components.EffectPreview
import app.dalnerel.ui.components.Fmt
import app.dalnerel.ui.components.RecipeLine
import app.dalnerel.ui.components.TargetVsPredicted

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipeDetailScreen(vm: AppViewModel, recipeId: Long, onBack: () -> Unit) {
    // Keying remember on recipeId keeps one flow per recipe across recompositions. The value is
    // null until the first emission, so meanwhile the body draws nothing and Delete stays
    // disabled.
    val recipe by remember(recipeId) { vm.observeRecipe(recipeId) }.collectAsState(initial = null)
    var confirmDelete by remember { mutableStateOf(false) }
    var deleted by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(recipe?.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
                actions = {
                    TextButton(onClick = { confirmDelete = true }, enabled = recipe != null) { Text("Delete") }
                },
            )
        },
    ) { padding ->
        val r = recipe ?: return@Scaffold

        // The items are parsed again only when the stored JSON changes, not on every keystroke in
        // the fields below.
        val items = remember(r.itemsJson) { vm.itemsOf(r) }
        val pigments = items.filter { !it.isEffect }
        val effect = items.firstOrNull { it.isEffect }
        // This is true only when there is an effect and the target equals the black base colour.
        val blackToneOnly = effect != null && r.targetRgb == EffectDefaults.BLACK_BASE_RGB
        // These states are keyed on the recipe id, so they reset for a different recipe but
        // survive updates to the same one, such as a notes save.
        var batchUnit by remember(r.id) { mutableStateOf(BatchUnit.GRAMS) }
        // The field starts with the saved grams and no decimals, so 250.0 shows as "250".
        var batchText by remember(r.id) { mutableStateOf("%.0f".format(r.batchGrams)) }
        var measureUnit by remember(r.id) { mutableStateOf(r.unit) }
        var notes by remember(r.id) { mutableStateOf(r.notes) }
        // Accept a decimal comma as well, as the locale-formatted text may contain one.
        val batchG = (batchText.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }?.times(batchUnit.gramsPer)) ?: r.batchGrams
        // Powder amounts are always shown in grams, and the measuring-unit chips appear only for
        // liquids.
        val shownUnit = if (r.pigmentType == PigmentType.POWDER) MeasureUnit.GRAMS else measureUnit

        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Effect recipes on the black base skip the target comparison.
            if (!blackToneOnly) {
                TargetVsPredicted(r.targetRgb, r.predictedRgb)
                MatchBadge(r.deltaE)
            }
            // If the effect has no shift colour, its main colour is used for both ends of the
            // preview.
            if (effect != null) EffectPreview(r.predictedRgb, effect.rgb, effect.shiftRgb ?: effect.rgb, effect.name)

            // The batch size can be changed from the saved one.
            Text("Batch size", style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = batchText,
                    onValueChange = { batchText = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Amount") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                ChoiceChips(BatchUnit.entries, batchUnit, { it.label }, { new ->
                    batchUnit = new
                    // The current gram amount is converted into the newly chosen unit, so
                    // switching units never changes the batch. Grams show whole numbers and other
                    // units show two decimals: 500 g with a unit whose gramsPer is 1000 shows
                    // "0.50".
                    batchText = if (new == BatchUnit.GRAMS) "%.0f".format(batchG) else "%.2f".format(batchG / new.gramsPer)
                })
            }
            if (r.pigmentType == PigmentType.LIQUID) {
                ChoiceChips(MeasureUnit.entries, measureUnit, { it.label }, { measureUnit = it })
            }
            Card { RecipeCardContent(batchG, r, blackToneOnly, effect, pigments, shownUnit) }

            // The components hold only the pigments, each with engine id 0, but totalPercent sums
            // every item, effect included.
            val mix = MixResult(
                components = pigments.map { MixComponent(EnginePigment(0, it.name, it.rgb), it.percent) },
                predictedRgb = r.predictedRgb, deltaE = r.deltaE,
                totalPercent = items.sumOf { it.percent },
                maxPercent = if (r.forPrinter) PrintDefaults.PRINT_MAX_PERCENT else MixEngine.maxPercent(r.pigmentType),
            )
            LimitWarning(mix, r.forPrinter)
            if (r.forPrinter) PrintNote()
            SmallAmountNote(mix, batchG, shownUnit, r.pigmentType)
            if (r.mode == MixMode.TRANSLUCENT) ThicknessPreview(mix.components, r.pigmentType, r.thicknessMm)

            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Notes") },
                minLines = 3,
            )
            // Saves the notes once they differ from the stored ones, unless the recipe was deleted.
            LaunchedEffect(notes) {
                kotlinx.coroutines.delay(600)  // wait while still typing
                // Each change to notes restarts this effect and cancels the pending delay, so only
                // text left unchanged for 600 ms is saved. The save writes the new notes into the
                // recipe object itself before passing it on.
                if (!deleted && notes != r.notes) vm.updateRecipe(r.apply { this.notes = notes })
            }
        }
    }

    // Confirming sets deleted before deleteRecipe, so a notes save still waiting skips its write.
    // The dialog then closes and navigates back even if the recipe was already null.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { recipe?.let { deleted = true; vm.deleteRecipe(it) }; confirmDelete = false; onBack() }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete recipe?") },
            text = { Text("This recipe will be removed.") },
        )
    }
}

/** The batch and every ingredient's amount for it, each liquid with its own drop size. */
@Composable
private fun RecipeCardContent(
    batchG: Double, r: Recipe, blackToneOnly: Boolean, effect: RecipeItem?, pigments: List<RecipeItem>, shownUnit: MeasureUnit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("For ${Fmt.batch(batchG)}", style = MaterialTheme.typography.titleSmall)
        if (blackToneOnly) Text("Base: the black below makes the resin solid black; the effect goes on top.", style = MaterialTheme.typography.bodySmall)
        pigments.forEach { p ->
            val grams = p.percent * batchG / 100.0
            // The gram amount is passed with this pigment's own gramsPerDrop, so the same grams
            // can show a different drop count for each liquid.
            RecipeLine(p.rgb, p.name, r.pigmentType.label, Fmt.amount(grams, shownUnit, p.gramsPerDrop), Fmt.amountDetail(grams, shownUnit, p.percent))
        }
        // The effect is always listed in grams, whatever unit the pigments are shown in.
        effect?.let { e ->
            RecipeLine(e.rgb, e.name, PigmentType.EFFECT.label, Fmt.grams(e.percent * batchG / 100.0), Fmt.effectDetail(e.percent))
        }
    }
}

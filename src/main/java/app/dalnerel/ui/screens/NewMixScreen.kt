/*
 * Builds the form for setting up a new resin mix as one scrolling Compose column of six numbered
 * steps. Each control writes through vm.updateSetup with a copy of the current setup, and the
 * screen redraws from the setup value collected at the top. Only the photo, the custom-thickness
 * flag and its raw text are held locally. Earlier answers decide what later steps show: forPrinter
 * hides the pigment-type chips and the effect list, and the mode decides whether thickness
 * appears. The Calculate button stays disabled until batchGrams is non-null and no calculation is
 * running, then passes onResult to vm.calculate.
 */
package app.dalnerel.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.dalnerel.data.BatchUnit
import app.dalnerel.data.MeasureUnit
import app.dalnerel.data.MixMode
import app.dalnerel.data.PigmentType
import app.dalnerel.ui.AppViewModel
import app.dalnerel.ui.components.ChoiceChips
import app.dalnerel.ui.components.Fmt
import app.dalnerel.ui.components.HsvColorPicker
import app.dalnerel.ui.components.PhotoColorPicker
import app.dalnerel.ui.components.ShiftSwatch
import app.dalnerel.ui.components.StepHeader
import app.dalnerel.ui.components.loadBitmap

/**
 * Pour depths in millimetres, each a whole or fractional inch times 25.4: 3.175 is 1/8 in, 6.35 is
 * 1/4, 12.7 is 1/2, 19.05 is 3/4, 25.4 is 1, 50.8 is 2 and 76.2 is 3. The thickness chips select
 * by exact Double equality against setup.thicknessMm, so these values must match the stored ones
 * exactly.
 */
private val THICKNESS_PRESETS_MM = listOf(3.175, 6.35, 12.7, 19.05, 25.4, 50.8, 76.2)

/**
 * The three navigation callbacks only move between screens. onGuide receives a page index: 1 on
 * the epoxy path and 2 on the printer path.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewMixScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onPigments: () -> Unit,
    onResult: () -> Unit,
    onGuide: (pageIndex: Int) -> Unit = {},
) {
    val setup by vm.setup.collectAsState()
    val computing by vm.computing.collectAsState()
    val allPigments by vm.pigments.collectAsState()
    // Recomputed on every recomposition. EFFECT pigments are removed from the step 2 chips, so
    // step 6 is the only way to choose them.
    val effects = allPigments.filter { it.type == PigmentType.EFFECT }
    val ctx = LocalContext.current

    // Held with remember rather than rememberSaveable, so the photo is lost when the screen is
    // recreated, for example on rotation.
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // setup holds only a millimetre number, so this flag is the only record that the Custom chip
    // is chosen. It starts false whenever the screen is composed anew.
    var customThick by remember { mutableStateOf(false) }
    // Keeps the raw typed text, so partial input such as "0." stays visible even though it is not
    // stored.
    var customText by remember { mutableStateOf("") }

    // The picker returns a null uri when the user cancels, and only a non-null uri replaces the
    // current photo.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photo = loadBitmap(ctx, uri)
    }
    // TakePicturePreview returns a small in-memory bitmap, or null if the camera is dismissed.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) photo = bmp
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { BackIcon(onBack) },
                actions = { PigmentsAction(onPigments) },
            )
        },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            StepHeader(1, "Resin")
            // Switching resin kind does not reset pigmentType, effectId or measureUnit. Later
            // branches simply ignore them while forPrinter is true.
            ChoiceChips(
                options = listOf(false, true),
                selected = setup.forPrinter,
                label = { if (it) "3D printer resin" else "Epoxy / casting" },
                onSelect = { p -> vm.updateSetup { it.copy(forPrinter = p) } },
            )
            if (setup.forPrinter) {
                Hint("For UV resin printers (MSLA / LCD / DLP). Tint white or clear printing resin with liquid dyes. Alcohol-based epoxy dyes work.")
                // Page indices differ by path: 2 for the printer guide and 1 for the epoxy guide.
                TextButton(onClick = { onGuide(2) }) { Text("How to color your resin for printing →") }
            } else {
                TextButton(onClick = { onGuide(1) }) { Text("Already have epoxy? Start here →") }
            }

            StepHeader(2, "Pigment type")
            // On the printer path no pigment-type chips are shown, yet setup.pigmentType keeps
            // whatever it held before.
            if (setup.forPrinter) {
                Hint("Liquid dyes only. Powders and micas settle to the bottom of the vat and block UV, which can ruin prints.")
            } else {
                ChoiceChips(
                    options = PigmentType.entries.filter { it != PigmentType.EFFECT },
                    selected = setup.pigmentType,
                    label = { it.label },
                    onSelect = { t -> vm.updateSetup { it.copy(pigmentType = t) } },
                )
            }
            // Checks forPrinter as well, because pigmentType can still be POWDER after switching
            // to printer resin.
            if (!setup.forPrinter && setup.pigmentType == PigmentType.POWDER) {
                Hint("Powder and mica are measured in grams. Shimmer can't be predicted, so treat the preview as the base color.")
            }

            StepHeader(3, "Look")
            ChoiceChips(
                options = MixMode.entries,
                selected = setup.mode,
                label = { it.label },
                onSelect = { m -> vm.updateSetup { it.copy(mode = m) } },
            )
            // Opaque mode shows no thickness control, but thicknessMm keeps its last value in
            // setup.
            if (setup.mode == MixMode.OPAQUE) {
                Hint(
                    if (setup.forPrinter) "Solid color: start with white printing resin and tint it."
                    else "Solid color on a white base. Same color at any thickness.",
                )
            } else {
                Hint(
                    if (setup.forPrinter) "See-through color: start with clear printing resin. Pick how thick the printed walls are."
                    else "See-through color in clear resin. Thickness matters a lot, so pick how deep this pour is.",
                )
                // -1.0 stands for the "Custom" chip
                val options = THICKNESS_PRESETS_MM + -1.0
                // The -1.0 sentinel selects Custom only while the flag is set. Otherwise a typed
                // value, such as 0.3 in = 7.62 mm, matches no preset. It then shows no chip
                // selected once the flag has been reset by recomposing the screen.
                val selectedKey = if (customThick) -1.0 else setup.thicknessMm
                // Choosing Custom only flips the flag and leaves thicknessMm alone. The previous
                // preset stays in force until a valid number is typed.
                ChoiceChips(
                    options = options,
                    selected = selectedKey,
                    label = { if (it < 0) "Custom" else Fmt.thickness(it) },
                    onSelect = { k ->
                        if (k < 0) customThick = true
                        else { customThick = false; vm.updateSetup { it.copy(thicknessMm = k) } }
                    },
                )
                if (customThick) {
                    // Only text that parses to a positive number reaches setup. For example, "1.5"
                    // stores 38.1 mm, while "", "0", "-2" or "abc" leave the previous thickness
                    // untouched.
                    OutlinedTextField(
                        value = customText,
                        onValueChange = {
                            customText = it
                            // Entered in inches, stored in millimetres
                            it.toDoubleOrNull()?.takeIf { v -> v > 0 }?.let { v ->
                                vm.updateSetup { s -> s.copy(thicknessMm = v * 25.4) }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Thickness (inches)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                }
            }

            StepHeader(4, "Batch size")
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The raw text goes into setup unchanged. The error outline and the Calculate
                // button both depend on setup.batchGrams being null.
                OutlinedTextField(
                    value = setup.batchText,
                    onValueChange = { t -> vm.updateSetup { it.copy(batchText = t) } },
                    label = {
                        Text(
                            when {
                                setup.batchUnit == BatchUnit.OUNCES -> "Approx. ounces"
                                // forPrinter is tested first, so printer resin is always labelled
                                // as volume whatever pigmentType still holds. OUNCES overrides
                                // both.
                                setup.forPrinter || setup.pigmentType == PigmentType.LIQUID -> "Total volume (ml)"
                                else -> "Total weight (g)"
                            },
                        )
                    },
                    isError = setup.batchGrams == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Changing the unit also changes the field label above, through the OUNCES branch.
                ChoiceChips(
                    options = BatchUnit.entries,
                    selected = setup.batchUnit,
                    label = { it.label },
                    onSelect = { u -> vm.updateSetup { it.copy(batchUnit = u) } },
                )
            }

            // Pigment measuring unit.
            if (setup.forPrinter || setup.pigmentType == PigmentType.LIQUID) {
                // Shown under the same condition as the volume label. For powder on the casting
                // path it is hidden, but measureUnit keeps its value.
                Text("Measure pigment in", style = MaterialTheme.typography.labelLarge)
                ChoiceChips(
                    options = MeasureUnit.entries,
                    selected = setup.measureUnit,
                    label = { it.label },
                    onSelect = { u -> vm.updateSetup { it.copy(measureUnit = u) } },
                )
                Hint(
                    if (setup.measureUnit == MeasureUnit.DROPS) "Drops are handy for small batches."
                    else "Grams on a scale are best for big batches.",
                )
            }

            StepHeader(5, "Target color")
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // TakePicturePreview takes no input, so null is passed.
                OutlinedButton(onClick = { takePhoto.launch(null) }) { Text("📷 Take photo") }
                // ImageOnly limits the system picker to images, leaving out video.
                OutlinedButton(onClick = {
                    pickPhoto.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                }) { Text("🖼 Pick image") }
            }
            // Both pickers write targetRgb. The HSV picker below is fed from setup.targetRgb, so a
            // colour tapped on the photo also appears there.
            photo?.let { bmp ->
                PhotoColorPicker(bitmap = bmp, onColor = { c -> vm.updateSetup { it.copy(targetRgb = c) } })
            }
            HsvColorPicker(rgb = setup.targetRgb, onChange = { c -> vm.updateSetup { it.copy(targetRgb = c) } })

            StepHeader(6, "Color-shift effect (optional)")
            // The printer branch is tested first, so any effectId kept from the casting path is
            // neither shown nor editable here.
            if (setup.forPrinter) {
                Hint("Color-shift micas settle in a printer vat. For printed parts, dust or paint them onto the finished print instead.")
            } else if (effects.isNotEmpty()) {
                // An effectId that is no longer among the effects, for example a deleted pigment,
                // maps to null so the None chip appears selected. setup.effectId itself is not
                // cleared.
                val selectedId = setup.effectId?.takeIf { sel -> effects.any { it.id == sel } }
                // null comes first as the None option. Its label falls through firstOrNull to
                // "None".
                ChoiceChips(
                    options = listOf<Long?>(null) + effects.map { it.id },
                    selected = selectedId,
                    label = { id -> effects.firstOrNull { it.id == id }?.name ?: "None" },
                    onSelect = { id -> vm.updateSetup { it.copy(effectId = id) } },
                )
                // Looks up the raw effectId, as in the selection above, so a stale id shows
                // neither a swatch nor the base chips.
                val effect = effects.firstOrNull { it.id == setup.effectId }
                if (effect != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // When an effect has no shiftRgb, both ends of the swatch use its own
                        // colour.
                        ShiftSwatch(effect.rgb, effect.shiftRgb ?: effect.rgb, size = 36.dp)
                        Text(effect.name, style = MaterialTheme.typography.bodyLarge)
                    }
                    Text("Base", style = MaterialTheme.typography.labelLarge)
                    // true is listed first, so the black base appears as the first option.
                    ChoiceChips(
                        options = listOf(true, false),
                        selected = setup.effectBlackBase,
                        label = { if (it) "Black (strongest shift)" else "My target color" },
                        onSelect = { b -> vm.updateSetup { it.copy(effectBlackBase = b) } },
                    )
                    Hint(
                        if (setup.effectBlackBase)
                            "The resin is made solid black and the mica goes on top, so Look and Target color are skipped. Chameleon micas need a dark base to show their shift."
                        else
                            "Your target color becomes the base. Dark colors show the shift best; light colors give a soft pearl instead.",
                    )
                }
            } else {
                Hint("Add color-shift micas in My Pigments to use them here.")
            }

            Spacer(Modifier.height(4.dp))
            // Disabled while a calculation is running, which prevents a second tap from starting
            // another one. The label switches to show the wait.
            Button(
                onClick = { vm.calculate(onResult) },
                enabled = !computing && setup.batchGrams != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) { Text(if (computing) "Calculating…" else "Calculate recipe") }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun BackIcon(onBack: () -> Unit) {
    // Only calls onBack. Any back navigation is done by the caller.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}

@Composable
private fun PigmentsAction(onPigments: () -> Unit) {
    // The settings icon opens the pigment list through onPigments.
    IconButton(onClick = onPigments) { Icon(Icons.Default.Settings, contentDescription = "Pigments") }
}

@Composable
private fun Hint(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/*
 * Provides the pigment library: a list screen that filters stored pigments by type, and an editor
 * that creates or updates one pigment. The list collects `vm.pigments`, keeps one tab per
 * `PigmentType` entry, and hands a pigment id to `onEdit`, with 0 meaning a new pigment. The
 * editor loads an existing pigment once through `vm.getPigment`, keeps every field as local
 * saveable state, and writes a copy back through `vm.savePigment` before calling `onDone`. Colors
 * come from an HSV picker or from a photo. `DropCalibrationDialog` feeds a measured grams-per-drop
 * value back into the editor's text field.
 */
package app.dalnerel.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.dalnerel.data.DEFAULT_GRAMS_PER_DROP
import app.dalnerel.data.Pigment
import app.dalnerel.data.PigmentType
import app.dalnerel.data.Shop
import app.dalnerel.ui.AppViewModel
import app.dalnerel.ui.components.ChoiceChips
import app.dalnerel.ui.components.HsvColorPicker
import app.dalnerel.ui.components.PhotoColorPicker
import app.dalnerel.ui.components.ShiftSwatch
import app.dalnerel.ui.components.Swatch
import app.dalnerel.ui.components.hex
import app.dalnerel.ui.components.loadBitmap
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PigmentsScreen(vm: AppViewModel, onBack: () -> Unit, onEdit: (Long) -> Unit) {
    // Each emission of the pigment flow recomposes the screen, and the filter below runs again on
    // the new list.
    val all by vm.pigments.collectAsState()
    // The tab index survives configuration changes and indexes `PigmentType.entries`, so the
    // enum's declaration order sets the tab order.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val types = PigmentType.entries
    // Only pigments whose type matches the selected tab are listed; this is recomputed on every
    // recomposition rather than cached.
    val shown = all.filter { it.type == types[tab] }
    // A non-null value opens the confirmation dialog at the end of this function. Plain `remember`
    // means a pending confirmation is dropped on a configuration change.
    var toDelete by remember { mutableStateOf<Pigment?>(null) }
    val uriHandler = LocalUriHandler.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Pigments") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { onEdit(0L) }) {
                Icon(Icons.Default.Add, "Add pigment")
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = tab) {
                types.forEachIndexed { i, t ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t.label) })
                }
            }
            // The large bottom padding lets the last card scroll clear of the floating add button.
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 88.dp),
            ) {
                // The type description is always the first item, so it shows even when the tab has
                // no pigments.
                item {
                    Text(
                        typeBlurb(types[tab]),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                }
                // The empty-state message is added only when nothing matches; the `items` call
                // below then emits no rows.
                if (shown.isEmpty()) {
                    item {
                        Column(Modifier.padding(top = 40.dp)) {
                            Text("No ${types[tab].label.lowercase()} pigments yet.", fontWeight = FontWeight.SemiBold)
                            Text(
                                "Add the colors you own so paint mixes can suggest them.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // Rows are keyed by pigment id so each row keeps its identity when items are
                // deleted or reordered; ids must therefore be unique within the list.
                items(shown, key = { it.id }) { p ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        onClick = { onEdit(p.id) },
                    ) {
                        Row(
                            Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Swatch(p.rgb, 44.dp)
                            Column(Modifier.weight(1f)) {
                                Text(p.name, fontWeight = FontWeight.SemiBold)
                                // The brand and its separator appear only for a non-blank brand,
                                // so the line never starts with a dangling dot; with a brand
                                // "Acme" it reads "Acme · " followed by the type label and hex
                                // color.
                                val brand = if (p.brand.isBlank()) "" else "${p.brand} · "
                                Text(
                                    brand + "${p.type.label} · ${hex(p.rgb)}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Drop weight is shown only for liquids, rounded to three
                                // decimals, so 0.04 displays as 0.040.
                                if (p.type == PigmentType.LIQUID) {
                                    Text(
                                        "1 drop ≈ %.3f g".format(p.gramsPerDrop),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // Effect pigments also show the color they shift to at an angle.
                                if (p.type == PigmentType.EFFECT) {
                                    Text(
                                        "shifts to ${hex(p.shiftRgb ?: p.rgb)}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // The link row appears only when a non-blank link or note is
                                // stored. Any exception from opening it is swallowed by
                                // `runCatching`, so text that cannot be opened does not crash the
                                // list.
                                if (!p.buyUrl.isNullOrBlank()) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        modifier = Modifier
                                            .clickable { runCatching { uriHandler.openUri(Shop.normalize(p.buyUrl)) } }
                                            .padding(top = 2.dp),
                                    ) {
                                        Icon(
                                            Icons.Default.ShoppingCart, null,
                                            Modifier.size(14.dp),
                                            tint = MaterialTheme.colorScheme.primary,
                                        )
                                        Text(
                                            " Buy again",
                                            color = MaterialTheme.colorScheme.primary,
                                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                                        )
                                    }
                                }
                            }
                            // This only marks the pigment; nothing is removed until the dialog's
                            // Delete button is pressed.
                            IconButton(onClick = { toDelete = p }) {
                                Icon(Icons.Default.Delete, "Remove")
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the Scaffold while a pigment is pending. Confirm deletes and
    // then clears the state; cancel and outside-dismiss just clear it.
    toDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Delete ${p.name}?") },
            text = { Text("Existing paints that use it will fall back to an unnamed swatch.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.deletePigment(p)
                    toDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Cancel") } },
        )
    }
}

/** What a tab of the library holds and how it is measured. */
private fun typeBlurb(type: PigmentType): String = when (type) {
    PigmentType.LIQUID -> "Liquid pigments and dyes, counted in drops or weighed in grams."
    PigmentType.POWDER -> "Mica and pigment powders, always weighed in grams."
    PigmentType.EFFECT -> "Color-shift (chameleon) micas: a face color and the color they shift to, weighed in grams."
}

/** id == 0 → add new; otherwise edit. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PigmentEditScreen(vm: AppViewModel, pigmentId: Long, onDone: () -> Unit) {
    // The context is needed by `loadBitmap` to read a gallery image.
    val ctx = LocalContext.current
    // A new pigment needs no loading, so the form shows at once. For an existing id, the form
    // stays hidden until the effect below has filled the fields, so the user never edits defaults
    // that would then be overwritten.
    var loaded by remember { mutableStateOf(pigmentId == 0L) }
    // Holds the loaded record so saving copies it, keeping its id and any fields this form does
    // not edit.
    var original by remember { mutableStateOf<Pigment?>(null) }

    // Form fields use `rememberSaveable` so typed values survive rotation.
    var name by rememberSaveable { mutableStateOf("") }
    var brand by rememberSaveable { mutableStateOf("") }
    var type by rememberSaveable { mutableStateOf(PigmentType.LIQUID) }
    // These are the starting colors for a new pigment; editing replaces them with the loaded
    // pigment's values.
    var rgb by rememberSaveable { mutableIntStateOf(0x3366CC) }
    var shiftRgb by rememberSaveable { mutableIntStateOf(0xCC3366) }
    var buyUrl by rememberSaveable { mutableStateOf("") }
    val uriHandler = LocalUriHandler.current
    // Drop weight is kept as text so partial input can be typed; it is parsed and range-checked
    // only on save.
    var gramsPerDropText by rememberSaveable { mutableStateOf("0.04") }
    var showCalibrate by remember { mutableStateOf(false) }

    // Saveable, so after rotation the effect below reloads only `original` and keeps the
    // restored edits.
    var filled by rememberSaveable { mutableStateOf(false) }

    // The effect is keyed on the id and guarded by `original == null` and `filled`, so fields are
    // copied from storage only once and later edits are not reset.
    LaunchedEffect(pigmentId) {
        if (pigmentId != 0L && original == null) {
            vm.getPigment(pigmentId)?.let { p ->
                original = p
                if (filled) return@let
                filled = true
                name = p.name
                brand = p.brand
                type = p.type
                rgb = p.rgb
                // The shift color is overwritten only when one is stored, so a non-effect pigment
                // switched to Effect starts from the default shift color.
                p.shiftRgb?.let { shiftRgb = it }
                // A missing link becomes an empty string for the text field; saving turns blank
                // text back into null.
                buyUrl = p.buyUrl ?: ""
                gramsPerDropText = p.gramsPerDrop.toString()
            }
            // This is set after the lookup whether or not a pigment was found, so the form always
            // appears.
            loaded = true
        }
    }

    // The chosen photo drives `PhotoColorPicker`; it is held with plain `remember`, so it is not
    // restored after a configuration change.
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // The gallery picker returns a null uri when cancelled, which leaves the current photo in
    // place.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) photo = loadBitmap(ctx, uri) }
    // The camera contract returns a preview bitmap directly, or null when cancelled; it is
    // launched with null input.
    val takePhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview(),
    ) { bmp -> if (bmp != null) photo = bmp }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (pigmentId == 0L) "New pigment" else "Edit pigment") },
                navigationIcon = {
                    IconButton(onClick = onDone) { Icon(Icons.Default.Close, "Cancel") }
                },
            )
        },
    ) { padding ->
        if (!loaded) return@Scaffold
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(name, { name = it }, label = { Text("Color name") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(brand, { brand = it }, label = { Text("Brand / maker (optional)") },
                singleLine = true, modifier = Modifier.fillMaxWidth())

            Text("Type", style = MaterialTheme.typography.titleSmall)
            // The type chosen here decides which sections appear below and what is saved: a shift
            // color only for Effect, and the drop-size field only for Liquid.
            ChoiceChips(PigmentType.entries, type, { it.label }, { type = it })

            Text(
                if (type == PigmentType.EFFECT) "Face color (looking straight on)" else "Color",
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                "Best: mix a little with resin, cure a test chip, and match that. Or snap a photo of the chip.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { takePhoto.launch(null) }) { Text("Photograph") }
                OutlinedButton(onClick = {
                    pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text("From gallery") }
            }
            // Tapping the photo writes the same `rgb` state the HSV picker reads, so the picker
            // jumps to the sampled color.
            photo?.let { bmp -> PhotoColorPicker(bmp, { rgb = it }) }
            HsvColorPicker(rgb, { rgb = it })

            if (type == PigmentType.EFFECT) {
                Text("Shift color (at an angle)", style = MaterialTheme.typography.titleSmall)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The preview swatch combines the face color and the shift color, so it
                    // updates as either picker changes.
                    ShiftSwatch(rgb, shiftRgb, size = 40.dp)
                    Text(
                        "Usually printed on the jar, e.g. \"blue to red\". Check it over black.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                HsvColorPicker(shiftRgb, { shiftRgb = it })
            }

            if (type == PigmentType.LIQUID) {
                Text("Drop size", style = MaterialTheme.typography.titleSmall)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Any text is accepted here; invalid or out-of-range values are replaced with
                    // the default at save time.
                    OutlinedTextField(
                        value = gramsPerDropText,
                        onValueChange = { gramsPerDropText = it },
                        label = { Text("grams per drop") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f),
                    )
                    // Opens `DropCalibrationDialog`, whose result overwrites this field.
                    TextButton(onClick = { showCalibrate = true }) { Text("Calibrate") }
                }
                Text(
                    "Default is 0.04 g. Measuring makes drop counts accurate for your bottle.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text("Where to buy", style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(
                value = buyUrl,
                onValueChange = { buyUrl = it },
                label = { Text("Product link or note (optional)") },
                placeholder = { Text("Paste a link") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The search uses the current name, or "pigment" when the name is blank. The
                // temporary `Pigment` only feeds the search URL builder and is never saved, and
                // open failures are swallowed.
                OutlinedButton(onClick = {
                    val q = name.ifBlank { "pigment" }
                    runCatching {
                        uriHandler.openUri(
                            Shop.amazonSearchUrl(Pigment(name = q, type = type, rgb = rgb))
                        )
                    }
                }) { Text("Find on Amazon") }
                // The Open button appears only when the link field has text, and normalizes that
                // text before opening it.
                if (buyUrl.isNotBlank()) {
                    OutlinedButton(onClick = { runCatching { uriHandler.openUri(Shop.normalize(buyUrl)) } }) {
                        Text("Open")
                    }
                }
            }
            Text(
                "Found one you like? Copy its link from the Amazon app (Share → Copy link) and paste it above to re-order the same one later.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(8.dp))
            // Save parses the drop weight and falls back to 0.04 when it is unparseable or outside
            // 0.005–0.5: "0,05" fails to parse, and "1" is out of range, so both save 0.04. The
            // value is stored for every type, not only liquids. A new pigment starts from a fresh
            // base; an existing one is copied so untouched fields carry over. A blank name becomes
            // "Unnamed", the shift color is kept only for Effect, and a blank link becomes null.
            // `onDone` runs right after `savePigment` is called.
            Button(
                onClick = {
                    val gpd = gramsPerDropText.toDoubleOrNull()?.takeIf { it in 0.005..0.5 } ?: DEFAULT_GRAMS_PER_DROP
                    val base = original ?: Pigment(name = "", type = type, rgb = rgb)
                    vm.savePigment(
                        base.copy(
                            name = name.trim().ifBlank { "Unnamed" },
                            brand = brand.trim(),
                            type = type,
                            rgb = rgb,
                            gramsPerDrop = gpd,
                            shiftRgb = if (type == PigmentType.EFFECT) shiftRgb else null,
                            buyUrl = buyUrl.trim().ifBlank { null },
                        )
                    )
                    onDone()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save pigment") }
        }
    }

    // The dialog is drawn over the editor. Its result only fills the text field, so the user can
    // still change it, and the save-time range check still applies.
    if (showCalibrate) {
        DropCalibrationDialog(
            onDismiss = { showCalibrate = false },
            onResult = { gpd ->
                // Dot decimal separator so the text parses back with toDoubleOrNull on save
                gramsPerDropText = "%.4f".format(Locale.ROOT, gpd)
                showCalibrate = false
            },
        )
    }
}

/** Guided calibration: weigh N drops and convert to grams-per-drop. */
@Composable
private fun DropCalibrationDialog(onDismiss: () -> Unit, onResult: (Double) -> Unit) {
    // The inputs are text states that start at 20 drops and an empty weight. They are parsed on
    // every recomposition, and `n`/`g` stay null unless both values are positive, which rules out
    // dividing by zero.
    var drops by remember { mutableStateOf("20") }
    var grams by remember { mutableStateOf("") }
    val n = drops.toIntOrNull()?.takeIf { it > 0 }
    val g = grams.toDoubleOrNull()?.takeIf { it > 0.0 }
    // "Use this" is enabled only when both parsed values are non-null, which is why its `!!`
    // cannot throw. It reports total weight divided by drop count, e.g. 0.8 g over 20 drops gives
    // 0.04.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Calibrate a drop") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Tare a cup on your scale, squeeze in the drops, then enter the weight.")
                OutlinedTextField(drops, { drops = it }, label = { Text("how many drops?") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(grams, { grams = it }, label = { Text("total weight (g)") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                // A live preview shows only once both inputs are valid, formatted to four
                // decimals: 0.9 g over 20 drops shows 0.0450.
                if (n != null && g != null) {
                    Text(
                        "= %.4f g per drop".format(g / n),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = n != null && g != null,
                onClick = { onResult(g!! / n!!) },
            ) { Text("Use this") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

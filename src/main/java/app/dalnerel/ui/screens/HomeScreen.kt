/*
 * Renders the landing screen: a top bar with guide and pigment-library actions, a floating button
 * that starts a new mix, a tappable pigment summary card, and the list of saved recipes.
 * HomeScreen reads the view model's recipes and pigments flows as Compose state, so each new
 * emission recomposes the list. It navigates nowhere itself and only forwards taps to the four
 * callbacks its caller supplies. Each recipe row is drawn by RecipeCard, which turns a Recipe's
 * mode, printer flag, pigment type, thickness and creation time into secondary text.
 */
package app.dalnerel.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.dalnerel.data.MixMode
import app.dalnerel.data.Recipe
import app.dalnerel.ui.AppViewModel
import app.dalnerel.ui.components.Fmt
import app.dalnerel.ui.components.Swatch

import java.text.DateFormat
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vm: AppViewModel,
    onNewMix: () -> Unit,
    onPigments: () -> Unit,
    onRecipe: (Long) -> Unit,
    onGuide: () -> Unit,
) {
    // No initial value is passed to collectAsState, so these are StateFlows whose current value is
    // drawn on the first frame and replaced whenever the view model emits a new list.
    val recipes by vm.recipes.collectAsState()
    val pigments by vm.pigments.collectAsState()
    // Scaffold passes the space taken by the top bar to its content as inner, which the list
    // applies as padding; the list's extra 96 dp bottom content padding lets the last recipe
    // scroll clear of the floating New mix button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Resin ColorCre8", fontWeight = FontWeight.Bold)
                        Text(
                            "30 precise colour instruments",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onGuide) { Icon(Icons.Default.Info, contentDescription = "Guide") }
                    IconButton(onClick = onPigments) { Icon(Icons.Default.Settings, contentDescription = "Pigments") }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onNewMix,
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text("New mix") },
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                // Every saved pigment is offered to the solver, so all of them count as active; an
                // empty library reads "0 shades active".
                val active = pigments.size
                // Tapping anywhere on this summary card opens the pigment library, the same as the
                // Settings action in the top bar.
                Card(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onPigments),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text column all the width the arrow leaves, so the
                        // arrow stays pinned to the card's right edge however long the text is.
                        Column(Modifier.weight(1f)) {
                            Text("Each button is a colour subtle notch", fontWeight = FontWeight.SemiBold)
                            Text(
                                "$active shades active. Rename/select shades to suit the resin lot.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Icon(Icons.Default.ArrowForward, contentDescription = null)
                    }
                }
            }
            item {
                Text("Recipes", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            }
            // The heading is always shown. When the list is empty, the items call below adds no
            // rows, so exactly one of this hint or the recipe cards appears.
            if (recipes.isEmpty()) {
                item {
                    Card {
                        Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("No saved recipes yet", fontWeight = FontWeight.SemiBold)
                            Text(
                                "Sample a colour from a photo/screen, tap a quantity button, then save the exact mix.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            // Keying by id keeps each row tied to its recipe when entries are added, removed or
            // reordered. Ids must be unique within the list, because LazyColumn rejects duplicate
            // keys.
            items(recipes, key = { it.id }) { recipe ->
                RecipeCard(recipe, onClick = { onRecipe(recipe.id) })
            }
        }
    }
}

@Composable
private fun RecipeCard(recipe: Recipe, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The swatch shows the recipe's target colour, so rows can be told apart at a glance.
            Swatch(recipe.targetRgb, size = 52.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(recipe.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // Thickness is appended only for translucent mixes. A translucent printer recipe
                // therefore reads "3D print · <pigment type> · <mode> · <thickness>", and an
                // opaque non-printer recipe reads only "<pigment type> · <mode>".
                val suffix = if (recipe.mode == MixMode.TRANSLUCENT) " · ${Fmt.thickness(recipe.thicknessMm)}" else ""
                val printPrefix = if (recipe.forPrinter) "3D print · " else ""
                Text("$printPrefix${recipe.pigmentType.label} · ${recipe.mode.label}$suffix", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Date reads createdAt as epoch milliseconds. The medium-style formatter follows
                // the device locale and is created anew on each recomposition.
                Text(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(recipe.createdAt)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

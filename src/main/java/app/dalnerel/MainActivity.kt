/*
 * Hosts the app's Compose interface in a single activity and wires every screen into one
 * navigation graph with string routes. Screens receive only callbacks and a shared view model, and
 * each callback turns into a navigate or popBackStack call, so screens never hold the controller
 * themselves. Route arguments for guide tabs and record ids travel in the path.
 */
package app.dalnerel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.dalnerel.ui.AppViewModel
import app.dalnerel.ui.screens.GuideScreen
import app.dalnerel.ui.screens.HomeScreen
import app.dalnerel.ui.screens.NewMixScreen
import app.dalnerel.ui.screens.PigmentEditScreen
import app.dalnerel.ui.screens.PigmentsScreen
import app.dalnerel.ui.screens.RecipeDetailScreen
import app.dalnerel.ui.screens.ResultScreen
import app.dalnerel.ui.theme.ResinTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ResinTheme wraps the whole graph, so every destination is drawn inside the same theme.
        setContent { ResinTheme { AppNav() } }
    }
}

@Composable
fun AppNav() {
    val nav = rememberNavController()
    // one viewmodel shared by every destination below
    val vm: AppViewModel = viewModel()
    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            HomeScreen(
                vm = vm,
                onNewMix = { nav.navigate("mix") },
                onPigments = { nav.navigate("pigments") },
                onRecipe = { id -> nav.navigate("recipe/$id") },
                onGuide = { nav.navigate("guide/0") },
            )
            // The guide is marked seen before navigating, so when the user returns and home
            // re-enters composition, the effect runs again but finds the flag set and does not
            // reopen the guide.
            LaunchedEffect(Unit) { if (!vm.guideSeen()) { vm.markGuideSeen(); nav.navigate("guide/0") } }
        }
        // A missing tab argument falls back to 0; home always opens tab 0, while the mix screen
        // passes its own tab.
        composable("guide/{tab}", arguments = listOf(navArgument("tab") { type = NavType.IntType })) { e ->
            GuideScreen(onBack = { nav.popBackStack() }, startTab = e.arguments?.getInt("tab") ?: 0)
        }
        composable("pigments") {
            PigmentsScreen(vm, onBack = { nav.popBackStack() }, onEdit = { id -> nav.navigate("pigment/$id") })
        }
        // The id is read as a Long, with 0L used when the argument is absent.
        composable("pigment/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
            PigmentEditScreen(vm, pigmentId = e.arguments?.getLong("id") ?: 0L, onDone = { nav.popBackStack() })
        }
        composable("mix") {
            NewMixScreen(vm, onBack = { nav.popBackStack() }, onPigments = { nav.navigate("pigments") },
                onResult = { nav.navigate("result") }, onGuide = { tab -> nav.navigate("guide/$tab") })
        }
        // The route carries no argument, so what the result screen shows must come through vm.
        composable("result") {
            ResultScreen(vm, onBack = { nav.popBackStack() }, onPigments = { nav.navigate("pigments") },
                onSaved = { id -> nav.navigate("recipe/$id") { popUpTo("home") } })
        }
        composable("recipe/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
            RecipeDetailScreen(vm, recipeId = e.arguments?.getLong("id") ?: 0L, onBack = { nav.popBackStack() })
        }
    }
}

package app.dalnerel.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dalnerel.color.ColorMath
import app.dalnerel.color.EnginePigment
import app.dalnerel.color.MixComponent
import app.dalnerel.color.MixEngine
import app.dalnerel.color.MixOutcome
import app.dalnerel.color.MixResult
import app.dalnerel.data.AppDatabase
import app.dalnerel.data.DEFAULT_GRAMS_PER_DROP
import app.dalnerel.data.MixMode
import app.dalnerel.data.Pigment
import app.dalnerel.data.PigmentType
import app.dalnerel.data.Recipe
import app.dalnerel.data.RecipeItem
import app.dalnerel.data.StarterPigments
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val db = AppDatabase.get(app)
    private val pigmentDao = db.pigmentDao()
    private val recipeDao = db.recipeDao()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Collection upstream stays active for 5 s after the last subscriber leaves, and readers see
     * an empty list until the first emission arrives.
     */
    val pigments: StateFlow<List<Pigment>> =
        pigmentDao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val recipes: StateFlow<List<Recipe>> =
        recipeDao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        seedStarterPigmentsOnce()
    }

    /**
     * Seeds/upgrades the starter pigment library. Only starters missing by
     * (name, type) are inserted; user pigments are never removed.
     */
    private fun seedStarterPigmentsOnce() {
        val prefs = getApplication<Application>().getSharedPreferences("app", Context.MODE_PRIVATE)
        // An install carrying only the older "seeded" flag counts as version 1, so it still gets
        // the merge up to version 3.
        val version = prefs.getInt("starterVersion", if (prefs.getBoolean("seeded", false)) 1 else 0)
        if (version >= StarterPigments.VERSION) return
        viewModelScope.launch(Dispatchers.IO) {
            if (pigmentDao.count() == 0) {
                // Empty library: insert every starter.
                pigmentDao.insertAll(StarterPigments.all)
            } else {
                // Upgrade merge: add only starters the user doesn't already have
                // by (name, type).
                val existing = pigmentDao.getAllOnce()
                    .map { it.name.trim().lowercase() to it.type }
                    .toSet()
                // Names match case-insensitively together with type, so a user's "Black" LIQUID
                // blocks the starter "black" LIQUID.
                val missing = StarterPigments.all.filter { (it.name.lowercase() to it.type) !in existing }
                if (missing.isNotEmpty()) pigmentDao.insertAll(missing)
            }
            // The version is written only after the inserts finish, so if the coroutine is
            // cancelled first, seeding runs again on the next launch.
            prefs.edit().putBoolean("seeded", true).putInt("starterVersion", StarterPigments.VERSION).apply()
        }
    }

    // --- First-run guide prompt (shown once) ---
    private val prefs get() = getApplication<Application>().getSharedPreferences("app", Context.MODE_PRIVATE)
    fun guideSeen(): Boolean = prefs.getBoolean("guideSeen", false)
    fun markGuideSeen() { prefs.edit().putBoolean("guideSeen", true).apply() }

    // --- Calculator state ---
    private val _setup = MutableStateFlow(MixSetup())
    val setup: StateFlow<MixSetup> = _setup.asStateFlow()
    private val _outcome = MutableStateFlow<MixOutcome?>(null)
    val outcome: StateFlow<MixOutcome?> = _outcome.asStateFlow()
    private val _computing = MutableStateFlow(false)
    val computing: StateFlow<Boolean> = _computing.asStateFlow()
    /** Pigments used by the last solve, keyed by id. */
    private var solvedPigments: Map<Long, Pigment> = emptyMap()
    /** Effect pigment resolved at calculate() time. */
    var solvedEffect: Pigment? = null
        private set
    /** The exact MixSetup the last calculate() solved, snapshotted with the
     *  outcome. */
    var solvedSetup: MixSetup? = null
        private set

    fun updateSetup(transform: (MixSetup) -> MixSetup) {
        _setup.update(transform)
    }

    fun calculate(onDone: () -> Unit) {
        // The setup is read once, so edits made during the solve don't change this result.
        val live = _setup.value
        // Printer Mode always solves LIQUID with no effect, whatever pigment
        // type/effect was selected before turning it on.
        val snapshot = if (live.forPrinter) live.copy(
            pigmentType = PigmentType.LIQUID,
            effectId = null,
        ) else live
        // A call made while a solve is running is dropped and its onDone is never invoked, so only
        // one solve runs at a time.
        if (_computing.value) return
        // The flag is set before launching, on the calling thread, so a rapid second call already
        // sees it and returns.
        _computing.value = true
        viewModelScope.launch {
            val owned = withContext(Dispatchers.IO) {
                pigmentDao.getByType(snapshot.pigmentType)
            }
            // Resolve the selected effect pigment; only EFFECT-type pigments count.
            val effect = snapshot.effectId?.let { id ->
                withContext(Dispatchers.IO) { pigmentDao.getById(id) }?.takeIf { it.type == PigmentType.EFFECT }
            }
            // A color-shift mix on a black base is solved against a fixed
            // near-black in opaque mode instead of the user's target.
            val solveFor = if (effect != null && snapshot.effectBlackBase)
                snapshot.copy(targetRgb = EffectDefaults.BLACK_BASE_RGB, mode = MixMode.OPAQUE)
            else snapshot

            // The black-base mix uses the darkest owned pigment directly
            // instead of solving for a target.
            val result: MixOutcome = withContext(Dispatchers.Default) {
                if (effect != null && snapshot.effectBlackBase) blackBase(owned, snapshot.pigmentType)
                else MixEngine.solve(
                    targetRgb = solveFor.targetRgb,
                    pigments = owned.map { EnginePigment(it.id, it.name, it.rgb) },
                    type = snapshot.pigmentType,
                    mode = solveFor.mode,
                    thicknessMm = snapshot.thicknessMm,
                    opaqueLoadingPercent = if (snapshot.forPrinter) PrintDefaults.PRINT_OPAQUE_LOADING_PERCENT else MixEngine.OPAQUE_LOADING_PERCENT,
                )
            }
            // Printer Mode: in opaque mode drop the white components, total
            // only the remaining dyes and use a 2% cap.
            val finalResult = if (snapshot.forPrinter && result is MixOutcome.Success) {
                val r = result.result
                val comps = if (snapshot.mode == MixMode.OPAQUE)
                    r.components.filter { !MixEngine.isWhite(it.pigment.rgb) }
                else r.components
                // The total is recomputed from the kept components, e.g. 0.5% white plus 0.9% dye
                // becomes a 0.9% total.
                r.copy(components = comps,
                    totalPercent = comps.sumOf { it.percent }, maxPercent = PrintDefaults.PRINT_MAX_PERCENT)
                    .let { MixOutcome.Success(it) }
            } else result
            // A selected effect adds a fixed 1% to the total.
            val finalWithEffect = if (effect != null && finalResult is MixOutcome.Success) {
                val r = finalResult.result
                MixOutcome.Success(
                    r.copy(totalPercent = r.totalPercent + EffectDefaults.EFFECT_PERCENT)
                )
            } else finalResult
            // Snapshot the setup and pigments this solve used, keyed by id,
            // so later reads don't depend on the live library.
            solvedSetup = solveFor
            solvedPigments = owned.associateBy { it.id }
            solvedEffect = effect
            // The outcome is published before computing is cleared and before onDone runs, so the
            // callback sees the new result.
            _outcome.value = finalWithEffect
            _computing.value = false
            onDone()
        }
    }

    private fun blackBase(
        owned: List<Pigment>, type: PigmentType,
    ): MixOutcome {
        // Darkest owned pigment counts only if it's near-black (lightness < 25).
        val black = owned.minByOrNull { ColorMath.lightness(it.rgb) }
            ?.takeIf { ColorMath.lightness(it.rgb) < 25.0 }
        // An empty library also ends here, because minByOrNull returns null.
        if (black == null) return MixOutcome.Error(
            "A color-shift mix needs a black ${type.label.lowercase()} pigment for the base. " +
            "Add one in My Pigments."
        )
        return MixOutcome.Success(
            MixResult(
                components = listOf(MixComponent(
                    EnginePigment(black.id, black.name, black.rgb), 2.0,
                )),
                predictedRgb = black.rgb,
                deltaE = 0.0,
                totalPercent = 2.0,
                maxPercent = MixEngine.maxPercent(type),
            )
        )
    }

    /** Grams per drop from the pigment snapshot taken at solve time, or 0.04
     *  if the pigment is unknown. */
    fun gramsPerDrop(component: MixComponent): Double =
        solvedPigments[component.pigment.id]?.gramsPerDrop ?: DEFAULT_GRAMS_PER_DROP

    // --- Pigment library ---
    suspend fun getPigment(id: Long): Pigment? = pigmentDao.getById(id)
    /**
     * An id of 0 marks a pigment that has never been stored, so it is inserted; any other id
     * updates its row.
     */
    fun savePigment(p: Pigment) = viewModelScope.launch {
        if (p.id == 0L) pigmentDao.insert(p) else pigmentDao.update(p)
    }
    fun deletePigment(p: Pigment) = viewModelScope.launch { pigmentDao.delete(p) }

    // --- Recipes ---
    fun observeRecipe(id: Long): Flow<Recipe?> = recipeDao.observeById(id)

    fun saveCurrentRecipe(name: String, notes: String, onSaved: (Long) -> Unit) {
        // With nothing solved, or a failed solve, this returns without calling onSaved.
        val s = solvedSetup ?: return  // solved configuration, not the live (possibly edited) fields
        val result = (outcome.value as? MixOutcome.Success)?.result ?: return
        viewModelScope.launch {
            val items = result.components.map { c ->
                val p = solvedPigments[c.pigment.id]  // snapshot: this solve's pigment, verbatim
                RecipeItem(
                    name = c.pigment.name,
                    brand = p?.brand.orEmpty(),
                    rgb = c.pigment.rgb,
                    percent = c.percent,
                    gramsPerDrop = p?.gramsPerDrop ?: DEFAULT_GRAMS_PER_DROP,  // snapshot
                )
            } + listOfNotNull(solvedEffect?.let {
                // The effect pigment is a normal ingredient in the written recipe.
                RecipeItem(
                    name = it.name,
                    brand = it.brand,
                    rgb = it.rgb,
                    percent = EffectDefaults.EFFECT_PERCENT,
                    shiftRgb = it.shiftRgb ?: it.rgb,
                )
            })
            recipeDao.insert(
                Recipe(
                    name = name.ifBlank { "Untitled mix" },
                    notes = notes,
                    pigmentType = s.pigmentType,
                    mode = s.mode,
                    thicknessMm = s.thicknessMm,
                    batchGrams = s.batchGrams ?: 100.0,
                    unit = s.effectiveUnit,
                    targetRgb = s.targetRgb,
                    predictedRgb = result.predictedRgb,
                    deltaE = result.deltaE,
                    itemsJson = json.encodeToString(items),
                    forPrinter = s.forPrinter,
                )
            ).let(onSaved)
        }
    }
    fun updateRecipe(r: Recipe) = viewModelScope.launch { recipeDao.update(r) }
    fun deleteRecipe(r: Recipe) = viewModelScope.launch { recipeDao.delete(r) }
    /**
     * Malformed JSON gives an empty item list instead of throwing, and unknown keys are ignored
     * through the json config.
     */
    fun itemsOf(r: Recipe): List<RecipeItem> = runCatching {
        json.decodeFromString(ListSerializer(RecipeItem.serializer()), r.itemsJson)
    }.getOrDefault(emptyList())
}

/*
 * Finds pigment blends that reproduce a target color, and predicts the color a given translucent
 * blend produces. solve checks for an empty palette, then hands off to an opaque or a translucent
 * solver. Each solver computes per-pigment optical coefficients once and passes an evaluator to
 * searchCombos, which scores subsets of up to three colorants. Each evaluator runs patternSearch
 * over log-amounts to minimize deltaE2000 against the target in Lab. The lowest-scoring candidate
 * becomes a MixResult of percent components, predicted RGB and error. previewTranslucent reuses
 * the same transmission model on user-supplied loadings without searching.
 */
package app.dalnerel.color

import app.dalnerel.data.MixMode
import app.dalnerel.data.PigmentType
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Ratio-based mix solver. Given a target color, a saved-pigment palette, and a
 * mix mode, it searches for the best-looking blend.
 *
 * - TRANSLUCENT: Beer–Lambert in linear light. Pigment absorbance is estimated
 *   per-pigment from its color at a reference loading and thickness; loadings
 *   above the type's maximum are penalized.
 * - OPAQUE: Kubelka–Munk scattering. The brightest white pigment is the fixed
 *   base; relative amounts are scaled to the given total loading percent.
 */
object MixEngine {

    /**
     * Default total loading for opaque mode, used when solve gets no opaqueLoadingPercent.
     */
    const val OPAQUE_LOADING_PERCENT = 4.0
    /**
     * Per-type cap: the translucent search bounds and penalizes loadings against it, and both
     * solvers report it as maxPercent.
     */
    const val LIQUID_MAX_PERCENT = 6.0
    const val POWDER_MAX_PERCENT = 8.0

    /**
     * The reference layer thickness and loadings below are the conditions under which a pigment's
     * stored color is assumed to have been seen.
     */
    private const val REF_THICKNESS_MM = 6.35
    private const val LIQUID_REF_PERCENT = 0.5
    private const val POWDER_REF_PERCENT = 1.0
    /**
     * Added to a candidate's score for each pigment, so a combo with one more pigment must lower
     * the error by more than 0.5 to win.
     */
    private const val PER_PIGMENT_PENALTY = 0.5
    /**
     * Above this many colorants, triples are drawn only from a shortlist rather than every
     * colorant.
     */
    private const val MAX_FULL_SEARCH = 12

    fun maxPercent(type: PigmentType): Double =
        if (type == PigmentType.LIQUID) LIQUID_MAX_PERCENT else POWDER_MAX_PERCENT

    /**
     * Counts as white when lightness is above 85 and chroma is below 15, for example L 90, a 3, b
     * 4 gives chroma 5.
     */
    fun isWhite(rgb: Int): Boolean {
        val lab = ColorMath.toLab(rgb)
        return lab.l > 85 && hypot(lab.a, lab.b) < 15
    }

    fun solve(
        targetRgb: Int,
        pigments: List<EnginePigment>,
        type: PigmentType,
        mode: MixMode,
        thicknessMm: Double,
        opaqueLoadingPercent: Double = OPAQUE_LOADING_PERCENT
    ): MixOutcome {
        // An empty palette fails here, before either mode's own checks run.
        if (pigments.isEmpty()) {
            return MixOutcome.Error("Add some ${type.label.lowercase()} pigments in My Pigments first.")
        }
        return if (mode == MixMode.OPAQUE) {
            solveOpaque(targetRgb, pigments, type, opaqueLoadingPercent)
        } else {
            solveTranslucent(targetRgb, pigments, type, thicknessMm)
        }
    }

    // ---------------- shared combo search ----------------

    private class Candidate(
        val pigments: List<EnginePigment>,
        val amounts: DoubleArray,
        val error: Double,
        val score: Double
    )

    /**
     * Returns null only when nothing was evaluated, meaning no colorants and includeEmpty false.
     * With n colorants it evaluates n singles, n(n-1)/2 pairs and the triples below.
     */
    private inline fun searchCombos(
        colorants: List<EnginePigment>,
        includeEmpty: Boolean,
        evaluate: (List<EnginePigment>) -> Candidate
    ): Candidate? {
        // Stage 1: optional empty set + all singles + all pairs.
        val results = ArrayList<Candidate>()
        if (includeEmpty) results.add(evaluate(emptyList()))
        for (a in colorants.indices) results.add(evaluate(listOf(colorants[a])))
        for (a in colorants.indices) for (b in a + 1 until colorants.size) {
            results.add(evaluate(listOf(colorants[a], colorants[b])))
        }

        val pool = if (colorants.size > MAX_FULL_SEARCH) {
            // Restrict triples to the colorants seen in the best-scoring candidates.
            val ranked = LinkedHashSet<Long>()
            // Walks candidates from best score down, collecting distinct pigment ids in order of
            // first appearance. The first 13 of them form the triple pool, which gives at most 286
            // triples.
            for (cand in results.sortedBy { it.score }) for (p in cand.pigments) ranked.add(p.id)
            colorants.filter { ranked.take(MAX_FULL_SEARCH + 1).contains(it.id) }
        } else colorants

        for (a in pool.indices) for (b in a + 1 until pool.size) for (c in b + 1 until pool.size) {
            results.add(evaluate(listOf(pool[a], pool[b], pool[c])))
        }
        return results.minByOrNull { it.score }
    }

    /** Coordinate pattern search over log-amounts clamped to [lo, hi], run from each start; returns the best error and point. */
    private fun patternSearch(
        n: Int, lo: Double, hi: Double,
        starts: DoubleArray,
        f: (DoubleArray) -> Double
    ): Pair<Double, DoubleArray> {
        // If every start yields MAX_VALUE, the all-zero point is returned.
        var bestErr = Double.MAX_VALUE
        var bestU = DoubleArray(n)
        for (s in starts) {
            // Every coordinate of a run begins at the same start value, clamped into bounds.
            var u = DoubleArray(n) { s.coerceIn(lo, hi) }
            var cur = f(u)
            var step = 2.0
            while (step > 0.02) {
                var improved = false
                for (i in 0 until n) {
                    for (d in doubleArrayOf(step, -step)) {
                        val v = u.copyOf()
                        v[i] = (v[i] + d).coerceIn(lo, hi)
                        val c = f(v)
                        // A move is kept only if it improves on the current value by more than
                        // 1e-9, which stops flat regions from looping.
                        if (c < cur - 1e-9) { cur = c; u = v; improved = true }
                    }
                }
                // The step halves only after a full sweep with no gain, so sweeps run at 2, 1, 0.5
                // down to 0.03125 before 0.015625 ends the loop.
                if (!improved) step /= 2.0
            }
            if (cur < bestErr) { bestErr = cur; bestU = u }
        }
        return bestErr to bestU
    }

    /**
     * Keeps reflectance off 0 and 1 so that the K/S division and the log in absorbance stay
     * finite.
     */
    private fun clampR(v: Double): Double = v.coerceIn(0.002, 0.998)

    private fun expAll(u: DoubleArray): DoubleArray = DoubleArray(u.size) { exp(u[it]) }

    // ---------------- OPAQUE: Kubelka–Munk ----------------

    private fun ks(rgb: Int): DoubleArray {
        val lin = ColorMath.toLinear(rgb)
        // K/S from reflectance, for example R 0.5 gives 0.25 divided by 1, which is 0.25.
        return DoubleArray(3) { k -> val r = clampR(lin[k]); (1 - r) * (1 - r) / (2 * r) }
    }

    private fun kmMix(weights: DoubleArray, kss: List<DoubleArray>): DoubleArray {
        val total = weights.sum()
        return DoubleArray(3) { c ->
            var k = 0.0
            for (i in weights.indices) k += weights[i] * kss[i][c]
            // Weights are normalized here, so only their ratios matter. They are exponentials, so
            // the total is positive.
            k /= total
            // Inverts K/S back to reflectance. For k 0.25, sqrt(0.5625) is 0.75 and R is 0.5, the
            // value ks started from.
            1 + k - sqrt(k * k + 2 * k)
        }
    }

    private fun solveOpaque(
        target: Int,
        pigments: List<EnginePigment>,
        type: PigmentType,
        loading: Double
    ): MixOutcome {
        // The brightest white becomes the base, and any other whites stay among the colorants.
        val white = pigments.filter { isWhite(it.rgb) }
            .maxByOrNull { ColorMath.lightness(it.rgb) }
            ?: return MixOutcome.Error(
                "Opaque mode needs a white ${type.label.lowercase()} pigment as the base. Add one in My Pigments."
            )
        val colorants = pigments.filter { it.id != white.id }
        val targetLab = ColorMath.toLab(target)
        val whiteKs = ks(white.rgb)
        val ksCache = colorants.associate { it.id to ks(it.rgb) }

        val best = searchCombos(colorants, includeEmpty = true) { combo ->
            val kss = buildList {
                add(whiteKs)
                for (p in combo) add(ksCache.getValue(p.id))
            }
            // One extra coordinate for the white. Log-amounts lie in [-14, 0], so each weight lies
            // in [e^-14, 1], and the search starts from -1 and from -5.
            val (err, u) = patternSearch(combo.size + 1, -14.0, 0.0, doubleArrayOf(-1.0, -5.0)) { uu ->
                val w = expAll(uu)
                ColorMath.deltaE2000(ColorMath.linearToLab(kmMix(w, kss)), targetLab)
            }
            val w = expAll(u)
            // Amounts are in the same order as pigments, with the white first, which the rebuild
            // of kss below relies on.
            Candidate(listOf(white) + combo, w, err, err + combo.size * PER_PIGMENT_PENALTY)
        } ?: return MixOutcome.Error("Couldn't find a mix. Try adding more pigments.")

        val total = best.amounts.sum()
        val kss = buildList { add(whiteKs); for (p in best.pigments.drop(1)) add(ksCache.getValue(p.id)) }
        val predicted = ColorMath.fromLinear(kmMix(best.amounts, kss))

        // For example, weights 1 and 0.25 at 4% become 3.2% and 0.8%. Dropping tiny parts can
        // leave totalPercent slightly below loading.
        val components = best.pigments.mapIndexed { i, p ->
            MixComponent(p, best.amounts[i] / total * loading)
        }.filter { it.percent > 0.0005 }

        return MixOutcome.Success(
            MixResult(
                components = components.sortedByDescending { it.percent },
                predictedRgb = predicted,
                deltaE = best.error,
                totalPercent = components.sumOf { it.percent },
                maxPercent = maxPercent(type)
            )
        )
    }

    // ---------------- TRANSLUCENT: Beer–Lambert ----------------

    private fun absorbance(rgb: Int, refPercent: Double): DoubleArray {
        val lin = ColorMath.toLinear(rgb)
        // Chosen so that at refPercent and the reference thickness, exp(-a·percent·mm) returns the
        // pigment's own linear value. A liquid channel of 0.5 gives 0.693 / 3.175 ≈ 0.218.
        return DoubleArray(3) { -ln(clampR(lin[it])) / (REF_THICKNESS_MM * refPercent) }
    }

    private fun transmit(percents: DoubleArray, abss: List<DoubleArray>, mm: Double): DoubleArray =
        DoubleArray(3) { c ->
            var a = 0.0
            for (i in percents.indices) a += percents[i] * abss[i][c]
            // Absorbances add in proportion to each loading, and transmission decays exponentially
            // with thickness.
            exp(-a * mm)
        }

    private fun solveTranslucent(
        target: Int,
        pigments: List<EnginePigment>,
        type: PigmentType,
        thicknessMm: Double
    ): MixOutcome {
        // Whites are dropped from the search, and an all-white palette is rejected.
        val colorants = pigments.filter { !isWhite(it.rgb) }
        if (colorants.isEmpty()) {
            return MixOutcome.Error("Translucent mode needs colored pigments (white makes a pour opaque).")
        }
        val refPercent = if (type == PigmentType.LIQUID) LIQUID_REF_PERCENT else POWDER_REF_PERCENT
        // Thickness is floored at 0.5 mm here and in previewTranslucent.
        val mm = max(thicknessMm, 0.5)
        val maxPct = maxPercent(type)
        val targetLab = ColorMath.toLab(target)
        val absCache = colorants.associate { it.id to absorbance(it.rgb, refPercent) }

        val best = searchCombos(colorants, includeEmpty = false) { combo ->
            val abss = combo.map { absCache.getValue(it.id) }
            // Each loading is capped at maxPct, but their sum can exceed it. The excess costs 2
            // per percent, so two liquids at 5% add 8.
            val u = patternSearch(combo.size, -12.0, ln(maxPct), doubleArrayOf(-1.0, -4.0)) { uu ->
                val p = expAll(uu)
                val err = ColorMath.deltaE2000(ColorMath.linearToLab(transmit(p, abss, mm)), targetLab)
                err + max(0.0, p.sum() - maxPct) * 2.0
            }.second
            val p = expAll(u)
            // Error is recomputed without the overload penalty, so deltaE reports only color
            // mismatch, while the score adds the per-pigment penalty.
            val err = ColorMath.deltaE2000(ColorMath.linearToLab(transmit(p, abss, mm)), targetLab)
            Candidate(combo, p, err, err + combo.size * PER_PIGMENT_PENALTY)
        } ?: return MixOutcome.Error("Couldn't find a mix. Try adding more pigments.")

        val predicted = ColorMath.fromLinear(
            transmit(best.amounts, best.pigments.map { absCache.getValue(it.id) }, mm)
        )
        // Amounts are already percents here, unlike opaque mode, which rescales ratios to a
        // loading.
        val components = best.pigments.mapIndexed { i, p ->
            MixComponent(p, best.amounts[i])
        }.filter { it.percent > 0.0005 }

        return MixOutcome.Success(
            MixResult(
                components = components.sortedByDescending { it.percent },
                predictedRgb = predicted,
                deltaE = best.error,
                totalPercent = components.sumOf { it.percent },
                maxPercent = maxPct
            )
        )
    }

    /** Predicted color for arbitrary translucent loadings. */
    fun previewTranslucent(components: List<MixComponent>, type: PigmentType, thicknessMm: Double): Int {
        // Absorbance is computed fresh for every component, whites included, and loadings are not
        // capped or penalized.
        val refPercent = if (type == PigmentType.LIQUID) LIQUID_REF_PERCENT else POWDER_REF_PERCENT
        val p = DoubleArray(components.size) { components[it].percent }
        val abss = components.map { absorbance(it.pigment.rgb, refPercent) }
        return ColorMath.fromLinear(transmit(p, abss, max(thicknessMm, 0.5)))
    }
}

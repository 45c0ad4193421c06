package app.dalnerel.color

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** A CIE L*a*b* colour under the D65 white point. */
data class Lab(val l: Double, val a: Double, val b: Double)

/** sRGB, CIE L*a*b* and CIEDE2000 for packed 0xRRGGBB colours (no alpha byte). */
object ColorMath {
    private const val POW25_7 = 6103515625.0 // 25^7

    /** The three channels as linear light, each 0..1. */
    fun toLinear(rgb: Int): DoubleArray = DoubleArray(3) { i ->
        val c = ((rgb shr (16 - 8 * i)) and 0xFF) / 255.0
        if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    /** Inverse of [toLinear]; channels outside 0..1 are clamped. */
    fun fromLinear(lin: DoubleArray): Int = lin.fold(0) { acc, v ->
        val c = v.coerceIn(0.0, 1.0)
        val s = if (c <= 0.0031308) c * 12.92 else 1.055 * c.pow(1 / 2.4) - 0.055
        (acc shl 8) or (s * 255).roundToInt().coerceIn(0, 255)
    }

    fun toLab(rgb: Int): Lab = linearToLab(toLinear(rgb))

    fun linearToLab(lin: DoubleArray): Lab {
        val (r, g, b) = lin
        val fx = labF((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / 0.95047)
        val fy = labF(0.2126729 * r + 0.7151522 * g + 0.0721750 * b)
        val fz = labF((0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / 1.08883)
        return Lab(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz))
    }

    private fun labF(t: Double): Double = if (t > 216.0 / 24389) cbrt(t) else (24389.0 / 27 * t + 16) / 116

    /** L* of the colour, 0 (black) to 100 (white). */
    fun lightness(rgb: Int): Double = toLab(rgb).l

    /** CIEDE2000 colour difference (kL = kC = kH = 1). */
    fun deltaE2000(x: Lab, y: Lab): Double {
        val cBar7 = ((hypot(x.a, x.b) + hypot(y.a, y.b)) / 2).pow(7)
        val g = 0.5 * (1 - sqrt(cBar7 / (cBar7 + POW25_7)))
        val a1 = x.a * (1 + g)
        val a2 = y.a * (1 + g)
        val c1 = hypot(a1, x.b)
        val c2 = hypot(a2, y.b)
        val h1 = hueDegrees(a1, x.b)
        val h2 = hueDegrees(a2, y.b)
        val chromaless = c1 * c2 == 0.0
        val dh = when {
            chromaless -> 0.0
            abs(h2 - h1) <= 180 -> h2 - h1
            h2 - h1 > 180 -> h2 - h1 - 360
            else -> h2 - h1 + 360
        }
        val dL = y.l - x.l
        val dC = c2 - c1
        val dH = 2 * sqrt(c1 * c2) * sin(Math.toRadians(dh / 2))
        val lBar = (x.l + y.l) / 2
        val cBar = (c1 + c2) / 2
        val hBar = when {
            chromaless -> h1 + h2
            abs(h1 - h2) <= 180 -> (h1 + h2) / 2
            h1 + h2 < 360 -> (h1 + h2 + 360) / 2
            else -> (h1 + h2 - 360) / 2
        }
        val t = 1 - 0.17 * cosDeg(hBar - 30) + 0.24 * cosDeg(2 * hBar) +
            0.32 * cosDeg(3 * hBar + 6) - 0.20 * cosDeg(4 * hBar - 63)
        val cBarP7 = cBar.pow(7)
        // Hue-rotation term: matters only for blues, around 275°.
        val rotation = -sin(Math.toRadians(60 * exp(-((hBar - 275) / 25).pow(2)))) *
            2 * sqrt(cBarP7 / (cBarP7 + POW25_7))
        val l50 = (lBar - 50).pow(2)
        val l = dL / (1 + 0.015 * l50 / sqrt(20 + l50))
        val c = dC / (1 + 0.045 * cBar)
        val h = dH / (1 + 0.015 * cBar * t)
        return sqrt(l * l + c * c + h * h + rotation * c * h)
    }

    private fun hueDegrees(a: Double, b: Double): Double = (Math.toDegrees(atan2(b, a)) + 360) % 360

    private fun cosDeg(d: Double): Double = cos(Math.toRadians(d))

    /** Heading for a difference score, on the guide's scale. */
    fun matchLabel(deltaE: Double): String = when {
        deltaE < 2 -> "Nearly invisible difference"
        deltaE < 5 -> "Close match"
        else -> "Closest mix your pigments reach"
    }
}

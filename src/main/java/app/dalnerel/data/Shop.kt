package app.dalnerel.data

import android.net.Uri

/** Builds buy links for a pigment: the pigment's own URL when set, otherwise an
 *  Amazon search with the affiliate tag appended when one is set. */
object Shop {
    /** Your Amazon Associates tag (e.g. "yourname-20"). Leave blank until you have one. */
    const val AMAZON_ASSOCIATE_TAG = ""

    /** Search query per pigment type; effect pigments get "chameleon color shift" keywords. */
    fun searchQuery(p: Pigment): String {
        // The standalone word "mica" is dropped case-insensitively, because the powder and effect
        // queries already add it. For example, "Gold Mica" becomes "Gold" and then "Gold mica
        // powder epoxy resin". The arrow becomes "to", so "Blue → Red" searches as "Blue to Red".
        val name = p.name.replace("→", "to").replace(Regex("(?i)\\bmica\\b"), "").trim()
        return when (p.type) {
            PigmentType.LIQUID -> "$name liquid epoxy resin pigment"
            PigmentType.POWDER -> "$name mica powder epoxy resin"
            PigmentType.EFFECT -> "chameleon color shift mica powder $name epoxy resin"
        }
    }

    fun amazonSearchUrl(p: Pigment): String {
        // Encoding keeps spaces and reserved characters inside the single k parameter.
        val base = "https://www.amazon.com/s?k=" + Uri.encode(searchQuery(p))
        // A blank tag adds no tag parameter at all.
        return if (AMAZON_ASSOCIATE_TAG.isBlank()) base
        else "$base&tag=" + Uri.encode(AMAZON_ASSOCIATE_TAG)
    }

    /** Best link available: the pigment's product URL if present, else Amazon search. */
    fun bestUrl(p: Pigment): String {
        val custom = p.buyUrl
        // Null and blank URLs both fall back to the Amazon search.
        return if (custom.isNullOrBlank()) amazonSearchUrl(p) else normalize(custom)
    }

    /** Accepts bare domains without a scheme by prefixing "https://". */
    fun normalize(url: String): String {
        val u = url.trim()
        return if (u.startsWith("http://", true) || u.startsWith("https://", true)) u
        else "https://$u"
    }
}

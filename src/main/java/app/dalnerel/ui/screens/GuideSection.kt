/*
 * Holds the content of one guide section: a title, bullets and optional intro.
 */
package app.dalnerel.ui.screens

data class GuideSection(
    val title: String,
    val bullets: List<String>,
    val intro: String? = null,
    val warning: Boolean = false,
)

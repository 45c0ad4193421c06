package app.dalnerel.ui.screens

/**
 * Intro and warning are optional; the defaults give a plain bullet list.
 */
private data class GuideSection(
    val title: String,
    val bullets: List<String>,
    val intro: String? = null,
    val warning: Boolean = false,
)

package theme

/** The three colours the server's config gives, as "#RRGGBB" codes. */
data class ColorTheme(
    val primaryColorCode: String,
    val secondaryColorCode: String,
    val backgroundColorCode: String,
)

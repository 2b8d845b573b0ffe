package jewel.icons

/** The app's icons, as extension properties in jewel.icons.icon. */
object Icon

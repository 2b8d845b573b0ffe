// Replacement of the gettext library's I18n, which no registry here serves. No catalogues
// exist, so every text is its own translation: tr only fills the {{name}} placeholders.
package name.kropp.kotlinx.gettext

open class I18n {
    fun tr(text: String, vararg values: Pair<String, Any?>): String =
        values.fold(text) { result, (name, value) -> result.replace("{{$name}}", value.toString()) }
}

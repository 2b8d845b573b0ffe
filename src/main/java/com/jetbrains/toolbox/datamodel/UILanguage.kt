/*
 * Lists the UI languages a user can choose, each pairing a Locale with its display title,
 * community and internal flags, and a lambda that loads the AWT resource bundle for that locale.
 * The enum is serialized under its @SerialName tags, and toString returns the same tag, so the
 * string form and the serialized form agree. The file-level suppression lets the code import the
 * JDK-internal sun.awt.resources package.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.datamodel

import java.util.Locale
import java.util.ResourceBundle
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import sun.awt.resources.awt

@Serializable
@Suppress("unused")
enum class UILanguage(
  val locale: Locale,
  val title: String,
  val isCommunity: Boolean = false,
  val isInternal: Boolean = false,
  val lazyAwtResourceBundle: () -> ResourceBundle) {

  /**
   * Each bundle is supplied as a lambda, so ResourceBundle.getBundle runs only when a caller
   * invokes lazyAwtResourceBundle, not when the enum constants are initialized.
   */
  @SerialName("en")
  EN(Locale.ENGLISH, "English", lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale.ENGLISH) }),

  @SerialName("de")
  DE(Locale.GERMAN, "Deutsch", lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale.GERMAN) }),

  @SerialName("es-ES")
  ES_ES(Locale("es", "ES"), "Español", lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale("es", "ES")) }),

  @SerialName("fr")
  FR(Locale.FRENCH, "Français", lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale.FRENCH) }),

  @SerialName("ja")
  JA(Locale.JAPANESE, "日本語", lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale.JAPANESE) }),

  @SerialName("ko")
  KO(Locale.KOREAN, "한국어", lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale.KOREAN) }),

  @SerialName("ru")
  RU(Locale("ru"), "Русский", lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale("ru")) }),

  @SerialName("zh-CN")
  ZH_CN(Locale.SIMPLIFIED_CHINESE, "简体中文", lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale.SIMPLIFIED_CHINESE) }),

  @SerialName("pt-BR")
  PT_BR(Locale("pt", "BR"), "Português do Brasil", lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale("pt", "BR")) }),

  /**
   * isCommunity marks this constant and the two after it; every constant above them keeps the
   * default of false.
   */
  @SerialName("bg")
  BG(Locale("bg"), "Български", isCommunity = true, lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale("bg")) }),

  @SerialName("it")
  IT(Locale.ITALIAN, "Italiano", isCommunity = true, lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale.ITALIAN) }),

  @SerialName("be")
  BE(Locale("be"), "Беларуская", isCommunity = true, lazyAwtResourceBundle = { ResourceBundle.getBundle("sun.awt.resources.awt", Locale("be")) }),

  /**
   * Internal pseudo-locale; uses the default AWT resource bundle.
   */
  @SerialName("abracadabra")
  ABRACADABRA(Locale("en", "", "Abracadabra"), "Abracadabra", isInternal = true, lazyAwtResourceBundle = { awt() });

  override fun toString(): String {
    val field = declaringJavaClass.getField(name)
    val serialName = field.getAnnotation(SerialName::class.java)
    return serialName.value
  }
}

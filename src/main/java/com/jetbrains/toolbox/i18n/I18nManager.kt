package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n

/** The app's translations. */
class I18nManager : I18n()

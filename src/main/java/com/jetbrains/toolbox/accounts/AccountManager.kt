/*
 * Extension properties on AccountManager each pick out the single registered provider of one
 * concrete type.
 */
package com.jetbrains.toolbox.accounts

/**
 * single() throws when zero or several providers of this type are registered, and so do the two
 * properties below.
 */
val AccountManager.jba: JetBrainsAccountProvider
  get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()

val AccountManager.enterprise: ToolboxEnterpriseAccountProvider
    get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().single()

val AccountManager.space: SpaceAccountProvider
    get() = providers.filterIsInstance<SpaceAccountProvider>().single()

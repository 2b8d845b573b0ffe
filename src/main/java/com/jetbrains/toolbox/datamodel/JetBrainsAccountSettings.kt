/*
 * A serializable settings holder with one optional string, active, which defaults to null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class JetBrainsAccountSettings(val active: String? = null)

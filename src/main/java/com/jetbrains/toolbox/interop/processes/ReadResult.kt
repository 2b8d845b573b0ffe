/*
 * The outcome of one buffer read: new bytes arrived, or none were available.
 */
package com.jetbrains.toolbox.interop.processes

enum class ReadResult { NEW_DATA_ARRIVED, NOT_AVAILABLE }

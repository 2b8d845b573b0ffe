package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** A value that starts as [initial] and is fetched in the background on first read; a failed fetch is tried again on a later read. */
class RefreshingValue<T>(initial: T, private val fetch: suspend () -> T) {
    @Volatile
    private var value = initial
    @Volatile
    private var fetched = false
    private val fetching = AtomicBoolean(false)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!fetched && fetching.compareAndSet(false, true)) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    value = fetch()
                    fetched = true
                } catch (e: Exception) {
                    Logger.warn(e, "Cannot fetch ${property.name}")
                } finally {
                    fetching.set(false)
                }
            }
        }
        return value
    }

    companion object {
        fun <T> refreshing(initial: T, fetch: suspend () -> T) = RefreshingValue(initial, fetch)
    }
}

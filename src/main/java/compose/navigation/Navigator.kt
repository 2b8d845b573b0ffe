package compose.navigation

import androidx.compose.runtime.mutableStateListOf
import navigation.Screen

/** The window's screens as a stack; the last one shows. */
class Navigator(first: Screen) {
    private val stack = mutableStateListOf(first)

    val current: Screen get() = stack.last()

    fun navigate(screen: Screen) {
        stack.add(screen)
    }

    /** Leaves the current screen; with [toBeforeModal], every screen above the first one goes. */
    fun back(toBeforeModal: Boolean) {
        do {
            if (stack.size > 1) stack.removeAt(stack.lastIndex)
        } while (toBeforeModal && stack.size > 1)
    }
}

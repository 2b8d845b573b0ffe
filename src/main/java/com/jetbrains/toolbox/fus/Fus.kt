package com.jetbrains.toolbox.fus

/** Usage-statistics counters; their events are only recorded locally. */
object Fus {
    class Counter(val id: String)

    object Counters {
        object Account {
            val login = Counter("account.login")
        }

        object Tool {
            val installClicked = Counter("tool.install.clicked")
        }
    }
}

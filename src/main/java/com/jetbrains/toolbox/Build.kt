package com.jetbrains.toolbox

object Build {
    /** The running app's version; a version ending in -SNAPSHOT is a development build. */
    var version = "1.28.1"
    val isSNAPSHOT get() = version.endsWith("-SNAPSHOT")
}

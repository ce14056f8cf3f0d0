// Stand-in for the IDE platform: read actions run at once on the calling thread.
package com.intellij.openapi.application

object ReadAction {
    @JvmStatic
    fun <T, E : Throwable> compute(action: () -> T): T = action()
}

suspend fun <T> readAction(action: () -> T): T = action()

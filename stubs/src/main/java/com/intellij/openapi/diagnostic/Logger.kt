// Stand-in for the IDE platform: logging through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** An exception that steers control flow and is never logged. */
interface ControlFlowException

class Logger private constructor(name: String) {
    private val log = java.util.logging.Logger.getLogger(name)

    fun warn(message: String, t: Throwable? = null) = log.log(Level.WARNING, message, t)

    companion object {
        @JvmStatic
        fun getInstance(cls: Class<*>) = Logger(cls.name)
    }
}

inline fun <reified T : Any> T.thisLogger() = Logger.getInstance(T::class.java)

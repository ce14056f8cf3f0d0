// Stand-in for the IDE platform: cancellation is the thread's interruption.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException

class ProcessCanceledException : RuntimeException(), ControlFlowException

object ProgressIndicatorProvider {
    @JvmStatic
    fun checkCanceled() {
        if (Thread.currentThread().isInterrupted) throw ProcessCanceledException()
    }
}

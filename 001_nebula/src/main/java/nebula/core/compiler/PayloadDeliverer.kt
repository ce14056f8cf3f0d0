/*
 * Delivers a compiled instance by running DeliveryFinalizer to completion in a blocking coroutine,
 * collecting failures instead of stopping at the first one. Each failing step reports through a
 * ThrowableProcessor, which prints the location and records the throwable. After all steps finish,
 * deliver throws one DeliveryException that counts the failures and has the first one as its
 * cause.
 */
package nebula.core.compiler

import com.intellij.openapi.diagnostic.ControlFlowException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import nebula.core.compiler.ProductCompiler.CompilationResults
import nebula.util.startup.LlmsTxtOptions

/** Writes a compiled instance's output; a failed output is printed, and the delivery then fails. */
class PayloadDeliverer(
    private val printer: BuildPrinter,
    private val isMultiInstance: Boolean,
    private val llmsTxtOptions: LlmsTxtOptions?,
    private val customArtifactBuilders: List<ArtifactBuilder> = emptyList(),
) {
    fun interface ThrowableProcessor {
        fun process(location: String, throwable: Throwable)
    }

    class DeliveryException(message: String, cause: Throwable?) : Exception(message, cause)

    @Throws(DeliveryException::class)
    fun deliver(results: CompilationResults) {
        val failures = mutableListOf<Throwable>()
        val processor = ThrowableProcessor { location, throwable ->
            printer.println("$location: $throwable")
            // Adds to the list under a lock on it, so reports that arrive at the same time are all
            // kept.
            synchronized(failures) { failures.add(throwable) }
        }
        runBlocking {
            DeliveryFinalizer(
                results, customArtifactBuilders, printer, ProductCompiler.createPreparedGson(), processor, isMultiInstance, llmsTxtOptions,
            ).suspendDeliverCompilationResults()
        }
        /**
         * For example, two failures in instance `x` give `2 output(s) of x failed`.
         */
        if (failures.isNotEmpty()) throw DeliveryException("${failures.size} output(s) of ${results.product.id} failed", failures.first())
    }
}

/** Runs the action; what it throws goes to the processor under the location's name. */
fun runCatchingWithIOBody(processor: PayloadDeliverer.ThrowableProcessor, location: String, action: () -> Unit) {
    try {
        action()
    } catch (e: Exception) {
        // Control-flow and cancellation exceptions are rethrown so that they still propagate.
        // Errors are not Exceptions, so they are not caught here.
        if (e is ControlFlowException || e is CancellationException) throw e
        processor.process(location, e)
    }
}

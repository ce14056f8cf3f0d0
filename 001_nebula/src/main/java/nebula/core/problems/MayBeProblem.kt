package nebula.core.problems

import nebula.core.compiler.RuntimeProblem

/** A value, or the problems that stood in the way of one. */
class MayBeProblem<T> private constructor(private val value: T?, private val problems: List<RuntimeProblem>) {
    /** Hands the problems to the consumer and gives the value, null when there were problems. */
    fun unwrapErrors(consumer: (RuntimeProblem) -> Unit): T? {
        problems.forEach(consumer)
        return value
    }

    companion object {
        fun <T> value(value: T): MayBeProblem<T> = MayBeProblem(value, emptyList())

        fun <T> error(problem: RuntimeProblem): MayBeProblem<T> = MayBeProblem(null, listOf(problem))
    }
}

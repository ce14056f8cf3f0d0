package nebula.core.problems

import java.util.Collections
import nebula.core.compiler.RuntimeProblem

/** The problems of one build. */
class ProblemHolder {
    private val problems: MutableSet<RuntimeProblem> = Collections.synchronizedSet(LinkedHashSet())

    fun addProblem(problem: RuntimeProblem) {
        problems.add(problem)
    }

    /** The problems by the name of the file they lie in; those of no file under "". */
    val groupedByFile: Map<String, List<RuntimeProblem>>
        get() = synchronized(problems) { problems.groupBy { it.fileName.orEmpty() } }
}

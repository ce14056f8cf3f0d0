package nebula.core.compiler

import java.io.PrintStream

/** Where a build tells what it does. */
open class BuildPrinter(val stream: PrintStream) {
    fun println(message: String) = stream.println(message)

    fun printListOfProblems(file: String, problems: List<RuntimeProblem>) {
        stream.println(file)
        problems.forEach { stream.println("  $it") }
    }
}

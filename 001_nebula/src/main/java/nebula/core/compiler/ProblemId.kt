package nebula.core.compiler

import java.text.MessageFormat
import nebula.core.model.ModelTagElement

/** A kind of problem: its code and its message, where `{0}` and on stand for the arguments. */
class ProblemId private constructor(val code: String, val message: String) {
    object TableOfContents {
        @JvmField
        val TOC002 = ProblemId("TOC002", "A library topic is in the table of contents; it gets no page")
    }

    object VisualAid {
        @JvmField
        val VIS001 = ProblemId("VIS001", "Image not found: {0}")

        @JvmField
        val VIS011 = ProblemId("VIS011", "Dark image not found: {0}")
    }

    object Markup {
        @JvmField
        val MRK069 = ProblemId("MRK069", "The value of 'last-modified' is not a date (yyyy-MM-dd), 'file' or 'git'")
    }

    object Config {
        @JvmField
        val CFG001 = ProblemId("CFG001", "Bad value of the build-profile variable '{0}'")

        @JvmField
        val CFG002 = ProblemId("CFG002", "Frontend not found: {0}")
    }
}

/** A problem found in a file: the line is one-based, null with no file. */
data class RuntimeProblem(val code: String, val message: String, val fileName: String?, val line: Int?) {
    override fun toString() = "[$code] " + (fileName?.let { "$it:$line: " } ?: "") + message

    companion object {
        @JvmStatic
        fun fromTemplate(id: ProblemId, element: ModelTagElement?, vararg args: Any?) = RuntimeProblem(
            id.code,
            MessageFormat.format(id.message.replace("'", "''"), *args),
            element?.containerFile?.name,
            element?.let { it.owner.getStartLine(it) },
        )
    }
}

/*
 * Turns a topic's last-modified property into a strategy that can later produce an instant. The
 * value "git" asks the topic for its version-control timestamp, "file" reads the modification time
 * of the topic's containing file, and anything else must be a yyyy-MM-dd date taken as midnight
 * UTC. Callers run parse once, then call valueAsDate when the instant is needed.
 */
package nebula.core.content.article.tags

import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem

sealed interface TopicLastModifiedAttr {
    val value: String?

    companion object {
        const val NAME = "last-modified"

        // Returns null when the property is missing or the date does not parse.
        fun parse(element: Topic): TopicLastModifiedAttr? {
            val pValue = element.getProperty(NAME) ?: return null

            return when (pValue) {
                "git" -> GitValue(pValue, element)
                "file" -> FileValue(pValue, element.containerFile.toNioPath())
                else -> try {
                    val date = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                        .let { LocalDate.parse(pValue, it) }
                        .atStartOfDay()
                        .toInstant(ZoneOffset.UTC)
                    InstantValue(pValue, date)
                } catch (e: DateTimeParseException) {
                    // A bad date is recorded as a problem on the topic instead of thrown, so the
                    // caller only sees null.
                    element.addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK069, element))
                    null
                }
            }
        }
    }

    fun valueAsDate(errout: PrintStream?): Instant?

    private class FileValue(override val value: String?, val file: Path) : TopicLastModifiedAttr {
        override fun valueAsDate(errout: PrintStream?): Instant {
            // A missing file falls back to the current time, so this never returns null.
            return if (Files.exists(file)) {
                Files.getLastModifiedTime(file).toInstant()
            } else {
                Instant.now()
            }
        }
    }

    private class GitValue(override val value: String?, val element: Topic) :
        TopicLastModifiedAttr {
        override fun valueAsDate(errout: PrintStream?): Instant? {
            // The filesystem time is used only when the VCS lookup yields null, and that fallback
            // may itself be null.
            return element.getLastTimestampFromVcs(errout) ?: element.filesystemLastModified
        }

    }

    private class InstantValue(override val value: String?, val date: Instant) : TopicLastModifiedAttr {
        override fun valueAsDate(errout: PrintStream?): Instant = date

    }
}

/*
 * Tells external links apart by their URI scheme, runs code inside an IDE read action, and appends
 * a suffix only when it is missing.
 */
package nebula.util

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.Computable

object Utils {
    private val EXTERNAL_LINK = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

    /** A link with a scheme, such as `https:` or `mailto:`, leads outside the documentation. */
    @JvmStatic
    fun isExternalLink(link: String?): Boolean = link != null && EXTERNAL_LINK.containsMatchIn(link)

    @JvmStatic
    fun <T> readActionIfNeeded(computable: Computable<T>): T = ReadAction.compute<T, Throwable> { computable.compute() }

    @JvmStatic
    fun readActionIfNeeded(runnable: Runnable) = readActionIfNeeded(Computable { runnable.run() })
}

fun <T> readActionIfNeeded(action: () -> T): T = Utils.readActionIfNeeded(Computable(action))

fun ensureEndsWith(text: String, suffix: String): String = if (text.endsWith(suffix)) text else text + suffix

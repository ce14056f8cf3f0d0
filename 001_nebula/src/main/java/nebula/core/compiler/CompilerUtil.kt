package nebula.core.compiler

import java.io.InputStream

object CompilerUtil {
    /** A class-path resource, null when there is none. */
    @JvmStatic
    fun resourceStream(path: String): InputStream? = CompilerUtil::class.java.classLoader.getResourceAsStream(path)
}

package nebula.icons

import java.net.URL

/** The favicons of an offline help artifact. */
object NebulaIcons {
    @JvmField
    val writerside32: URL = NebulaIcons::class.java.getResource("/icons/favicon-32.png")!!

    @JvmField
    val writerside64: URL = NebulaIcons::class.java.getResource("/icons/favicon-64.png")!!
}

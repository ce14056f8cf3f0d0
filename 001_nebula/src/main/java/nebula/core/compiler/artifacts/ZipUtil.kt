/*
 * Zips a folder's files and unpacks zip streams onto disk.
 */
package nebula.core.compiler.artifacts

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.isRegularFile

object ZipUtil {
    /** Zips the folder's files that the filter accepts, by their path below the folder after the prefix. */
    fun zipFolder(folder: Path, zip: Path, filter: (Path) -> Boolean, prefix: String?) {
        // The path is made absolute first, so a bare file name still has a parent folder.
        Files.createDirectories(zip.toAbsolutePath().parent)
        // Files are sorted so the entries come in the same order on every run; folders get no
        // entries of their own.
        ZipOutputStream(Files.newOutputStream(zip)).use { out ->
            Files.walk(folder).use { paths ->
                for (file in paths.filter { it.isRegularFile() && filter(it) }.sorted()) {
                    // Entry names use `/` whatever the platform separator. For example, prefix
                    // `p/` and file `a/b.txt` give `p/a/b.txt`.
                    out.putNextEntry(ZipEntry(prefix.orEmpty() + folder.relativize(file).joinToString("/")))
                    Files.copy(file, out)
                    out.closeEntry()
                }
            }
        }
    }

    fun unzip(stream: InputStream, dir: Path) {
        ZipInputStream(stream).use { zip ->
            for (entry in generateSequence { zip.nextEntry }) {
                // Parent folders are created even when the archive has no entry for them, and
                // existing files are replaced.
                val target = dir.resolve(entry.name)
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    // Files.copy reads the zip stream only up to the end of the current entry.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }
}

/*
 * Supplies a PsiFile for a property bundle within one project. When the bundle has an original
 * file that PsiManager can find, that real file is returned. Otherwise a synthetic in-memory
 * properties file is built from the bundle's entries. Synthetic files are cached by bundle name in
 * a concurrent map that holds keys and values weakly, so they can be collected and rebuilt on a
 * later request.
 */
package stardust.project.navigation

import com.intellij.lang.Language
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.util.containers.ContainerUtil
import com.intellij.writerside.nebula.propmaps.IPropmapModel.IPropertyBundle
import java.util.function.Function

@Service(Service.Level.PROJECT)
class SyntheticPropertyBundlePsiFilesService(private val project: Project) {
    private val cachedPsiFiles = ContainerUtil.createConcurrentWeakKeyWeakValueMap<String, PsiFile>()

    fun bundleAsPsi(bundle: IPropertyBundle): PsiFile {
        bundle.originalFile?.let {
            PsiManager.getInstance(project).findFile(it)?.run {
                return this
            }
        }


        return cachedPsiFiles.computeIfAbsent(bundle.bundleName, Function { bundleName ->
            val propertiesLanguage =
                Language.findLanguageByID("Properties") ?: PlainTextLanguage.INSTANCE
            PsiFileFactory.getInstance(project).createFileFromText(bundleName, propertiesLanguage, bundle.formatAsPropertiesFile())
        })
    }

    private fun IPropertyBundle.formatAsPropertiesFile(): String =
        listProperties().joinToString(System.lineSeparator()) { "${it.key}=${it.value}" }


    companion object {
        /**
         * Lets callers write bundle.bundleAsPsi(project); it fetches this project-level service
         * first and then delegates to it.
         */
        fun IPropertyBundle.bundleAsPsi(project: Project): PsiFile =
            SyntheticPropertyBundlePsiFilesService::class.java
                .run(project::getService)
                .bundleAsPsi(this)
    }
}

package stardust.project.navigation

import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.PsiReferenceRegistrar

/** A reference provider that knows the elements it serves. */
abstract class StardustReferenceProviderBase : PsiReferenceProvider() {
    abstract fun getPattern(): ElementPattern<*>
}

/** A reference into the documentation's content. */
interface StardustContentReference

/** Registers every provider of the plug-in with its pattern. */
class StardustReferenceContributor : PsiReferenceContributor() {
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        for (provider in listOf(PropBundleNameReferenceProvider(), PropertyBundleKeyReferenceProvider()))
            registrar.registerReferenceProvider(provider.getPattern(), provider)
    }
}
